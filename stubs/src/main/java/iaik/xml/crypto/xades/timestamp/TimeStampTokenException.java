// Stand-in for the crypto library's time-stamp token error (iaik.xml.crypto.xades.timestamp).
package iaik.xml.crypto.xades.timestamp;

public class TimeStampTokenException extends Exception {
    public TimeStampTokenException(String message) {
        super(message);
    }

    public TimeStampTokenException(Throwable cause) {
        super(cause);
    }
}
