// Stand-in for the crypto library's iaik.cms.OtherKeyAttribute: SEQUENCE { keyAttrId OBJECT IDENTIFIER, keyAttr ANY OPTIONAL }.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.util.Arrays;

public class OtherKeyAttribute {
  private ObjectID keyAttrId;
  private ASN1Object keyAttr;

  public OtherKeyAttribute(ObjectID keyAttrId, ASN1Object keyAttr) { this.keyAttrId = keyAttrId; this.keyAttr = keyAttr; }
  public OtherKeyAttribute(ASN1Object obj) throws CodingException {
    keyAttrId = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() > 1) keyAttr = obj.getComponentAt(1);
  }

  public ObjectID getKeyAttributeId() { return keyAttrId; }
  public ASN1Object getKeyAttribute() { return keyAttr; }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(keyAttrId);
    if (keyAttr != null) seq.addComponent(keyAttr);
    return seq;
  }
  public boolean equals(Object o) {
    return o instanceof OtherKeyAttribute && Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((OtherKeyAttribute) o).toASN1Object()));
  }
  public int hashCode() { return keyAttrId.hashCode(); }
  public String toString() { return keyAttrId.getName(); }
}
