// Stand-in for the crypto library's iaik.smime.ess.ESSRuntimeException: unchecked ESS error.
package iaik.smime.ess;

public class ESSRuntimeException extends RuntimeException {
  public ESSRuntimeException(String msg) { super(msg); }
}
