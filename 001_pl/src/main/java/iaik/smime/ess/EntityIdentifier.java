package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SubjectKeyID;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Class that enables the use of SubjectKeyIdentifier and
 * IssuerAndSerialNumber as entity identifiers.
 * 
 * @see iaik.cms.IssuerAndSerialNumber
 * @see iaik.cms.SubjectKeyID
 */
public class EntityIdentifier implements CertificateIdentifier {
  /**
   * The debug switch.
   */
  private static boolean debugEnabled = false;

  private CertificateIdentifier identifier;

  static {
    // The debug flag can only be true if the field initializer is true and DebugCMS reports debug
    // mode; with the initializer false it stays false.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }

  /**
   * Constructor for entity identifier from a certificate identifier.
   * Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!
   * 
   * @param certIdentifier the certificate identifier
   * @throws IllegalArgumentException a certificate identifier was passed that is not 
   * an IssuerAndSerialNumber or SubjectKeyIdentifier.
   */
  public EntityIdentifier(CertificateIdentifier certIdentifier) {
    // key id type 0: IssuerAndSerialNumber, 1: SubjectKeyIdentifier
    if (certIdentifier.getKeyIdType() != 0 &&
        certIdentifier.getKeyIdType() != 1) {
      // Any other key id type is rejected here, so every instance holds one of the two types that
      // decode() can also produce.
      throw new IllegalArgumentException("Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
    }
    
    this.identifier = certIdentifier;
  }
  
  /**
   * Constructor.
   * 
   * @param asn1 the asn1 encoding representing the EntityIdentifier
   * @throws CodingException if an error occurs decoding the EntityIdentifier
   */
  public EntityIdentifier(ASN1Object asn1) throws CodingException {
    // A null argument fails inside decode() on the isA call rather than with a CodingException.
    decode(asn1);
  }
  
  /**
   * Decodes the EntityIdentifier. A SEQUENCE is parsed as IssuerAndSerialNumber,
   * anything else as SubjectKeyIdentifier.
   * 
   * @param asn1 the ASN.1 encoded EntityIdentifier
   * @throws CodingException if an error occurs decoding the EntityIdentifier
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // The CHOICE is told apart by tag alone: a SEQUENCE becomes IssuerAndSerialNumber, and any
    // other tag is handed to SubjectKeyID, which must reject what it cannot parse.
    if (asn1.isA(ASN.SEQUENCE)) {
      identifier = new IssuerAndSerialNumber(asn1);
      // A constructor never returns null, so this check and the one below can never throw;
      // decoding errors surface from the constructors themselves.
      if (identifier == null) {
        throw new CodingException("Missing IssuerAndSerialNumber!");
      }
    }
    else {
      identifier = new SubjectKeyID(asn1);
      if (identifier == null) {
        throw new CodingException("Missing SubjectKeyIdentifier!");
      }
    }
  }
  
  /**
   * Compares this <code>EntityIdentifier</code> to the passed object.
   * If object is not an <code>EntityIdentifier</code> or has not the
   * same type as this object(e.g. SubjectKeyIdentifier or IssuerAndSerialNumber),
   * this method returns false.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof EntityIdentifier) {
      EntityIdentifier eid = (EntityIdentifier)o;
      // Checking the key id type first keeps an IssuerAndSerialNumber from being compared with a
      // SubjectKeyID at all.
      if (getKeyIdType() != eid.getKeyIdType()) {
        return false;
      }
      return identifier.equals(eid.getCertificateIdentifier());
    }
    else {
      return false;
    }
  }
  
  /**
   * Returns the certificate identifier (IssuerAndSerialNumber or SubjectKeyIdentifier)
   * that is contained in this EntityIdentifier.
   * 
   * @return the certificate identifier of this entity identifier.
   */
  public CertificateIdentifier getCertificateIdentifier() {
    return identifier;
  }

  /**
   * Returns the key id type of the certificate identifier of this
   * entity identifier (IssuerAndSerialNumber or SubjectKeyIdentifier).
   * 
   * @return the key id type of the certificate identifier of this
   * entity identifier.
   * 
   * @see #getKeyIdTypeName()
   */
  public int getKeyIdType() {
    return identifier.getKeyIdType();
  }
  
  /**
   * Return the name of the key identifier type.
   * 
   * @return the name of the key identifier type.
   * 
   * @see #getKeyIdType()
   */
  public String getKeyIdTypeName() {
    return identifier.getKeyIdTypeName();
  }
  
  /**
   * Returns the hash code of the contained certificate identifier.
   */
  public int hashCode() {
    // Delegates to the wrapped identifier, so equal EntityIdentifiers share a hash code as long as
    // the wrapped type keeps equals and hashCode consistent.
    return identifier.hashCode();
  }
  
  /**
   * Indicates whether this certificate identifier is used to 
   * identify the passed certificate.
   * 
   * @param certificate the X509Certificate
   * @return <code>true</code>, if this certificate identifier is used to
   * identify the passed certificate.
   */
  public boolean identifiesCert(X509Certificate certificate) {
    return identifier.identifiesCert(certificate);
  }  
  
  /**
   * Checks if the MailListIdentifier of the specified MLData equals this EntityIdentifier.
   */
  public boolean isMailListIdentifierFor(MLData mlData) {
    // The result is false when getMailListIdentifier() returns anything other than an
    // EntityIdentifier, null included.
    return equals(mlData.getMailListIdentifier());
  }
  
  /**
   * Returns the EntityIdentifier as an ASN1Object. The resulting
   * object can be passed to the constructor of EntityIdentifier.
   * 
   * @see iaik.asn1.ASN1Object
   *
   * @return the ASN1Object encoded certificate identifier.
   */
  public ASN1Object toASN1Object() {
    try {
      return identifier.toASN1Object();
    }
    catch (CodingException ex) {
      // Encoding failure is turned into an unchecked exception, so callers of this method need not
      // handle CodingException.
      throw new InternalErrorException("Error encoding certificate identifier: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Returns a string representation for this certificate identifier.
   * 
   * @return a string representation for this certificate identifier.
   */
  public String toString() {
    return identifier.toString();
  }
  
}
