/*
 * Maps the S/MIME encryption key preference attribute to and from ASN.1, holding one certificate
 * identifier as its value. The static block registers the class with Attribute under the
 * encryption key preference object ID. Instances are built either from an identifier or by decode,
 * which picks the identifier class from the context-specific tag. toASN1Object applies the reverse
 * mapping, so a value that is encoded and then decoded yields an identifier of the same kind.
 */
package iaik.smime.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.RecipientKeyIdentifier;
import iaik.cms.SubjectKeyID;

/**
 * Implementation of the SMIMEEncryptionKeyPreference attribute.
 */
public class SMIMEEncryptionKeyPreference
  extends AttributeValue
{
  private static boolean debugMode = false;

  /**
   * Type identifier returned by getAttributeType and added into hashCode; assigned in the static
   * block from the same constant used for registration.
   */
  public static final ObjectID oid;

  /**
   * Preferred encryption certificate identifier; it stays null after the no-argument constructor
   * until decode succeeds, and toASN1Object throws while it is null.
   */
  private CertificateIdentifier encryptionCertID;

  /**
   * Class object for this type, filled lazily through classForName during static initialization
   * and reused once set.
   */
  static Class smimeClass;

  /**
   * Registration links ObjectID.encrypKeyPref to this class so Attribute can find the value class
   * for that attribute type; oid is set afterwards from the same constant.
   */
  static
  {
    // check for debug mode
    debugMode = DebugCMS.getDebugMode() && debugMode;

    // register my OID
    Attribute.register(ObjectID.encrypKeyPref,
                       (smimeClass != null)
                       ? smimeClass
                       : (smimeClass =
                            classForName("iaik.smime.attributes.SMIMEEncryptionKeyPreference")));

    oid = ObjectID.encrypKeyPref;
  }

  public SMIMEEncryptionKeyPreference()
  {
  }


  public SMIMEEncryptionKeyPreference(ASN1Object asn1) throws CodingException
  {
    this();
    decode(asn1);
  }


  public SMIMEEncryptionKeyPreference(CertificateIdentifier encCertID)
  {
    this();
    if (encCertID == null)
      {
        throw new IllegalArgumentException("Cannot create SMIMEEncryptionKeyPreference."
                                           + " Missing certificate identifier!");
      }
    this.encryptionCertID = encCertID;
  }


  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can be used
   * inside the static initializer's expression.
   */
  static Class classForName(String paramName)
  {
    try
      {
        return Class.forName(paramName);
      }
    catch (ClassNotFoundException classnotfoundexception)
      {
        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
  }


  /**
   * Decode the SMIMEEncryptionKeyPreference attribute.
   */
  public void decode(ASN1Object asn1) throws CodingException
  {
    if (asn1.isA(ASN.CON_SPEC))
      {
        CON_SPEC contextSpecificValue = (CON_SPEC) asn1;

        // Tags 0, 1 and 2 select IssuerAndSerialNumber, RecipientKeyIdentifier and SubjectKeyID;
        // any other tag, or a value that is not context specific, raises CodingException.
        switch (contextSpecificValue.getAsnType().getTag())
          {
            case 0:
              {
                // issuer and serial number
                contextSpecificValue.forceImplicitlyTagged(ASN.SEQUENCE);
                // An implicit tag hides the inner universal type, so it is restored before
                // parsing: SEQUENCE for tags 0 and 1, OCTET STRING for tag 2.
                encryptionCertID = new IssuerAndSerialNumber(
                                                             (ASN1Object) contextSpecificValue.getValue());
                break;
              }

            case 1:
              {
                // recipient key identifier
                contextSpecificValue.forceImplicitlyTagged(ASN.SEQUENCE);
                encryptionCertID = new RecipientKeyIdentifier(
                                                              (ASN1Object) contextSpecificValue.getValue());
                break;
              }

            case 2:
              {
                // subject key id
                contextSpecificValue.forceImplicitlyTagged(ASN.OCTET_STRING);
                encryptionCertID = new SubjectKeyID(
                                                    (ASN1Object) contextSpecificValue.getValue());
                break;
              }

            default:
              throw new CodingException("Invalid recipient id for SMIMEEncryptionKeyPreference attribute: "
                                        + contextSpecificValue.getAsnType().getTag());
          }
      }

    else
      {
        throw new CodingException("Invalid ASN.1 SMIMEEncryptionKeyPreference. Expected context specific.");
      }

  }


  public boolean equals(Object object)
  {
    boolean equal = false;
    if (this == object)
      {
        equal = true;
      }
    else if (object instanceof SMIMEEncryptionKeyPreference)
      {
        SMIMEEncryptionKeyPreference other = (SMIMEEncryptionKeyPreference) object;
        equal = this.encryptionCertID.equals(other.encryptionCertID);
      }

    return equal;
  }


  /**
   * Gets the type of this attribute.
   * 
   * @return the ObjectID of the type of this attribute.
   */
  public ObjectID getAttributeType()
  {
    return oid;
  }


  /**
   * Gets encryption certificate ID for this SMIMEEncryptionKeyPreference
   * attribute value.
   * 
   * @return the encryption certificate ID of this this SMIMEEncryptionKeyPreference
   *         attribute.
   */
  public CertificateIdentifier getEncryptionCertID()
  {
    return this.encryptionCertID;
  }


  /**
   * Equal identifiers give equal sums because oid is shared by every instance, so this stays
   * consistent with equals.
   */
  public int hashCode()
  {
    int hashCode = oid.hashCode();
    hashCode += encryptionCertID.hashCode();
    return hashCode;
  }


  /**
   * Encode this SMIMEEncryptionKeyPreference to an ASN.1 object.
   * 
   * @return ASN1Object the ASN.1 representation of this SMIMEEncryptionKeyPreference
   *         attribute.
   */
  public ASN1Object toASN1Object() throws CodingException
  {
    if (encryptionCertID == null)
      {
        throw new CodingException("Cannot encode SMIMEEncryptionKeyPreference with "
                                  + "missing encryption cert id!");
      }

    // map the key id type to the context specific tag
    int number = 0;
    // Key id types 1 and 2 swap places here, so a key id type of 1 is written under tag 2, which
    // decode reads back as a SubjectKeyID, while type 2 goes to tag 1 and a
    // RecipientKeyIdentifier.
    switch (encryptionCertID.getKeyIdType())
      {
        case 0:
          {
            number = 0;
            break;
          }
        case 1:
          {
            number = 2;
            break;
          }
        case 2:
          {
            number = 1;
            break;
          }
        default:
          throw new CodingException("Invalid recipient id for SMIMEEncryptionKeyPreference "
                                    + "attribute: "
                                    + encryptionCertID.getKeyIdType());
      }

    ASN1Object value = null;

    // The identifier's own encoding is wrapped under the chosen tag; decode undoes this by forcing
    // the matching inner type.
    value = new CON_SPEC(number, encryptionCertID.toASN1Object(), true);

    return value;
  }


  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    // StringBuffer.append writes "null" when no identifier is set, so this never throws for an
    // empty instance.
    buf.append(encryptionCertID);
    return buf.toString();
  }

}
