// Stand-in for the crypto library's iaik.x509.extensions.ExtendedKeyUsage: the ExtKeyUsageSyntax extension (key purpose ids).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class ExtendedKeyUsage extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
  public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");
  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");
  public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");
  public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");
  public static final ObjectID smartCardLogon = new ObjectID("1.3.6.1.4.1.311.20.2.2", "smartCardLogon");
  private ObjectID[] ids = new ObjectID[0];

  public ExtendedKeyUsage() { }
  public ExtendedKeyUsage(ObjectID id) { this(new ObjectID[] { id }); }
  public ExtendedKeyUsage(ObjectID[] ids) { this.ids = ids.clone(); }

  public ObjectID getObjectID() { return oid; }
  public ObjectID[] getKeyPurposeIDs() { return ids.clone(); }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      ids = new ObjectID[obj.countComponents()];
      for (int i = 0; i < ids.length; i++) ids[i] = (ObjectID) obj.getComponentAt(i);
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (ObjectID id : ids) s.addComponent(id);
    return s;
  }

  public String toString() { return java.util.Arrays.toString(ids); }
}
