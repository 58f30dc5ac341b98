// Stand-in for the crypto library's iaik.asn1.structures.AVA: AttributeTypeAndValue of a distinguished name.
package iaik.asn1.structures;

import iaik.asn1.*;

public class AVA implements ASN1Type {
  private ObjectID type;
  private ASN1Object value;

  public AVA() { }
  public AVA(ASN1Object obj) throws CodingException { decode(obj); }

  public ObjectID getType() { return type; }
  /** The value's Java value: a String for string types, ASN1Object[] for a SEQUENCE. */
  public Object getValue() { return value.getValue(); }
  public String getValueAsString() { return String.valueOf(value.getValue()); }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    value = obj.getComponentAt(1);
  }
  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(type);
    s.addComponent(value);
    return s;
  }
  public String toString() { return type.getShortName() + "=" + getValueAsString(); }
}
