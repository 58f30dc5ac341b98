package pl.pelritec.procertum.ocsp;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Blad sprawdzania statusu certyfikatu w serwisie OCSP.
 */
public class UniOCSPException extends PKIException {

    private static final long serialVersionUID = 1L;

    public UniOCSPException(Throwable cause) {
        super(cause);
    }

    /**
     * Args are passed to PKIException together with the error code.
     */
    public UniOCSPException(Throwable cause, PKIErrorCode errorCode, String... args) {
        super(cause, errorCode, args);
    }

    public UniOCSPException(PKIErrorCode errorCode, String... args) {
        super(errorCode, args);
    }
}
