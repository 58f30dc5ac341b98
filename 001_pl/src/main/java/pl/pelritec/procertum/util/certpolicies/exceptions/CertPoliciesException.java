/*
 * Signals certificate policy check failures; each constructor passes its cause, PKIErrorCode and
 * key strings unchanged to the matching PKIException constructor.
 */
package pl.pelritec.procertum.util.certpolicies.exceptions;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class CertPoliciesException extends PKIException {

    public CertPoliciesException(Throwable e) {
        super(e);
    }

    public CertPoliciesException(PKIException e) {
        super(e);
    }

    public CertPoliciesException(Throwable e, PKIErrorCode pec, String... keys) {
        super(e, pec, keys);
    }


    /**
     * The policy matcher throws this form when no certificate policy is trusted, passing the
     * certificate's subject and serial number as the key.
     */
    public CertPoliciesException(PKIErrorCode pec, String... keys) {
        super(pec, keys);
    }
}
