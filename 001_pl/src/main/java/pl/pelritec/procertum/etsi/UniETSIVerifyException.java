/*
 * A subtype of UniETSIException that callers can catch separately; its four constructors pass a
 * wrapped exception, an error code with description strings, or both unchanged to the parent.
 */
package pl.pelritec.procertum.etsi;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniETSIVerifyException extends UniETSIException {
	public UniETSIVerifyException(PKIException e) {
		super(e);
	}

	public UniETSIVerifyException(Exception e) {
		super(e);
	}

	public UniETSIVerifyException(Exception e, PKIErrorCode eCode, String... eDesc) {
		super(e, eCode, eDesc);
	}

	public UniETSIVerifyException(PKIErrorCode eCode, String... eDesc) {
		super(eCode, eDesc);
	}
}
