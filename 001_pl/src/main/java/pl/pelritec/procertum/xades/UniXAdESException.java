/*
 * Carries failures as a PKIException subtype, built from a cause, an error code with message
 * parts, or both.
 */
package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

@SuppressWarnings("serial")
public class UniXAdESException extends PKIException {
	
	public UniXAdESException(PKIException e) {
		super(e);
	}

	public UniXAdESException(Exception e) {
		super(e);
	}

	public UniXAdESException(Exception e, PKIErrorCode appErrorCode, String... cmsg) {
		super(e, appErrorCode, cmsg);
	}

	public UniXAdESException(PKIErrorCode appErrorCode, String... cmsg) {
		super(appErrorCode, cmsg);
	}
	
}
