// Stand-in for the crypto library's iaik.x509.extensions.smime.SMIMECapabilities: the S/MIME capabilities certificate extension.
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SMIMECapabilities extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.2.840.113549.1.9.15", "SMIMECapabilities");
  private SMIMECapability[] capabilities = new SMIMECapability[0];

  public SMIMECapabilities() { }

  public ObjectID getObjectID() { return oid; }
  public SMIMECapability[] getCapabilities() { return capabilities; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      capabilities = new SMIMECapability[obj.countComponents()];
      for (int i = 0; i < capabilities.length; i++) capabilities[i] = new SMIMECapability(obj.getComponentAt(i));
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (SMIMECapability c : capabilities) s.addComponent(c.toASN1Object());
    return s;
  }

  public String toString() { return java.util.Arrays.toString(capabilities); }
}
