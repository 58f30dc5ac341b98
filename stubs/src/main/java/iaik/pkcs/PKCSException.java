// Stand-in for the crypto library's iaik.pkcs.PKCSException: a PKCS structure could not be processed.
package iaik.pkcs;

public class PKCSException extends Exception {
  public PKCSException(String msg) { super(msg); }
  public PKCSException(String msg, Throwable cause) { super(msg, cause); }
}
