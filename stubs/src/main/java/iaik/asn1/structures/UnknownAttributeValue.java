// Stand-in for the crypto library's iaik.asn1.structures.UnknownAttributeValue: a value of an attribute type with no registered class.
package iaik.asn1.structures;

import iaik.asn1.*;

public class UnknownAttributeValue extends AttributeValue {
  private ObjectID type;
  private ASN1Object value;

  public UnknownAttributeValue() { }
  public UnknownAttributeValue(ObjectID type) { this.type = type; }

  public ObjectID getAttributeType() { return type; }
  public ASN1Object getValue() { return value; }
  public void decode(ASN1Object obj) { value = obj; }
  public ASN1Object toASN1Object() { return value; }
  public String toString() { return String.valueOf(value); }
}
