// Stand-in for the crypto library's iaik.tsp.SigningCertificateV2Exception: error reading a signing-certificate attribute.
package iaik.tsp;

public class SigningCertificateV2Exception extends iaik.asn1.CodingException {
  public SigningCertificateV2Exception(Exception cause, String msg) { super(msg); initCause(cause); }
}
