/*
 * Time-stamp specific PKIException whose constructors only forward their arguments to the matching
 * PKIException constructors, letting callers catch time-stamp failures separately while keeping
 * error codes and parameters.
 */
package pl.pelritec.procertum.tst;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniTSTException extends PKIException {

	public UniTSTException(PKIException pkiException) {
		super(pkiException);
	}

	public UniTSTException(Exception exception) {
		super(exception);
	}

	public UniTSTException(Exception exception, PKIErrorCode errorCode, String... params) {
		super(exception, errorCode, params);
	}

	public UniTSTException(PKIErrorCode errorCode, String... params) {
		super(errorCode, params);
	}
}
