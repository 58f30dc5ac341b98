/*
 * Concrete status exception for a certificate whose revocation status cannot be settled, the case
 * CertStatus.UNDETERMINED names; the verifier interfaces declare it on their given-data overloads.
 * The constructors only forward to the parent.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Stan wskazujący na to, że nie znany status certyfikatu na liście CRL (CertStatus.UNDETERMINED)
 *
 */
@SuppressWarnings("serial")
public class UniCRLStatusUNDETERMINEDException extends
		UniCRLStatusException {

	public UniCRLStatusUNDETERMINEDException(Exception e,
			PKIErrorCode errorCode, String... args) {
		super(e, errorCode, args);
	}

	public UniCRLStatusUNDETERMINEDException(Exception e) {
		super(e);
	}

	public UniCRLStatusUNDETERMINEDException(PKIErrorCode errorCode,
			String... args) {
		super(errorCode, args);
	}

	public UniCRLStatusUNDETERMINEDException(PKIException e) {
		super(e);
	}

}
