package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
 * An attribute value that keeps track of its encoding.
 * 
 * @see CMSAttribute
 */
public class EncodedAttributeValue extends AttributeValue
{

  /**
   * The attribute this value belongs to, may be <code>null</code>.
   */
  private CMSAttribute attribute;

  /**
   * The encoded range where this attribute value is located in the encoded attribute.
   */
  private int[] encodedRange;

  /**
   * The attribute type.
   */
  private ObjectID attributeType;

  /**
   * The attribute value.
   */
  private AttributeValue value;

  /**
   * The encoded attribute value.
   */
  private byte[] encoded;

  /**
   * Create a new <code>EncodedAttributeValue</code> object.
   * 
   * @param value the attribute value.
   */
  EncodedAttributeValue(AttributeValue value)
  {
    // Only the value is stored here; the owning attribute, the encoded range, the type and the
    // cached encoding stay null until set, so every getter falls back to this value.
    this.value = value;
  }

  /**
   * Decode the given ASN.1 object.
   * <p>
   * Note, this will decode the underlying attribute value object.
   * 
   * @param asn1Object the ASN.1 object to be decoded.
   * @throws CodingException if the given object could not be decoded.
   */
  public void decode(ASN1Object asn1Object) throws CodingException
  {
    value.decode(asn1Object);
  }

  /**
   * @see iaik.asn1.structures.AttributeValue#getAttributeType()
   */
  public ObjectID getAttributeType()
  {
    // A type set through setAttributeType takes precedence over the type reported by the wrapped
    // value.
    return (attributeType == null) ? value.getAttributeType() : attributeType;
  }

  /**
   * @see iaik.asn1.structures.AttributeValue#getEncoded()
   */
  public byte[] getEncoded() throws CodingException
  {
    // The encoding is computed once and cached; a later setEncoded(null) is the only way to force
    // it to be rebuilt.
    if (encoded == null) {
      if ((attribute != null) && (encodedRange != null)) {
        byte[] encodedAttribute = attribute.encodeCached(false);
        if (encodedAttribute != null) {
          // encodedRange holds {start, end} offsets into the encoded attribute, with end
          // exclusive; for example {10, 25} copies 15 bytes starting at offset 10.
          int len = encodedRange[1] - encodedRange[0];
          encoded = new byte[len];
          System.arraycopy(encodedAttribute, encodedRange[0], encoded, 0, len);
        }
      }
      // Covers both a missing attribute or range and an attribute that returned no cached
      // encoding; the value is then DER-encoded afresh.
      if (encoded == null) {
        encoded = DerCoder.encode(value.toASN1Object());
      }
    }
    return encoded;
  }

  /**
   * Get the actual attribute value object.
   * <p>
   * Note, this will decode the underlying value object.
   * 
   * @return the actual attribute value object.
   * @throws CodingException if the inner value can not be decoded.
   */
  public AttributeValue getValue() throws CodingException
  {
    // An unknown value is resolved once and the result replaces the field, so later calls and
    // encodings use the resolved object.
    if (value instanceof UnknownAttributeValue) {
      value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue) value);
    }

    return value;
  }

  /**
   * Set the attribute type.
   * 
   * @param attributeType the attribute type associated with the encoded attribute.
   */
  void setAttributeType(ObjectID attributeType)
  {
    this.attributeType = attributeType;
  }

  /**
   * Set the DER-encoded attribute value.
   * 
   * @param encoded the DER-encoded attribute value or <code>null</code> if unknown.
   */
  void setEncoded(byte[] encoded)
  {
    this.encoded = encoded;
  }

  /**
   * Get the ASN.1 object that represents this attribute value.
   * 
   * @return the ASN.1 object that represents this attribute value.
   * @throws CodingException if the underlying attribute can not be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    ASN1Object asn1Object = null;
    // A cached encoding is preferred so that the original bytes are reproduced; the value is
    // encoded only when no cached encoding is set or it cannot be turned into an ASN.1 object.
    if (encoded != null) {
      asn1Object = Utils.asn1Compat(encoded, null);
    }

    return (asn1Object == null) ? value.toASN1Object() : asn1Object;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    return value.toString();
  }

}
