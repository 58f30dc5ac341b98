// Stand-in for the crypto library's iaik.cms.CMSMacException: error computing/checking a MAC.
package iaik.cms;

public class CMSMacException extends CMSException {
  public CMSMacException() { }
  public CMSMacException(String msg) { super(msg); }
}
