// Stand-in for the crypto library's iaik.asn1.BOOLEAN: an ASN.1 BOOLEAN (value: Boolean).
package iaik.asn1;

public class BOOLEAN extends ASN1Object {
  private boolean value;

  public BOOLEAN() { asnType = ASN.BOOLEAN; }
  public BOOLEAN(boolean value) { this(); this.value = value; }

  public Object getValue() { return Boolean.valueOf(value); }
  public void setValue(Object v) { value = ((Boolean) v).booleanValue(); }
  byte[] contents() { return new byte[] { (byte) (value ? 0xff : 0) }; }
}
