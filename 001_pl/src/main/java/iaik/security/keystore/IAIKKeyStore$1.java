/*
 * An IOException carrying a message, whose getCause builds a fresh UnrecoverableKeyException on
 * each call reporting a failed HMAC check, so handlers catching IOException can recognise a wrong
 * keystore password.
 */
package iaik.security.keystore;

import java.io.IOException;
import java.security.UnrecoverableKeyException;

class IAIKKeyStore$1
extends IOException {
    private static final long serialVersionUID = 1811236715520167575L;
    private final IAIKKeyStore keyStore;

    IAIKKeyStore$1(IAIKKeyStore keyStore, String message) {
        super(message);
        this.keyStore = keyStore;
    }

    public Throwable getCause() {
        return new UnrecoverableKeyException("Integrity verification failed! HMAC not valid. Wrong password!");
    }
}
