// Stand-in for the crypto library's iaik.tsp.SignedAttributesException: signing failure (SignedAttributesException).
package iaik.tsp;

public class SignedAttributesException extends TspSigningException {
  public SignedAttributesException(Exception cause, String msg) { super(msg); initCause(cause); }
}
