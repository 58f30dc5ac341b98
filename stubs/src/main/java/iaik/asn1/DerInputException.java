// Stand-in for the crypto library's iaik.asn1.DerInputException: malformed DER input.
package iaik.asn1;

import java.io.IOException;

public class DerInputException extends IOException {
  public DerInputException() { }
  public DerInputException(String msg) { super(msg); }
}
