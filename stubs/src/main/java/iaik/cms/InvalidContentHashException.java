// Stand-in for the crypto library's iaik.cms.InvalidContentHashException: the message-digest attribute does not match the content.
package iaik.cms;

public class InvalidContentHashException extends CMSSignatureException {
  public InvalidContentHashException() { }
  public InvalidContentHashException(String msg) { super(msg); }
  public InvalidContentHashException(String msg, CertificateIdentifier signerId) { super(msg, signerId); }
}
