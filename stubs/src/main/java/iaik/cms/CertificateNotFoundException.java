// Stand-in for the crypto library's iaik.cms.CertificateNotFoundException: no certificate matches a signer identifier.
package iaik.cms;

public class CertificateNotFoundException extends CMSSignatureException {
  public CertificateNotFoundException() { }
  public CertificateNotFoundException(String msg) { super(msg); }
  public CertificateNotFoundException(String msg, CertificateIdentifier id) { super(msg, id); }
}
