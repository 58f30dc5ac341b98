package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;

/**
* A class for CMS Attributes extending the iaik.asn1.structures.Attribute class. 
* It ensures that the encoding of a CMS attribute is not modified if it has been created 
* using a DER encoding.
* <p>
* The attribute type may be an iaik.cms.CMSObjectID instance, whose cached encoding
* is preserved, and the attribute values may be iaik.cms.EncodedAttributeValue
* instances.
* </p>
*/
public class CMSAttribute extends Attribute
{
	/**
	* Cache encoding flag.
	*/
  private static boolean cacheEncoding = true;
  
  /**
  * The cached encoding of this CMS Attribute
  */
  private byte[] encoded;
  
  /**
  * Modification flag.
  */
  private boolean modified;
  
  /**
  * Creates an empty CMSAttribute.
  */
  CMSAttribute() {
  	// Redundant with the field default, since modified is never read in this class.
  	modified = false;
  }

  /**
  * Creates a new CMSAttribute from the given data.
  * 
  * @param attributeType
  *   The attribute ObjectID
  * @param attributeValues
  *   The ASN1 objects representing the attribute values.
  */
  CMSAttribute(ObjectID attributeType, ASN1Object[] attributeValues) {
    super(attributeType, attributeValues);
  }
  
  /**
  * Creates a new CMSAttribute from an AttributeValue.
  * 
  * @param value
  *   The attribute value.
  * 
  * @exception CodingException
  *   If a new CMSAttribute cannot be created from the given AttributeValue.
  * 
  * @see AttributeValue
  */
  CMSAttribute(AttributeValue value) throws CodingException {
    super(value);
  }
  
  /**
  * Add attribute value.
  * 
  * @param value
  *   The attribute value.
  * 
  * @exception CodingException
  *     If value is not inherited from ASN1Object.
  * @exception IllegalArgumentException
  *   If the type of the attribute value does not match the attribute type.
  * 
  * @see AttributeValue
  */
  public void addAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    super.addAttributeValue(value);
    // Passing false clears only this attribute's own cache; the cached encodings of the type and
    // of the existing values are still valid.
    clearEncoded(false);
  }

  /**
  * Clears the internal cache.
  */
  public void clearEncoded() {
  	clearEncoded(true);
  }
	
	/**
	* Clears the internal cache and optionally clears the internal cache in the attribute type and values (if possible).
	*/
	public void clearEncoded(boolean recursively) {
    // This attribute's cache is always dropped; the type and values are cleared only when
    // recursively is true.
    encoded = null;
    if (recursively) {
			ObjectID attributeType = this.getType();
			if (attributeType instanceof CMSObjectID) {
				((CMSObjectID) attributeType).clearEncoded();
			}
			// A CodingException while reading the values is swallowed, so clearing them is best
			// effort only.
			try {
				AttributeValue[] values = super.getAttributeValues();
				for (int i = 0; i < values.length; i++) {
					AttributeValue value = values[i];
					if (value instanceof EncodedAttributeValue) {
						((EncodedAttributeValue) value).setEncoded((byte[])null);
					}
				}
			} catch (CodingException e) {
			}
		}
  }

  /**
  * Get attribute value of an attribute which only has exactly one value.
  * 
  * @return
  *   This attribute's value.
  * 
  * @exception CodingException
  *   If the attribute value cannot be created from the internal representation.
  * 
  * @see AttributeValue
  */
  public AttributeValue getAttributeValue() throws CodingException {
  	AttributeValue attributeValue = null;
    AttributeValue[] attributeValues = getAttributeValues();
    if (attributeValues.length > 0) {
    	attributeValue = attributeValues[0];
    }
    return attributeValue;
  }

  /**
  * Get all AttributeValue objects contained in this attribute.
  * 
  * @return
  *   An AttributeValue array containing all values of this attribute.
  * 
  * @exception CodingException
  *   If a contained attribute value cannot be decoded or created from the internal representation.
  * 
  * @see AttributeValue
  */
  public AttributeValue[] getAttributeValues() throws CodingException {
			// A copy is made only when the first EncodedAttributeValue turns up, so when there is
			// none the superclass array is returned unchanged.
			AttributeValue[] values = super.getAttributeValues();
  		AttributeValue[] result = null;
  		for (int i = 0, n = values.length; i < n; i++) {
				AttributeValue attributeValue = values[i];
				if (attributeValue instanceof EncodedAttributeValue) {
					if (result == null) {
						result = new AttributeValue[values.length];
						for (int j = 0; j < i; j++) {
							result[j] = values[j];
						}
					}
					result[i] = ((EncodedAttributeValue) attributeValue).getValue();
				} else if (result != null) {
					result[i] = attributeValue;
				}
				if (attributeValue instanceof UnknownAttributeValue) {
					AttributeValue value = CMSAttributes.resolveAttributeValue((UnknownAttributeValue) attributeValue);
					// The resolved value is written back into the superclass array, which changes
					// its contents in place.
					values[i] = value;
					if (result != null) {
					  result[i] = value;
					}
				}
			}
  		return (result == null) ? values : result;
  }

  /**
  * Returns the DER encoding of this attribute.
  * 
  * @return
  *   The "raw" encoding of this attribute.
  */
  public byte[] getEncoded() {
  	return this.encodeCached(true);
  }

	/**
	 * With lazy false this returns null unless an encoding is cached; nothing is built in that
	 * case.
	 */
	byte[] encodeCached(boolean lazy) {
		byte[] result = encoded;
		if ((result == null) && lazy) {
			result = DerCoder.encode(this.toASN1Object(true));
		}
		return result;
	}

  /**
   * Returns an array of EncodedAttributeValues.
   * @return EncodedAttributeValue[] Array of EncodedAttributeValues
   */
  public EncodedAttributeValue[] getEncodedAttributeValues() throws CodingException {
  	AttributeValue[] values = super.getAttributeValues();
  	int valuesLength = values.length;
  	EncodedAttributeValue[] eavs = new EncodedAttributeValue[valuesLength];
  	for (int i = 0; i < valuesLength; i++) {
			AttributeValue av = values[i];
			if (av instanceof EncodedAttributeValue) {
				eavs[i] = (EncodedAttributeValue) av;
			} else {
				// Plain values are wrapped each time, so these wrappers hold no cached bytes
				// between calls.
				eavs[i] = new EncodedAttributeValue(av);
			}
  	}
		return eavs;
  }

  /**
  * Get attribute value(s) as array of ASN1Objects.
  * 
  * @return
  *   An ASN1Object array containing all values of this attribute.
  */
  public ASN1Object[] getValue() {
    ASN1Object[] asn1Objects = null;

    try {
      AttributeValue[] attributeValues = getAttributeValues();
      if (attributeValues != null) {
        asn1Objects = new ASN1Object[attributeValues.length];
        for (int i = 0; i < attributeValues.length; i++) {
          try {
            asn1Objects[i] = attributeValues[i].toASN1Object();
          } catch (CodingException codingException){
            // A single value that cannot be encoded is turned into an unchecked exception and is
            // not covered by the fallback below.
            throw new RuntimeException(new StringBuffer("ASN.1 component error: ").append(codingException.toString()).toString());
          }
        }
      }
    } catch (CodingException e) {
      // The fallback to the superclass value is used only when getting the values themselves
      // fails.
      asn1Objects = super.getValue();
    }

    return asn1Objects;
  }

  /**
  * Sets attribute value. <p>
  * <b>Note: </b>Any previously added attribute values are removed,
  * ie. do not use this set function if more than one attribute value 
  * has been added.
  * 
  * @param value
  *   The attribute value.
  * 
  * @exception CodingException
  *     If value is not inherited from ASN1Object.
  * @exception IllegalArgumentException
  *   If the type of the attribute value does not match the attribute type.
  * 
  * @see AttributeValue
  */
  public void setAttributeValue(AttributeValue value) throws CodingException, IllegalArgumentException {
    super.setAttributeValue(value);
    // As in addAttributeValue, only this attribute's own cache is cleared.
    clearEncoded(false);
  }

  void setEncoded(byte[] encoded) {
    this.encoded = encoded;
  }

  public ASN1Object toASN1Object(boolean explicitTagging) {
		ASN1Object asn1Object = null;
		if (encoded != null) {
			asn1Object = Utils.asn1Compat(encoded, null);
		}
		if (asn1Object == null) {
			try {
				// built here instead of super.toASN1Object(...) to keep the cached
				// encodings of the ObjectID and the attribute values
				SEQUENCE sequence = new SEQUENCE();
				ObjectID attributeType = getType();
				if (attributeType instanceof CMSObjectID) {
					byte[] asnEncoded = ((CMSObjectID) attributeType).getEncoded();
					sequence.addComponent(Utils.asn1Compat(asnEncoded, attributeType));
				} else {
					sequence.addComponent(attributeType);
				}
				// The explicitTagging argument applies only to the value SET.
				ConstructedType attributeValues = new SET(explicitTagging);
				EncodedAttributeValue[] eavs = this.getEncodedAttributeValues();
				for (int i = 0; i < eavs.length; i++) {
					attributeValues.addComponent(eavs[i].toASN1Object());
				}
				sequence.addComponent(attributeValues);
				asn1Object = sequence;
			} catch (CodingException ex) {
				throw new RuntimeException("ASN.1 component error: " + ex.toString());
			}
		}
		return asn1Object;
	}

  /**
  * Returns a string representation of this CMSAttribute.
  * 
  * @return
  *   A string representation of this CMSAttribute.
  */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    ObjectID attributeType = getType();
    if (attributeType != null) {
      buffer.append(attributeType.getName() + ":\n");
    }
    try {
      AttributeValue[] attributeValues = getAttributeValues();
      if ((attributeValues != null) && (attributeValues.length > 0)) {
        for (int i = 0; i < attributeValues.length; i++) {
          buffer.append(attributeValues[i].toString());
        }
      }
    } catch (Exception e) {
      // Any failure while formatting falls back to the superclass text, so toString never throws
      // from here.
      return super.toString();
    }
    return buffer.toString();
  }
    
}
