// Stand-in for the crypto library's iaik.tsp.TspSigningException: a time-stamp token could not be signed.
package iaik.tsp;

public class TspSigningException extends Exception {
  public TspSigningException() { }
  public TspSigningException(String msg) { super(msg); }
  public TspSigningException(Exception cause, String msg) { super(msg); initCause(cause); }
}
