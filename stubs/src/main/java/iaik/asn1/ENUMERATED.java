// Stand-in for the crypto library's iaik.asn1.ENUMERATED: an ASN.1 ENUMERATED (value: Integer).
package iaik.asn1;

import java.math.BigInteger;

public class ENUMERATED extends ASN1Object {
  private int value;

  public ENUMERATED() { asnType = ASN.ENUMERATED; }
  public ENUMERATED(int value) { this(); this.value = value; }

  public Object getValue() { return Integer.valueOf(value); }
  public void setValue(Object v) { value = ((Number) v).intValue(); }
  byte[] contents() { return BigInteger.valueOf(value).toByteArray(); }
}
