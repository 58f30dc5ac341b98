package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.PublicKeyInfo;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.security.InvalidKeyException;

import pl.pelritec.x509.SubjectPublicKeyInfo;

/**
 * CertTemplate as described in RFC 2511 (CRMF specification)<p>.
 * <code>
 * CertTemplate ::= SEQUENCE {<br>
 *     version          [0] Version               OPTIONAL,<br>
 *     serialNumber     [1] INTEGER               OPTIONAL,<br>
 *     signingAlg       [2] AlgorithmIdentifier   OPTIONAL,<br>
 *     issuer           [3] Name                  OPTIONAL,<br>
 *     validity         [4] OptionalValidity      OPTIONAL,<br>
 *     subject          [5] Name                  OPTIONAL,<br>
 *     publicKey        [6] SubjectPublicKeyInfo  OPTIONAL,<br>
 *     issuerUID        [7] UniqueIdentifier      OPTIONAL,<br>
 *     subjectUID       [8] UniqueIdentifier      OPTIONAL,<br>
 *     extensions       [9] Extensions            OPTIONAL<br>
 * }<br>
 * </code><p>
 *
 * @see pl.pelritec.crmf.CertRequest
 */

public class CertTemplate implements ASN1Type
{
  private INTEGER            version;
  private INTEGER            serialNumber;
  private AlgorithmID        signingAlg;
  private Name               issuer;
  private OptionalValidity   validity;
  private Name               subject;
  private PublicKeyInfo      publicKeyInfo;
  private SubjectPublicKeyInfo subjectPublicKeyInfo;
  private BIT_STRING         issuerUID;
  private BIT_STRING         subjectUID;
  private X509Extensions     extensions;

  public CertTemplate()
  {
  }

  /**
   * Constructs the object from binary or abstract syntax.
   */
  public CertTemplate(ASN1Object certTemplate) throws CodingException
  {
    decode(certTemplate);
  }

  /**
   * Sets the version.
   */
  public void setVersion(INTEGER version)
  {
    this.version = version;
  }

  /**
   * Returns the certificate version.
   *
   * @see #setVersion
   */
  public INTEGER getVersion()
  {
    return version;
  }

  /**
   * Sets the certificates serial number.
   */
  public void setSerialNumber(INTEGER serialNumber)
  {
    this.serialNumber = serialNumber;
  }

  /**
   * Returns the certificates serial number.
   *
   * @see #setSerialNumber
   */
  public INTEGER getSerialNumber()
  {
    return serialNumber;
  }

  /**
   * Sets the signing algorithm.
   */
  public void setSigningAlg(AlgorithmID signingAlg)
  {
    this.signingAlg = signingAlg;
  }

  /**
   * Return the signing algorithm.
   *
   * @see #setSigningAlg
   */
  public AlgorithmID getSigningAlg()
  {
    return signingAlg;
  }

  /**
   * Sets the issuer name.
   */
  public void setIssuer(Name issuer)
  {
    this.issuer = issuer;
  }

  /**
   * Returns the issuer name.
   *
   * @see #setIssuer
   */
  public Name getIssuer()
  {
    return issuer;
  }

  /**
   * Sets the certificate validity time frame.
   */
  public void setValidity(OptionalValidity validity)
  {
    this.validity = validity;
  }

  /**
   * Returns the certiticate validity time frame.
   *
   * @see #setValidity
   */
  public OptionalValidity getValidity()
  {
    return validity;
  }

  /**
   * Sets the certificates subject name.
   */
  public void setSubject(Name subject)
  {
    this.subject = subject;
  }

  /**
   * Returns the subject name.
   *
   * @see #setSubject
   */
  public Name getSubject()
  {
    return subject;
  }

  /**
   * Sets the certiticate public key, either as SubjectPublicKeyInfo or
   * as PublicKeyInfo
   * @param publicKey public key, either as SubjectPublicKeyInfo or as PublicKeyInfo
   */
  public void setPublicKey(Object publicKey)
  {
    // Any other type, including null, is ignored and leaves the previous key in place. Setting one
    // form clears the other, so at most one is held.
    if (publicKey instanceof iaik.x509.PublicKeyInfo)
    {
      this.publicKeyInfo = (PublicKeyInfo)publicKey;
      this.subjectPublicKeyInfo = null;
    }

    else if (publicKey instanceof SubjectPublicKeyInfo)
    {
      this.publicKeyInfo = null;
      this.subjectPublicKeyInfo = (SubjectPublicKeyInfo)publicKey;
    }
  }

  /**
   * Returns the public key, either as SubjectPublicKeyInfo or as PublicKeyInfo
   *
   * @see #setPublicKey
   */
  public Object getPublicKey()
  {
    // publicKeyInfo wins if both are set, matching the order used in toASN1Object.
    if (publicKeyInfo != null)
      return publicKeyInfo;
    else if (subjectPublicKeyInfo != null)
      return subjectPublicKeyInfo;
    else
      return null;
  }

  /**
   * Sets the optional issuer UID.
   */
  public void setIssuerUID(BIT_STRING issuerUID)
  {
    this.issuerUID = issuerUID;
  }

  /**
   * Returns the optional issuer UID.
   *
   * @see #setIssuerUID
   */
  public BIT_STRING getIssuerUID()
  {
    return issuerUID;
  }

  /**
   * Sets the optional subject UID.
   */
  public void setSubjectUID(BIT_STRING subjectUID)
  {
    this.subjectUID = subjectUID;
  }

  /**
   * Returns the optional subject UID.
   *
   * @see #setSubjectUID
   */
  public BIT_STRING getSubjectUID()
  {
    return subjectUID;
  }

  /**
   * Sets the X509 extensions for the to be generated certificate.
   */
  public void setExtensions(X509Extensions extensions)
  {
    this.extensions = extensions;
  }

  /**
   * Returns the extensions for the to be generated certificate.
   *
   * @see #setExtensions
   */
  public X509Extensions getExtensions()
  {
    return extensions;
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE sequence = new SEQUENCE();

    // The tags follow the ASN.1 numbering. Every field is written with explicit tagging except
    // issuer and subject, which are CHOICE types (Name) and use implicit tagging.
    if (version != null)
      sequence.addComponent(new CON_SPEC(0, version, true));
    if (serialNumber != null)
      sequence.addComponent(new CON_SPEC(1, serialNumber, true));
    if (signingAlg != null)
      sequence.addComponent(new CON_SPEC(2, signingAlg.toASN1Object(), true));
    if (issuer != null)
      sequence.addComponent(new CON_SPEC(3, issuer.toASN1Object(), false));
    if (validity != null)
      sequence.addComponent(new CON_SPEC(4, validity.toASN1Object(), true));
    if (subject != null)
      sequence.addComponent(new CON_SPEC(5, subject.toASN1Object(), false));

    // Only one key form is encoded under tag [6]; publicKeyInfo takes precedence.
    ASN1Object publicKey = null;
    if (publicKeyInfo != null)
     publicKey = publicKeyInfo.toASN1Object();
    else if (subjectPublicKeyInfo != null)
      publicKey = subjectPublicKeyInfo.toASN1Object();

    if (publicKey != null)
      sequence.addComponent(new CON_SPEC(6, publicKey, true));

    if (issuerUID != null)
      sequence.addComponent(new CON_SPEC(7, issuerUID, true));
    if (subjectUID != null)
      sequence.addComponent(new CON_SPEC(8, subjectUID, true));
    if (extensions != null)
    {
      try
      {
        // X509ExtensionException is turned into CodingException so callers deal with one exception
        // type.
        sequence.addComponent(new CON_SPEC(9, extensions.toASN1Object(), true));
      }
      catch (X509ExtensionException ex)
      {
        throw new CodingException(ex.toString());
      }
    }

    return sequence;
  }

  public void decode(ASN1Object certTemplate) throws CodingException
  {
    // Decode walks the fields in tag order and advances i only when the expected tag matches, so a
    // missing optional field does not shift the rest. Out-of-order tags are not read.
    int i = 0, size = certTemplate.countComponents();
    CON_SPEC cs;

    // version [0]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 0)
      {
        // The implicit tag is forced to the field's base type so that getValue returns the right
        // universal type before the cast.
        cs.forceImplicitlyTagged(ASN.INTEGER);
        version = (INTEGER)cs.getValue();
        i++;
      }
    }

    // serialNumber [1]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 1)
      {
        cs.forceImplicitlyTagged(ASN.INTEGER);
        serialNumber = (INTEGER)cs.getValue();
        i++;
      }
    }

    // signingAlg [2]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 2)
      {
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        signingAlg = new AlgorithmID((ASN1Object)cs.getValue());
        i++;
      }
    }

    // issuer [3]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      // Issuer and subject use no forceImplicitlyTagged, to match the implicit CHOICE handling in
      // toASN1Object.
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 3)
      {
        issuer = new Name((ASN1Object)cs.getValue());
        i++;
      }
    }

    // validity [4]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 4)
      {
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        validity = new OptionalValidity((ASN1Object)cs.getValue());
        i++;
      }
    }

    // subject [5]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 5)
      {
        subject = new Name((ASN1Object)cs.getValue());
        i++;
      }
    }

    // publicKey [6]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 6)
      {
        // The key is first tried as an IAIK-supported type; if that throws InvalidKeyException, it
        // is kept as a generic SubjectPublicKeyInfo, so exactly one field is set.
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        // try to parse as one of the supported IAIK public key types
        try
        {
          publicKeyInfo = (PublicKeyInfo)PublicKeyInfo.getPublicKey((ASN1Object)cs.getValue());
        }
        // if the public key is none of supported IAIK types, create
        // a SubjectPublicKeyInfo object
        catch (InvalidKeyException ex)
        {
          subjectPublicKeyInfo = new SubjectPublicKeyInfo((ASN1Object)cs.getValue());
        }
        i++;
      }
    }

    // issuerUID [7]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 7)
      {
        cs.forceImplicitlyTagged(ASN.BIT_STRING);
        issuerUID = (BIT_STRING)cs.getValue();
        i++;
      }
    }

    // subjectUID [8]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      if (cs.getAsnType().getTag() == 8)
      {
        cs.forceImplicitlyTagged(ASN.BIT_STRING);
        subjectUID = (BIT_STRING)cs.getValue();
        i++;
      }
    }

    // extensions [9]
    if (i < size && certTemplate.getComponentAt(i) instanceof CON_SPEC)
    {
      cs = (CON_SPEC)certTemplate.getComponentAt(i);
      // This is the last field, so i is not advanced, and any components after it are ignored.
      if (cs.getAsnType().getTag() == 9)
      {
        cs.forceImplicitlyTagged(ASN.SEQUENCE);
        try
        {
          extensions = new X509Extensions((ASN1Object)cs.getValue());
        }
        catch (X509ExtensionException ex)
        {
          throw new CodingException(ex.toString());
        }
      }
    }
  }

  /**
   * @return Returns the DER encoded bytes of this CertTemplate
   * @throws CodingException if encoding failed
   */
  public byte[] getEncoded() throws CodingException
  {
    return DerCoder.encode(this.toASN1Object());
  }



  /**
   * Constructs the CertTemplate object from the byte array that contains
   * a DER encoded CertTemplate object.
   * @param bytes Der encoded bytes.
   * @throws CodingException if parsing failed.
   */
  public CertTemplate(byte[] bytes) throws CodingException
  {
    this();

    // A null array is rejected explicitly with a message and is never passed to the parser.
    if (bytes == null)
      throw new NullPointerException("Cannot parse CertTemplate "+
                                                       "from a null byte[]!");
    ASN1 parser = new ASN1(bytes);
    this.decode(parser.toASN1Object());
  }

  public String toString()
  {
    StringBuffer sbVersion = new StringBuffer();
    sbVersion.append("\nversion: ");
    if (version != null)
      sbVersion.append(version.getValue().toString());

    StringBuffer sbSerialNumber = new StringBuffer();
    sbSerialNumber.append("\nserialNumber: ");
    if (serialNumber != null)
      sbSerialNumber.append(serialNumber.getValue().toString());

    StringBuffer sbSigningAlg = new StringBuffer();
    sbSigningAlg.append("\nsigningAlg: ");
    if (signingAlg != null)
      sbSigningAlg.append(signingAlg.toString());

    StringBuffer sbIssuer = new StringBuffer();
    sbIssuer.append("\nissuer: ");
    if (issuer != null)
      sbIssuer.append(issuer.toString());

    StringBuffer sbValidity = new StringBuffer();
    sbValidity.append("\nvalidity: ");
    if (validity != null)
      sbValidity.append(validity.toString());

    StringBuffer sbSubject = new StringBuffer();
    sbSubject.append("\nsubject: ");
    if (subject != null)
      sbSubject.append(subject.toString());

    StringBuffer sbPublicKey = new StringBuffer();
    sbPublicKey.append("\npublicKey: ");
    // setPublicKey ensures at most one of the two is non-null, so only one key is printed.
    if (publicKeyInfo != null)
      sbPublicKey.append(publicKeyInfo.toString());
    if (subjectPublicKeyInfo != null)
      sbPublicKey.append(subjectPublicKeyInfo.toString());

    StringBuffer sbIssuerUID = new StringBuffer();
    sbIssuerUID.append("\nissuerUID: ");
    if (issuerUID != null)
      sbIssuerUID.append(issuerUID.getBinaryString());

    StringBuffer sbSubjectUID = new StringBuffer();
    sbSubjectUID.append("\nsubjectUID: ");
    if (subjectUID != null)
      sbSubjectUID.append(subjectUID.getBinaryString());

    StringBuffer sbExtensions = new StringBuffer();
    sbExtensions.append("\nextensions: ");
    if (extensions != null)
      sbExtensions.append(extensions.toString());

    String string = sbVersion.toString()
                + sbSerialNumber.toString()
                + sbSigningAlg.toString()
                + sbIssuer.toString()
                + sbValidity.toString()
                + sbSubject.toString()
                + sbPublicKey.toString()
                + sbIssuerUID.toString()
                + sbSubjectUID.toString()
                + sbExtensions.toString();
    return string;
  }

}
