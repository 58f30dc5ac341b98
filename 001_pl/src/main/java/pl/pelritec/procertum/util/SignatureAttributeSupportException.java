/*
 * Signals an unsupported signature attribute; SignatureAttrSupport throws it when a checked
 * attribute is missing from its supported set, and every constructor only forwards to
 * PKIException.
 */
package pl.pelritec.procertum.util;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

public class SignatureAttributeSupportException extends PKIException {
	
    public SignatureAttributeSupportException(Throwable t) {
        super(t);
    }
    
    public SignatureAttributeSupportException(PKIException e) {
        super(e);
    }

    public SignatureAttributeSupportException(Throwable t, PKIErrorCode errorCode, String... s) {
        super(t, errorCode, s);
    }

    /**
     * The check methods use this form, passing the unsupported-attribute error code and the
     * rejected attribute's toString.
     */
    public SignatureAttributeSupportException(PKIErrorCode errorCode, String... s) {
        super(errorCode, s);
    }
}
