// Stand-in for the crypto library's iaik.smime.ess.SecurityLabelException: a security label forbids or cannot be applied.
package iaik.smime.ess;

public class SecurityLabelException extends ESSException {
  public SecurityLabelException(String msg) { super(msg); }
}
