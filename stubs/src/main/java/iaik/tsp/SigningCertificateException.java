// Stand-in for the crypto library's iaik.tsp.SigningCertificateException: error reading a signing-certificate attribute.
package iaik.tsp;

public class SigningCertificateException extends iaik.asn1.CodingException {
  public SigningCertificateException(Exception cause, String msg) { super(msg); initCause(cause); }
}
