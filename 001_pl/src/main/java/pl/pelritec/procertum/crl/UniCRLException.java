/*
 * Checked PKIException subtype raised by CRL stores and verifiers; the constructors only forward
 * to the parent with a cause, a PKIErrorCode with message arguments, or both.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątki operacji weryfikacji certyfikatów.
 *
 */
@SuppressWarnings("serial")
public class UniCRLException extends PKIException {
	
	public UniCRLException(PKIException e) {
		super(e);
	}
	
	public UniCRLException(Exception e) {
		super(e);
	}
	
	public UniCRLException(Exception e, PKIErrorCode errorCode, String... args) {
		super(e, errorCode, args);
	}
	
	public UniCRLException(PKIErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

}
