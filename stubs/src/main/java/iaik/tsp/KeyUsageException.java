// Stand-in for the crypto library's iaik.tsp.KeyUsageException: verification failure (KeyUsageException).
package iaik.tsp;

public class KeyUsageException extends TspVerificationException {
  public KeyUsageException(Exception cause, String msg) { super(msg); initCause(cause); }
}
