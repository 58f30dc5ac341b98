// Stand-in for the crypto library's iaik.x509.extensions.AuthorityInfoAccess: the AuthorityInfoAccess extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Vector;

public class AuthorityInfoAccess extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");
  private final Vector<AccessDescription> descriptions = new Vector<>();

  public AuthorityInfoAccess() { }

  public ObjectID getObjectID() { return oid; }

  /** The first access description with the given access method, null if none. */
  public AccessDescription getAccessDescription(ObjectID method) {
    for (AccessDescription d : descriptions) if (method.equals(d.getAccessMethod())) return d;
    return null;
  }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      descriptions.clear();
      for (int i = 0; i < obj.countComponents(); i++) descriptions.add(new AccessDescription(obj.getComponentAt(i)));
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE s = new SEQUENCE();
    try {
      for (AccessDescription d : descriptions) s.addComponent(d.toASN1Object());
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return s;
  }

  public String toString() { return descriptions.toString(); }
}
