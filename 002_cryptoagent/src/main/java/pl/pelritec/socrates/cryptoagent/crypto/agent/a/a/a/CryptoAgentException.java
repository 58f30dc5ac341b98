/*
 * Checked exception for the crypto agent; each constructor only forwards its arguments to the
 * matching Exception constructor, so callers must catch or declare it.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.a.a.a;

public class CryptoAgentException extends Exception {
    private static final long serialVersionUID = 6258872611619453253L;

    public CryptoAgentException() {
    }

    public CryptoAgentException(String message) {
        super(message);
    }

    public CryptoAgentException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoAgentException(Throwable cause) {
        super(cause);
    }

    /**
     * With writableStackTrace false no stack trace is filled in, and enableSuppression false makes
     * suppressed exceptions be dropped.
     */
    public CryptoAgentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
