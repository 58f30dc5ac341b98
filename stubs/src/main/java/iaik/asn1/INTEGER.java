// Stand-in for the crypto library's iaik.asn1.INTEGER: an ASN.1 INTEGER (value: BigInteger).
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {
  protected BigInteger value;

  public INTEGER() { asnType = ASN.INTEGER; }
  public INTEGER(int value) { this(BigInteger.valueOf(value)); }
  public INTEGER(long value) { this(BigInteger.valueOf(value)); }
  public INTEGER(BigInteger value) { this(); this.value = value; }

  public Object getValue() { return value; }
  public void setValue(Object v) { value = v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue()); }
  byte[] contents() { return value.toByteArray(); }
}
