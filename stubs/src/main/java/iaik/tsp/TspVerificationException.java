// Stand-in for the crypto library's iaik.tsp.TspVerificationException: a time-stamp token failed verification.
package iaik.tsp;

public class TspVerificationException extends Exception {
  public TspVerificationException() { }
  public TspVerificationException(String msg) { super(msg); }
  public TspVerificationException(Exception cause, String msg) { super(msg); initCause(cause); }
}
