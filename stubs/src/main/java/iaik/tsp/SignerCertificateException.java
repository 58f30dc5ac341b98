// Stand-in for the crypto library's iaik.tsp.SignerCertificateException: error checking the signer certificate.
package iaik.tsp;

public class SignerCertificateException extends java.security.cert.CertificateException {
  public SignerCertificateException(Exception cause, String msg) { super(msg); initCause(cause); }
}
