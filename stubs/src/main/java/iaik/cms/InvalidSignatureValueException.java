// Stand-in for the crypto library's iaik.cms.InvalidSignatureValueException: the signature value does not verify.
package iaik.cms;

public class InvalidSignatureValueException extends CMSSignatureException {
  public InvalidSignatureValueException() { }
  public InvalidSignatureValueException(String msg) { super(msg); }
  public InvalidSignatureValueException(String msg, CertificateIdentifier signerId) { super(msg, signerId); }
}
