// Stand-in for the crypto library's iaik.utils.RFC2253NameParserException: a name string that is not RFC 2253.
package iaik.utils;

public class RFC2253NameParserException extends Exception {
  public RFC2253NameParserException(String msg) { super(msg); }
}
