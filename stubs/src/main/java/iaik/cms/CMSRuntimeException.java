// Stand-in for the crypto library's iaik.cms.CMSRuntimeException: unchecked CMS error.
package iaik.cms;

public class CMSRuntimeException extends RuntimeException {
  public CMSRuntimeException() { }
  public CMSRuntimeException(String msg) { super(msg); }
  public CMSRuntimeException(String msg, Throwable cause) { super(msg, cause); }
}
