// Stand-in for the crypto library's iaik.smime.SMimeRuntimeException: unchecked S/MIME error.
package iaik.smime;

public class SMimeRuntimeException extends RuntimeException {
  public SMimeRuntimeException(String msg) { super(msg); }
  public SMimeRuntimeException(String msg, Throwable cause) { super(msg, cause); }
}
