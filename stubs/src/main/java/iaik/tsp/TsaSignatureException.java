// Stand-in for the crypto library's iaik.tsp.TsaSignatureException: verification failure (TsaSignatureException).
package iaik.tsp;

public class TsaSignatureException extends TspVerificationException {
  public TsaSignatureException(Exception cause, String msg) { super(msg); initCause(cause); }
}
