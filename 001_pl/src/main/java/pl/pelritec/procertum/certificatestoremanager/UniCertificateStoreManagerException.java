/*
 * Wraps certificate store manager failures as a PKIException, either around a causing exception or
 * around an error code with message arguments; each constructor passes its arguments unchanged to
 * the matching superclass constructor.
 */
package pl.pelritec.procertum.certificatestoremanager;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class UniCertificateStoreManagerException extends PKIException {

    public UniCertificateStoreManagerException(PKIException cause) {
        super(cause);
    }

    public UniCertificateStoreManagerException(Exception cause) {
        super(cause);
    }

    public UniCertificateStoreManagerException(Exception cause, PKIErrorCode code, String... arg) {
        super(cause, code, arg);
    }

    public UniCertificateStoreManagerException(PKIErrorCode code, String... arg) {
        super(code, arg);
    }
}
