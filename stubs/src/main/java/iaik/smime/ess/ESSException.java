// Stand-in for the crypto library's iaik.smime.ess.ESSException: error processing an ESS (RFC 2634) structure.
package iaik.smime.ess;

public class ESSException extends Exception {
  public ESSException(String msg) { super(msg); }
}
