// Stand-in for the crypto library's iaik.x509.ocsp.extensions.AcceptableResponses: the OCSP AcceptableResponses request extension.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class AcceptableResponses extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");
  private ObjectID[] types = new ObjectID[0];

  public AcceptableResponses() { }
  public AcceptableResponses(ObjectID[] types) { this.types = types; }

  public ObjectID getObjectID() { return oid; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      types = new ObjectID[obj.countComponents()];
      for (int i = 0; i < types.length; i++) types[i] = (ObjectID) obj.getComponentAt(i);
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (ObjectID t : types) s.addComponent(t);
    return s;
  }
}
