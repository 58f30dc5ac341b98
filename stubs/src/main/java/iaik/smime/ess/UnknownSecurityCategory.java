// Stand-in for the crypto library's iaik.smime.ess.UnknownSecurityCategory: a security category of an unregistered type, kept as read.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class UnknownSecurityCategory extends SecurityCategory {
  private final ObjectID type;
  private ASN1Object value;

  public UnknownSecurityCategory(ObjectID type) { this.type = type; }

  public ObjectID getType() { return type; }
  public void decode(ASN1Object value) { this.value = value; }
  public ASN1Object toASN1Object() { return value; }
  public String toString() { return String.valueOf(value); }
}
