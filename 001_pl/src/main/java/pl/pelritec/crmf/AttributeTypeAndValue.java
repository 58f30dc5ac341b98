package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * AttributeTypeAndValue as described in RFC 2511 (CRMF)<p>
 * <code>
 * AttributeTypeAndValue ::= SEQUENCE {<br>
 *     type    OBJECT IDENTIFIER,<br>
 *     value   ANY DEFINED BY type }<br>
 * </code><p>
 */

public class AttributeTypeAndValue implements ASN1Type
{
  private ObjectID type;
  private ASN1Object value;

  public AttributeTypeAndValue()
  {
  }

  /**
   * Constructs this class from a binary or abstract syntax.
   */
  public AttributeTypeAndValue(ASN1Object attributeTypeAndValue) throws CodingException
  {
    decode(attributeTypeAndValue);
  }

  public AttributeTypeAndValue(ObjectID type, ASN1Object value)
  {
    this.type = type;
    this.value = value;
  }

  /**
   * Returns the attribute type ID.
   */
  public ObjectID getType()
  {
    return type;
  }

  /**
   * Returns the attribute value
   */
  public ASN1Object getValue()
  {
    return value;
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();
    // Both fields go in as they are, so a null type or value added here is not checked before
    // encoding.
    seq.addComponent(type);
    seq.addComponent(value);
    return seq;
  }

  public void decode(ASN1Object attributeTypeAndValue) throws CodingException
  {
    // Only the first two components are read; a missing type or value throws, and a first
    // component that is not an ObjectID fails the cast. Extra components are ignored.
    type = (ObjectID)attributeTypeAndValue.getComponentAt(0);
    value = attributeTypeAndValue.getComponentAt(1);
  }

  public String toString()
  {
    return "[type=" + type +",value=" + value + "]" ;
  }
}
