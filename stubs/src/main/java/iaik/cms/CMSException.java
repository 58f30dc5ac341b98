// Stand-in for the crypto library's iaik.cms.CMSException: checked error of CMS processing.
package iaik.cms;

public class CMSException extends Exception {
  public CMSException() { }
  public CMSException(String msg) { super(msg); }
}
