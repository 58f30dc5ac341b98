// Stand-in for the crypto library's iaik.tsp.SigningCertificateV2CreationException: signing failure (SigningCertificateV2CreationException).
package iaik.tsp;

public class SigningCertificateV2CreationException extends TspSigningException {
  public SigningCertificateV2CreationException(Exception cause, String msg) { super(msg); initCause(cause); }
}
