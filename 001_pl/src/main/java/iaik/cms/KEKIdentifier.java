package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Date;

/**
 * This class represents the KEKIndentifier object as
 * defined in the CMS syntax specification.
 * KEKIdentifier objects are used the identify a recipient (KEKRecipientInfo) which
 * recieves a Cryptographic Message that is protected using a symmetric
 * key. So both, the sender and the recipient share the same secret
 * symmetric key. 
 *
 * KEKIdentifier ::= 
 * <pre>
 *  SEQUENCE {
 *    keyIdentifier    OCTET STRING,
 *    date             GeneralizedTime OPTIONAL,
 *    other            OtherKeyAttribute OPTIONAL }
 * </pre>
 * 
 */
public class KEKIdentifier implements KeyIdentifier {

  // the key identifier as byte array
  private byte[] keyIdentifier;

  // the optional date
  private Date date;

  // the optional OtherKeyAttribute 
  private OtherKeyAttribute otherKeyAttribute;

  /**
   * Constructs an empty KEKIdentifier object.
   * Note that this object is not immediatly usable but has
   * first to be initialized using its decode() method.
   *
   * @see #decode
   */
  public KEKIdentifier() {
  }

  /**
   * Constructs a KEKIdentifier object according to
   * the ASN.1 Object provided as argument.
   *
   * @param object The ASN.1 Object representing a KEKIdentifier object.
   *
   * @throws CodingException if the given object does not represent a valid
   * ANS.1 encoded kekid.
   *
   * @see #decode
   */
  public KEKIdentifier(ASN1Object object)
      throws CodingException {
    // Delegates fully to decode, so the same component and order rules apply to this constructor.
    decode(object);
  }

  /**
   * Constructs a new KEKIdentifier object using the key identifier specifed
   * by the given byte array.
   *
   * @param keyIdentifier The key identifier for this KEKIdentifier object.
   *
   * @exception IllegalArgumentException If keyIdentifier is <code>null</code>.
   */
  public KEKIdentifier(byte[] keyIdentifier) {
    // The key identifier is the only mandatory field; toASN1Object and hashCode both read it.
    if (keyIdentifier == null)
      throw new IllegalArgumentException("Cannot create a KEKIdentifier with no key identifier");
    // The caller's array is stored by reference, so later changes to it change this identifier
    // too.
    this.keyIdentifier = keyIdentifier;
  }

  /**
   * Decode kekid according to the ASN.1 Object provided as argument.
   *
   * @param object The ASN.1 Object representing a kekid.
   *
   * @exception CodingException If the given ASN.1 Object
   * does not represent a valid kekid object.
   */
  public void decode(ASN1Object object)
      throws CodingException {
    // The components are keyIdentifier, then an optional date, then an optional OtherKeyAttribute,
    // so valid counts are 1 to 3.
    int count = object.countComponents();
    int i;

    // Component 0 is read before the count is checked, so an encoding with more than three
    // components still has its first component read.
    keyIdentifier = (byte[])(object.getComponentAt(0).getValue());
    if (keyIdentifier == null)
      throw new CodingException("Invalid KEKIdentifier. Missing key identifier!");

    // More than three components cannot match the SEQUENCE, even when the optional fields are both
    // present.
    if (count > 3)
      throw new CodingException("Cannot create KEKIdentifier. Invalid number of components: " + count);

    // The date is optional, so the OtherKeyAttribute may be at index 1 or index 2. Each component
    // is classified by its tag, not by its position.
    for (i=1; i<count; i++) {
      // Only GeneralizedTime is recognised as the date. Any other tag, UTCTime included, is parsed
      // as an OtherKeyAttribute.
      if (object.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        // A date after an OtherKeyAttribute breaks the SEQUENCE order and is rejected.
        if (i!=1) 
          throw new CodingException("Invalid KEKIdentifier. Date is not second component!");
        date = (new ChoiceOfTime(object.getComponentAt(i))).getDate();
      } else {
        // If two non-date components appear, the later one replaces the earlier one.
        otherKeyAttribute = new OtherKeyAttribute(object.getComponentAt(i));
      }
    }
  }

  /**
   * Test if this object is equal to the object specified as argument.
   *
   * @param object The object to test for equality
   *
   * @return true If the specified object is a KEKIdentifier object and
   * holds the same information as this object.
   */
  public boolean equals(Object object) {
    // All three fields must match. Two absent optional fields count as equal, but a field that is
    // present on only one side makes the objects unequal.
    if (this == object) return true;
    if (object instanceof KEKIdentifier) {
      KEKIdentifier other = (KEKIdentifier)object;
      if (!hasKeyIdentifier(other.getKeyIdentifier()))
        return false;

      if (!hasDate(other.getDate()))
        return false;

      if (!hasOtherKeyAttribute(other.getOtherKeyAttribute()))
        return false;

      return true;
    }
    return false;
  }

  /**
   * Get the optional date attribute of this kekid.
   *
   * @return The date of this kekid.
   */
  public Date getDate() {
    return date;
  }

  /**
   * Get the key identifier type.
   *
   * @return The key identifier type.
   */
  public int getKeyIdType() {
    return 3;
  }

  /**
   * Get the name of the key identifier type.
   *
   * @return The key identifier type name.
   */
  public String getKeyIdTypeName() {
    return "KEKIdentifier";
  }

  /**
   * Get the key identifier.
   *
   * @return The key identifier.
   */
  public byte[] getKeyIdentifier() {
    return keyIdentifier;
  }


  /**
   * Get the optional OtherKeyAttribute of this KEKIdentifier.
   *
   * @return The OtherKeyAttribute of this KEKIdentifier.
   *
   * @see OtherKeyAttribute
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * Check if this KEKIdentifier contains the specified date.
   *
   * @return true If this KEKIdentifier contains the specified date,
   * false otherwise.
   */
  public boolean hasDate(Date date) {
    // Null means absent. Both absent gives true, and exactly one absent gives false.
    if (this.date == null || date == null) {
      return ((this.date == null) && (date == null));
    }
    return this.date.equals(date);
  }

  /**
   * Check if this KEKIdentifier contains the specified key identifier.
   *
   * @return true If this KEKIdentifier contains the specified key identifier,
   * false otherwise.
   */
  public boolean hasKeyIdentifier(byte[] keyIdentifier) {
    return CryptoUtils.equalsBlock(this.keyIdentifier, keyIdentifier);
  }

  /**
   * Check if this KEKIdentifier contains the specified OtherKeyAttribute.
   *
   * @return true If this KEKIdentifier contains the specified OtherKeyAttribute,
   * false otherwise.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    // Follows the same null rule as hasDate. Both absent gives true, and exactly one absent gives
    // false.
    if (this.otherKeyAttribute == null || otherKeyAttribute == null) {
      return ((this.otherKeyAttribute == null) && (otherKeyAttribute == null));
    }
    return this.otherKeyAttribute.equals(otherKeyAttribute);
  }

  /**
   * Returns a hashcode value of this KEKIdentifier object.
   *
   * @return The hashcode value.
   */
  public int hashCode() {
    // Only the key identifier is hashed. Equal objects always share key identifiers, so this stays
    // consistent with equals.
    return Util.calculateHashCode(keyIdentifier);
  }

  /**
   * Set the date attribute of this kekid.
   *
   * @param date The date to set.
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Set the otherKeyAttribute of this KEKIdentifier.
   * Note that this otherKeyAttribute will be used for encoding this
   * KEKIdentifier object.
   * 
   * @param otherKeyAttribute The OtherKeyAttribute to set.
   */
  public void setOtherKeyAttribute(OtherKeyAttribute otherKeyAttribute) {
    this.otherKeyAttribute = otherKeyAttribute;
  }

  /**
   * Convert this KEKIdentifier object to a ASN.1 representation.
   *
   * @return This KEKIdentifier object as an ASN.1 Object.
   */
  public ASN1Object toASN1Object() {
    // Components are added in SEQUENCE order so that decode can read the result back.
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(new OCTET_STRING(keyIdentifier));
    if (date != null) {
      ChoiceOfTime choiceOfTime = new ChoiceOfTime(date);
      // decode recognises only GeneralizedTime as the date. A UTCTime encoding would be read back
      // as an OtherKeyAttribute.
      choiceOfTime.setEncodingType(ASN.GeneralizedTime); // must be GeneralizedTime
      sequence.addComponent(choiceOfTime.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      sequence.addComponent(otherKeyAttribute.toASN1Object());
    }
    return sequence;
  }

  /**
   * Get a string representation of this KEKIdentifier object.
   *
   * @return A string representation of this KEKIdentifier object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The key identifier is printed first and always. The optional fields are printed only when
    // set.
    sb.append("keyIdentifier: "+Util.toString(keyIdentifier));
    if (date != null) sb.append("\ndate: "+date.toString());
    if (otherKeyAttribute != null) sb.append("\nother: "+otherKeyAttribute.toString());
    return sb.toString();
  }


}
