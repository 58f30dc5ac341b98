// Stand-in for the crypto library's URI parse error (iaik.xml.crypto.utils).
package iaik.xml.crypto.utils;

public class URIException extends Exception {
    public URIException(String message, Throwable cause) {
        super(message, cause);
    }
}
