// Stand-in for the crypto library's iaik.x509.extensions.SubjectKeyIdentifier: the SubjectKeyIdentifier extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class SubjectKeyIdentifier extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");
  private byte[] id;

  public SubjectKeyIdentifier() { }

  public ObjectID getObjectID() { return oid; }
  public byte[] get() { return id; }
  public void init(ASN1Object obj) { id = (byte[]) obj.getValue(); }
  public ASN1Object toASN1Object() { return new OCTET_STRING(id); }
  public String toString() { return new java.math.BigInteger(1, id).toString(16); }
}
