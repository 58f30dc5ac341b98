package pl.pelritec.pki.cryptomanager;

/**
 * Exception associated to the password operations.
 */
public class PasswordException extends Exception {

    /**
     * Creates new <code>PasswordException</code> without detail message.
     */
    public PasswordException() {
    }


    /**
     * Constructs an <code>PasswordException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public PasswordException(String msg) {
        // PKCS12Service throws this when verify rejects the given password.
        super(msg);
    }
}
