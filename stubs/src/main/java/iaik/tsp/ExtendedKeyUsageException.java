// Stand-in for the crypto library's iaik.tsp.ExtendedKeyUsageException: verification failure (ExtendedKeyUsageException).
package iaik.tsp;

public class ExtendedKeyUsageException extends TspVerificationException {
  public ExtendedKeyUsageException(Exception cause, String msg) { super(msg); initCause(cause); }
}
