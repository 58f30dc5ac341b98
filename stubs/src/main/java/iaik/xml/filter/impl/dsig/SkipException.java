// Stand-in for the crypto library's node-filter skip signal (iaik.xml.filter.impl.dsig).
package iaik.xml.filter.impl.dsig;

public class SkipException extends Exception {
    public SkipException() {
    }

    public SkipException(String message) {
        super(message);
    }
}
