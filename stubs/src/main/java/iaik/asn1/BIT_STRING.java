// Stand-in for the crypto library's iaik.asn1.BIT_STRING: an ASN.1 BIT STRING (value: byte[]; unused bits kept).
package iaik.asn1;

public class BIT_STRING extends ASN1Object {
  private byte[] value = new byte[0];
  private int unusedBits;

  public BIT_STRING() { asnType = ASN.BIT_STRING; }
  public BIT_STRING(byte[] value) { this(value, 0); }
  public BIT_STRING(byte[] value, int unusedBits) { this(); this.value = value; this.unusedBits = unusedBits; }
  /** Named bits: bit i set when bits[i]; trailing zero bits are dropped (DER). */
  public BIT_STRING(boolean[] bits) {
    this();
    int n = bits.length;
    while (n > 0 && !bits[n - 1]) n--;
    value = new byte[(n + 7) / 8];
    for (int i = 0; i < n; i++) if (bits[i]) value[i / 8] |= 0x80 >> (i % 8);
    unusedBits = value.length * 8 - n;
  }
  /** Bits given as a string of '0'/'1' characters, first bit first. */
  public BIT_STRING(String bits) {
    this();
    value = new byte[(bits.length() + 7) / 8];
    for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') value[i / 8] |= 0x80 >> (i % 8);
    unusedBits = value.length * 8 - bits.length();
  }

  public Object getValue() { return value; }
  public void setValue(Object v) { value = (byte[]) v; unusedBits = 0; }
  public String getBinaryString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length * 8 - unusedBits; i++) sb.append((value[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
    return sb.toString();
  }
  byte[] contents() {
    byte[] c = new byte[value.length + 1];
    c[0] = (byte) unusedBits;
    System.arraycopy(value, 0, c, 1, value.length);
    return c;
  }
  public String toString() { return "BIT STRING: " + value.length + " bytes"; }
}
