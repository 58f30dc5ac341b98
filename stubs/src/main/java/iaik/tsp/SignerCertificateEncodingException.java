// Stand-in for the crypto library's iaik.tsp.SignerCertificateEncodingException: signing failure (SignerCertificateEncodingException).
package iaik.tsp;

public class SignerCertificateEncodingException extends TspSigningException {
  public SignerCertificateEncodingException(Exception cause, String msg) { super(msg); initCause(cause); }
}
