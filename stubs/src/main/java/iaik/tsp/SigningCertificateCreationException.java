// Stand-in for the crypto library's iaik.tsp.SigningCertificateCreationException: signing failure (SigningCertificateCreationException).
package iaik.tsp;

public class SigningCertificateCreationException extends TspSigningException {
  public SigningCertificateCreationException(Exception cause, String msg) { super(msg); initCause(cause); }
}
