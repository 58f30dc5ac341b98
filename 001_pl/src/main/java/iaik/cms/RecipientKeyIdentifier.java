package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Date;

/**
 * The implementation of a RecipientKeyIdentifier.
 * 
 */
public class RecipientKeyIdentifier implements CertificateIdentifier {

  /**
   * The subjectKeyIdentifier.
   * 
   */
  SubjectKeyID subjectKeyIdentifier;

  /**
   * The date.
   * 
   */
  Date date;

  /**
   * The other key attribute.
   * 
   */
  OtherKeyAttribute otherKeyAttribute;

  /**
   * Empty constructor.
   * 
   */
  public RecipientKeyIdentifier() {
  }

  /**
   * Create a RecipientKeyIdentifier with the passed subjectKeyIdentifier.
   * 
   * @param subjectKeyIdentifier the SubjectKeyID
   */
  public RecipientKeyIdentifier(SubjectKeyID subjectKeyIdentifier) {
    if (subjectKeyIdentifier == null) {
      throw new IllegalArgumentException(
          "Cannot create a RecipientKeyIdentifier with no SubjectKeyIdentifier");
    }
    this.subjectKeyIdentifier = subjectKeyIdentifier;
  }

  /**
   * Creates a RecipientKeyIdentifier from the subject key identifier of the passed
   * certificate.
   * 
   * @param cert the X509Certificate the RecipientKeyIdentifier is created from.
   * @exception X509ExtensionException if the subjectKeyIdentifier extension cannot be read.
   */
  public RecipientKeyIdentifier(X509Certificate cert) throws X509ExtensionException {
    subjectKeyIdentifier = new SubjectKeyID(cert);
  }

  /**
   * Create a RecipientKeyIdentifier and parses the passed ASN1 object.
   * 
   * @param asn1Object the ASN1 object coding the RecipientKeyIdentifier
   * @exception CodingException if the passed object could not be parsed to a
   *              RecipientKeyIdentifier
   */
  public RecipientKeyIdentifier(ASN1Object asn1Object) throws CodingException {
    decode(asn1Object);
  }

  /**
   * Decodes the ASN1 structure of the recipient identifier.
   * 
   * @param asn1Obj the recipient identifier as ASN1Object
   * @exception CodingException if an error occurs while parsing the object
   */
  public void decode(ASN1Object asn1Obj) throws CodingException {
    int nrOfComponents = asn1Obj.countComponents();
    // If the first component is missing, getComponentAt fails before the null check; the check
    // itself can never fire after a constructor call.
    subjectKeyIdentifier = new SubjectKeyID(asn1Obj.getComponentAt(0));
    if (subjectKeyIdentifier == null) {
      throw new CodingException(
          "Invalid RecipientKeyIdentifier. Missing SubjectKeyIdentifier!");
    }
    // At most three components are allowed: subjectKeyIdentifier, an optional date and an optional
    // other key attribute.
    if (nrOfComponents > 3) {
      throw new CodingException(
          "Cannot create RecipientKeyIdentifier. Invalid number of components: "
              + nrOfComponents);
    }
    for (int i = 1; i < nrOfComponents; i++) {
      // The date can be told apart only by its GeneralizedTime tag, and it must come straight
      // after the key identifier. A second non-time component overwrites the first other key
      // attribute.
      if (asn1Obj.getComponentAt(i).isA(ASN.GeneralizedTime)) {
        if (i != 1) {
          throw new CodingException("Invalid RecipientKeyIdentifier. Date is not second component!");
        }
        ChoiceOfTime aDate = new ChoiceOfTime(asn1Obj.getComponentAt(i));
        date = aDate.getDate();
      }
      else {
        otherKeyAttribute = new OtherKeyAttribute(asn1Obj.getComponentAt(i));
      }
    }
  }

  /**
   * Compares the RecipientKeyIdentifier to the passed object and return true if they
   * identify the same key.
   * 
   * @param object object the RecipientKeyIdentifier to compare this object to
   * @return true if this object and the passed object identify the same key
   */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof RecipientKeyIdentifier) {
      RecipientKeyIdentifier rki = (RecipientKeyIdentifier) object;

      // Equality requires all three fields to match, with null counting as equal only to null, so
      // a key identifier with a date differs from the same one without a date.
      if (!hasSubjectKeyIdentifier(rki.getSubjectKeyIdentifier())) {
        return false;
      }

      if (!hasDate(rki.getDate())) {
        return false;
      }

      return hasOtherKeyAttribute(rki.getOtherKeyAttribute());
    }
    return false;
  }

  /**
   * Gets the date.
   * 
   * @return the date
   */
  public Date getDate() {
    return date;
  }

  /**
   * Returns the key id type of a RecipientKeyIdentifier.
   * 
   * @return 2 as key id type
   */
  public int getKeyIdType() {
    return 2;
  }

  /**
   * Return "RecipientKeyIdentifier".
   * 
   * @return "RecipientKeyIdentifier"
   */
  public String getKeyIdTypeName() {
    return "RecipientKeyIdentifier";
  }

  /**
   * Gets the other key attribute.
   * 
   * @return the other key attribute
   */
  public OtherKeyAttribute getOtherKeyAttribute() {
    return otherKeyAttribute;
  }

  /**
   * Gets the subject key identifier.
   * 
   * @return the subject key identifier
   */
  public SubjectKeyID getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Checks for date.
   * 
   * @param date the date to compare to the stored one.
   * @return true, if the stored date and the passed date are equal.
   */
  public boolean hasDate(Date date) {
    if ((this.date != null) && (date != null)) {
      return this.date.equals(date);
    }
    else if ((this.date == null) && (date == null)) {
      return true;
    }
    return false;
  }

  /**
   * Checks for other key attribute.
   * 
   * @param other the other key attribute
   *          
   * @return true, if stored other key attribute and the passed other key attribute identify
   *         the same key.
   */
  public boolean hasOtherKeyAttribute(OtherKeyAttribute other) {
    if ((otherKeyAttribute != null) && (other != null)) {
      return otherKeyAttribute.equals(other);
    }
    else if ((otherKeyAttribute == null) && (other == null)) {
      return true;
    }
    return false;
  }

  /**
   * Checks for subject key ID.
   * 
   * @param subjectKID the subject key identifier
   * @return true, if stored subject key identifier and the passed subject key identifier
   *         identify the same key.
   */
  public boolean hasSubjectKeyIdentifier(SubjectKeyID subjectKID) {
    if ((subjectKeyIdentifier != null) && (subjectKID != null)) {
      return subjectKeyIdentifier.equals(subjectKID);
    }
    else if ((subjectKeyIdentifier == null) && (subjectKID == null)) {
      return true;
    }
    return false;
  }

  /**
   * Returns a hash for this RecipientKeyIdentifier.
   * 
   * @return the hash
   */
  public int hashCode() {
    // hashCode uses only subjectKeyIdentifier, which stays consistent with equals because equal
    // objects share it. It throws NullPointerException after the empty constructor.
    return subjectKeyIdentifier.hashCode();
  }

  /**
   * Returns true if the passed certificate is identified by this RecipientKeyIdentifier.
   * 
   * @param cert the certificate to test
   * @return true if the passed certificate is identified by this RecipientKeyIdentifier
   */
  public boolean identifiesCert(X509Certificate cert) {
    // Only the subject key identifier is compared; date and other key attribute play no part. A
    // certificate without the extension simply does not match.
    try {
      SubjectKeyID sid = new SubjectKeyID(cert);
      return subjectKeyIdentifier.equals(sid);
    }
    catch (X509ExtensionException ex) {
      return false;
    }
  }

  /**
   * Sets the date of this RecipientKeyIdentifier.
   * 
   * @param date the date to set the date of this RecipientKeyIdentifier
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * Sets the OtherKeyAttribute attribute of the RecipientKeyIdentifier object.
   * 
   * @param other the other key attribute to set
   */
  public void setOtherKeyAttribute(OtherKeyAttribute other) {
    otherKeyAttribute = other;
  }

  /**
   * Returns this object as an ASN1Object.
   * 
   * @return this object as an ASN1Object
   */
  public ASN1Object toASN1Object() {
    ConstructedType rki = new SEQUENCE();

    rki.addComponent(subjectKeyIdentifier.toASN1Object());
    if (date != null) {
      ChoiceOfTime aDate = new ChoiceOfTime(date);
      // The date is always written as GeneralizedTime, because decode recognises the date only by
      // that tag.
      aDate.setEncodingType(ASN.GeneralizedTime);
      rki.addComponent(aDate.toASN1Object());
    }
    if (otherKeyAttribute != null) {
      rki.addComponent(otherKeyAttribute.toASN1Object());
    }

    return rki;
  }

  /**
   * Gets a String representation of this RecipientKeyIdentifier.
   * 
   * @return a String representation of this RecipientKeyIdentifier
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Throws NullPointerException when no subjectKeyIdentifier is set.
    sb.append("subjectKeyIdentifier: " + subjectKeyIdentifier.toString());
    if (date != null) {
      sb.append("\ndate: " + date.toString());
    }
    if (otherKeyAttribute != null) {
      sb.append("\nother: " + otherKeyAttribute.toString());
    }

    return sb.toString();
  }
}
