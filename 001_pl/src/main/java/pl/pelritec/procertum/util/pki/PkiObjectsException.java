/*
 * Checked exception that PkiObjects throws when opening or parsing a CRL, certificate or key store
 * fails; there it always carries the underlying exception as its cause.
 */
package pl.pelritec.procertum.util.pki;

public class PkiObjectsException extends Exception {

    private static final long serialVersionUID = 6290815737238634251L;

    public PkiObjectsException() {
        super();
    }

    public PkiObjectsException(String message) {
        super(message);
    }

    public PkiObjectsException(String message, Throwable cause) {
        super(message, cause);
    }

    public PkiObjectsException(Throwable cause) {
        super(cause);
    }
}
