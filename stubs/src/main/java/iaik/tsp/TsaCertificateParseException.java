// Stand-in for the crypto library's iaik.tsp.TsaCertificateParseException: verification failure (TsaCertificateParseException).
package iaik.tsp;

public class TsaCertificateParseException extends TspVerificationException {
  public TsaCertificateParseException(Exception cause, String msg) { super(msg); initCause(cause); }
}
