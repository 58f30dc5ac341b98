// Stand-in for the crypto library's iaik.cms.InvalidContentTypeException: the content-type attribute does not match the content.
package iaik.cms;

public class InvalidContentTypeException extends CMSSignatureException {
  public InvalidContentTypeException() { }
  public InvalidContentTypeException(String msg) { super(msg); }
  public InvalidContentTypeException(String msg, CertificateIdentifier signerId) { super(msg, signerId); }
}
