// Stand-in for the crypto library's iaik.cms.CMSParsingException: error decoding a CMS structure.
package iaik.cms;

public class CMSParsingException extends CMSException {
  public CMSParsingException() { }
  public CMSParsingException(String msg) { super(msg); }
}
