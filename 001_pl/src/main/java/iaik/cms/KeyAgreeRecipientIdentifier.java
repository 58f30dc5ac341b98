package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * This class implements the CMS KeyAgreeRecipientIdentifier type:
 * <pre>
 * KeyAgreeRecipientIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   rKeyId [0] IMPLICIT RecipientKeyIdentifier }
 *
 * RecipientKeyIdentifier ::= SEQUENCE {
 *   subjectKeyIdentifier SubjectKeyIdentifier,
 *   date GeneralizedTime OPTIONAL,
 *   other OtherKeyAttribute OPTIONAL }
 *
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 *
 */
class KeyAgreeRecipientIdentifier implements CertificateIdentifier 
{

  /**
   * Contains the actual identifier.
   */
  private CertificateIdentifier identifier;


  /**
   * Creates an empty <tt>KeyAgreeRecipientIdentifier</tt>.
   */
  public KeyAgreeRecipientIdentifier () {
  }

  /**
   * Creates an <tt>KeyAgreeRecipientIdentifier</tt> and parses it from the given
   * ASN1Object. If no key identifier  is found, an CodingException is thrown.
   * 
   * @param asn ASN1 encoded KeyAgreeRecipientIdentifier
   * @exception CodingException If an error occurs during ASN.1 decoding.
   */
  public KeyAgreeRecipientIdentifier (ASN1Object asn)
    throws CodingException
  {
    decode(asn);
  }

  /**
   * Creates an <tt>KeyAgreeRecipientIdentifier</tt> with the given 
   * <tt>CertificateIdentifier</tt>.
   *
   * @param ident the actual certificate identifier
   * @exception IllegalArgumentException if the identifier type is not approbriate
   */
  public KeyAgreeRecipientIdentifier (CertificateIdentifier ident)  {
      int keyIdType = ident.getKeyIdType();
      // Type 0 (IssuerAndSerialNumber) and type 2 (RecipientKeyIdentifier) are the only CHOICE
      // alternatives accepted here.
      if (keyIdType != 0 && keyIdType != 2) {
          throw new IllegalArgumentException("Invalid signerIdentifier! " +
                  "Expected RecipientKeyIdentifier or IssuerAndSerialNumber!");
      }
      this.identifier = ident;
  }


  /**
   * Decodes the BER encoded data into a new object of this class.
   * 
   * @param asn the BER encoded KeyAgreeRecipientIdentifier
   * @exception CodingException if the encoding does not contain all mandatory fields.
   */
  public void decode (ASN1Object asn)
    throws CodingException
  {
    // An untagged object is decoded as IssuerAndSerialNumber. Any context-specific tag is read as
    // rKeyId, and the tag number itself is not checked.
    if (!asn.isA(ASN.CON_SPEC)) {
    	// not manifestly tagged -> IssuerAndSerialNumber
      identifier = new IssuerAndSerialNumber(asn);
      if (identifier == null) {
    	  throw new CodingException(
              "Cannot create KeyAgreeRecipientIdentifier. Missing IssuerAndSerialNumber!");
      }
    } else {
    	// manifestly tagged -> RecipientKeyIdentifier      
      CON_SPEC component = (CON_SPEC)asn;
      // The [0] tag is IMPLICIT, so the content is re-read as the SEQUENCE that
      // RecipientKeyIdentifier expects.
      component.forceImplicitlyTagged(ASN.SEQUENCE);
      identifier = new RecipientKeyIdentifier((ASN1Object)component.getValue());
      if (identifier == null) {
        throw new CodingException(
                "Cannot create KeyAgreeRecipientIdentifier. Missing RecipientKeyIdentifier!");
      }
    }
  }


  /**
   * Just checks, whether another <tt>KeyAgreeRecipientIdentifier</tt>
   * instance represents the same values as this one.
   *
   * @param o Compares this instance with the specified object for equality
   * @return whether the given object is equal to this one
   */
  public boolean equals (Object o) {
    if (this == o) return true;
    if (!(o instanceof KeyAgreeRecipientIdentifier))return false;
    KeyAgreeRecipientIdentifier e = (KeyAgreeRecipientIdentifier)o;
    // Identifiers of different types are never equal, even if they would match the same
    // certificate.
    if (getKeyIdType()!=e.getKeyIdType()) return false;
    return identifier.equals(e.getIdentifier());
  }

  /**
   * Gets the actual certificate identifier.
   *
   * @return the actual certificate identifier
   */
  public CertificateIdentifier getIdentifier () {
    return identifier;
  }

  /**
   * Returns the type of this key identifier.
   */
  public int getKeyIdType () {
    return identifier.getKeyIdType();
  }

  /**
   * Get the name of this key identifier type.
   */
  public String getKeyIdTypeName () {
    return identifier.getKeyIdTypeName();
  }

  /**
   * Returns the hash code for this object.
   *
   * @see java.lang.Object#equals
   * @see java.lang.Object#hashCode
   */
  public int hashCode () {
    // This throws a NullPointerException on an instance created with the empty constructor and
    // never decoded, as do the other delegating methods.
    return identifier.hashCode();
  }


  /**
   * Tests, whether this identifier identifies the specified X.509 certificate.
   *
   * @param cert the certificate
   * @return true, if the given certificate is identified by this identifier, false otherwise
   *
   * @exception NullPointerException if <tt>cert</tt> is <tt>null</tt>
   */
  public boolean identifiesCert (X509Certificate cert) {
    return identifier.identifiesCert(cert);
  }


  /**
   * Gets an ASN.1 DER-encoded object of this KeyAgreeRecipientIdentifier.
   *
   * @return an ASN.1 DER-encoded object of this KeyAgreeRecipientIdentifier.
   * 
   * @exception InternalErrorException if the ASN.1 encoding fails. This should not happen and
   * would note a bug in the implementation.
   */
  public ASN1Object toASN1Object () {
      ASN1Object asn1;
      try {
          asn1 = identifier.toASN1Object();        
      } catch (CodingException ex) {
          throw new InternalErrorException("Error encoding certificate identifier: " +
                  ex.getMessage(), ex);
      }
      // Type 0 is encoded untagged. Every other type gets an implicit [0] tag, which mirrors the
      // two branches of decode.
      if (identifier.getKeyIdType() == 0) {
          return asn1;
      } else {
          return new CON_SPEC(0, asn1, true);
      }
  }

  /**
   * Returns the value of this keyAgreeRecipientIdentifier identifier as a string.
   * 
   */
  public String toString () {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getKeyIdTypeName()).append(": ");
    buffer.append(identifier.toString());
    return buffer.toString();
  }

}
