// Stand-in for the crypto library's iaik.x509.extensions.KeyUsage: the KeyUsage extension (bit i of the BIT STRING = value 1 << i).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class KeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");
  public static final int digitalSignature = 1, nonRepudiation = 2, keyEncipherment = 4, dataEncipherment = 8,
      keyAgreement = 16, keyCertSign = 32, cRLSign = 64, encipherOnly = 128, decipherOnly = 256;
  private static final String[] NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
      "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };
  private int usage;

  public KeyUsage() { }
  public KeyUsage(int usage) { this.usage = usage; }

  public ObjectID getObjectID() { return oid; }
  public int get() { return usage; }
  public boolean isSet(int bits) { return (usage & bits) == bits; }

  public void init(ASN1Object obj) {
    byte[] b = (byte[]) obj.getValue();
    usage = 0;
    for (int i = 0; i < b.length * 8 && i < 16; i++)
      if ((b[i / 8] >> (7 - i % 8) & 1) != 0) usage |= 1 << i;
  }

  public ASN1Object toASN1Object() {
    int n = 32 - Integer.numberOfLeadingZeros(usage);
    byte[] b = new byte[(n + 7) / 8];
    for (int i = 0; i < n; i++) if ((usage >> i & 1) != 0) b[i / 8] |= 0x80 >> (i % 8);
    return new BIT_STRING(b, b.length * 8 - n);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++) if ((usage >> i & 1) != 0) sb.append(sb.length() > 0 ? " | " : "").append(NAMES[i]);
    return sb.toString();
  }
}
