// Stand-in for the crypto library's iaik.cms.CMSCryptoException: error of a cipher engine.
package iaik.cms;

public class CMSCryptoException extends CMSException {
  public CMSCryptoException() { }
  public CMSCryptoException(String msg) { super(msg); }
}
