// Stand-in for the crypto library's iaik.asn1.INTEGER: an ASN.1 INTEGER (value: BigInteger).
package iaik.asn1;

import java.math.BigInteger;

public class INTEGER extends ASN1Object {
  protected BigInteger value;
  private byte[] read;

  public INTEGER() { asnType = ASN.INTEGER; }
  public INTEGER(int value) { this(BigInteger.valueOf(value)); }
  public INTEGER(BigInteger value) { this(); this.value = value; }
  /** As read: the contents octets are written back unchanged (even a non-minimal encoding). */
  INTEGER(byte[] contents) { this(new BigInteger(contents)); read = contents; }

  public Object getValue() { return value; }
  public void setValue(Object v) { read = null; value = v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue()); }
  byte[] contents() { return read != null && new BigInteger(read).equals(value) ? read : value.toByteArray(); }
}
