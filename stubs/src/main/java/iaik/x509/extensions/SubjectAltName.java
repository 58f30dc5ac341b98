// Stand-in for the crypto library's iaik.x509.extensions.SubjectAltName: the SubjectAltName extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

public class SubjectAltName extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.17", "SubjectAltName");
  private GeneralNames names;

  public SubjectAltName() { }
  public SubjectAltName(GeneralNames names) { this.names = names; }

  public ObjectID getObjectID() { return oid; }
  public GeneralNames getGeneralNames() { return names; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      names = new GeneralNames(obj);
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      return names.toASN1Object();
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public String toString() { return String.valueOf(names); }
}
