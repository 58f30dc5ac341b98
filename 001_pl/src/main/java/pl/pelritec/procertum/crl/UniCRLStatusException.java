/*
 * Abstract base for CRL exceptions that report a status problem, so callers can catch that group
 * apart from other UniCRLException cases; its constructors only forward to the parent.
 */
package pl.pelritec.procertum.crl;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Rodzina wyjątków informujących o problemach z CRLami.
 *
 */
@SuppressWarnings("serial")
public abstract class UniCRLStatusException extends UniCRLException {
	
	public UniCRLStatusException(Exception e, PKIErrorCode errorCode, String... args) {
		super(e, errorCode, args);
	}
	
	public UniCRLStatusException(Exception e) {
		super(e);
	}
	
	public UniCRLStatusException(PKIErrorCode errorCode, String... args) {
		super(errorCode, args);
	}
	
	public UniCRLStatusException(PKIException e) {
		super(e);
	}

}
