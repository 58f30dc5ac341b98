// Stand-in for the crypto library's iaik.asn1.CodingException: an ASN.1 encoding/decoding failure.
package iaik.asn1;

public class CodingException extends Exception {
  public CodingException() { }
  public CodingException(String msg) { super(msg); }
  public CodingException(String msg, Throwable cause) { super(msg, cause); }
}
