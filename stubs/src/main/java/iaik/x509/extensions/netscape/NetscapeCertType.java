// Stand-in for the crypto library's iaik.x509.extensions.netscape.NetscapeCertType: the Netscape certificate type extension (BIT STRING).
package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.extensions.KeyUsage;

public class NetscapeCertType extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.16.840.1.113730.1.1", "NetscapeCertType");
  private static final String[] NAMES = { "SSL client", "SSL server", "S/MIME", "Object signing", "reserved",
      "SSL CA", "S/MIME CA", "Object signing CA" };
  private final KeyUsage bits = new KeyUsage();

  public ObjectID getObjectID() { return oid; }
  public void init(ASN1Object obj) { bits.init(obj); }
  public ASN1Object toASN1Object() { return bits.toASN1Object(); }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < NAMES.length; i++) if (bits.isSet(1 << i)) sb.append(sb.length() > 0 ? ", " : "").append(NAMES[i]);
    return sb.toString();
  }
}
