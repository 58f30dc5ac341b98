// Stand-in for the crypto library's iaik.x509.attr.attributes.Role: the role attribute (RoleSyntax).
package iaik.x509.attr.attributes;

import iaik.asn1.*;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

public class Role extends AttributeValue {
  public static final ObjectID oid = new ObjectID("2.5.4.72", "Role");
  private GeneralNames roleAuthority;
  private GeneralName roleName;

  public Role() { }
  public Role(ASN1Object obj) throws CodingException { decode(obj); }

  public ObjectID getAttributeType() { return oid; }
  public GeneralNames getRoleAuthority() { return roleAuthority; }
  public GeneralName getRoleName() { return roleName; }

  public void decode(ASN1Object obj) throws CodingException {
    for (int i = 0; i < obj.countComponents(); i++) {
      CON_SPEC c = (CON_SPEC) obj.getComponentAt(i);
      if (c.getAsnType().getTag() == 0) roleAuthority = new GeneralNames(c.forceImplicitlyTagged(ASN.SEQUENCE));
      else roleName = new GeneralName((ASN1Object) c.getValue());
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    if (roleAuthority != null) s.addComponent(new CON_SPEC(0, roleAuthority.toASN1Object(), true));
    s.addComponent(new CON_SPEC(1, roleName.toASN1Object()));
    return s;
  }

  public String toString() { return "role: " + roleName + (roleAuthority == null ? "" : ", authority: " + roleAuthority); }
}
