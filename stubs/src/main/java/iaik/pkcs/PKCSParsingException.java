// Stand-in for the crypto library's iaik.pkcs.PKCSParsingException: a PKCS structure could not be parsed.
package iaik.pkcs;

public class PKCSParsingException extends PKCSException {
  public PKCSParsingException(String msg) { super(msg); }
  public PKCSParsingException(String msg, Throwable cause) { super(msg, cause); }
}
