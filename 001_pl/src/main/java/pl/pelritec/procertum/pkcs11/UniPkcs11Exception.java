package pl.pelritec.procertum.pkcs11;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Wyjątki operacji na kartach (tokenach) PKCS#11.
 *
 */
@SuppressWarnings("serial")
public class UniPkcs11Exception extends PKIException {

	public UniPkcs11Exception(Exception e, PKIErrorCode errorCode, String... args) {
		// Keeps the cause e. The error code and args go to PKIException unchanged.
		super(e, errorCode, args);
	}

	public UniPkcs11Exception(PKIErrorCode errorCode, String... args) {
		super(errorCode, args);
	}

}
