package pl.pelritec.cmp;

import java.security.GeneralSecurityException;

/**
 *  An exception to indicate that an error occured during the protection of
 * PKIBody (for more information see description of GeneralSecurityException)
 *
 * @see java.security.GeneralSecurityException
 */
public class ProtectionException extends GeneralSecurityException {

    /**
     * Constructor that creates a <code>ProtectionException</code>
     * with null as its error detail message.
     */
    public ProtectionException() {
    }

    /**
     * Constructor that creates a <code>ProtectionException</code>
     * with the given detailed message.
     *
     * @param msg the detail message.
     */
    public ProtectionException(String msg) {
        // Message is passed unchanged to GeneralSecurityException.
        super(msg);
    }
}
