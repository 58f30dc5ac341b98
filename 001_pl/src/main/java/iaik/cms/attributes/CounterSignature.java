package iaik.cms.attributes;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidContentTypeException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Countersignature attribute value that wraps a SignerInfo. Most accessors delegate to it, so they
 * throw a NullPointerException when called on an instance built with the no-argument constructor
 * before decode has run.
 */
public class CounterSignature
  extends AttributeValue
{
  private static boolean debugEnabled = false;

  public static final ObjectID oid = ObjectID.countersignature;

  private SignerInfo signerInfo;

  private PrivateKey privateKey;

  private SecurityProvider securityProvider;

  private boolean signatureValueSet = false;


  public CounterSignature()
  {
  }


  public CounterSignature(ASN1Object asn1object) throws CodingException
  {
    this();
    decode(asn1object);
  }

  
  public CounterSignature(CertificateIdentifier signerCertificateIdentifier, AlgorithmID digestAlgorithm,
    AlgorithmID signatureAlgorithm, PrivateKey privateKey)
  {
    this();
    this.signerInfo = new SignerInfo(signerCertificateIdentifier, digestAlgorithm, signatureAlgorithm, null);
    this.privateKey = privateKey;
  }


  public CounterSignature(CertificateIdentifier signerCertificateIdentifier, AlgorithmID digestAlgorithm,
    PrivateKey privateKey)
  {
    this();
    this.signerInfo = new SignerInfo(signerCertificateIdentifier, digestAlgorithm, null);
    this.privateKey = privateKey;
  }


  /**
   * Add an additional signed attribute.
   * 
   * @param attribute
   *          The additional signed attribute.
   */
  public void addSignedAttribute(Attribute attribute)
  {
    // A countersignature must not carry a content type attribute. The same rule is enforced by
    // checkNoContentType for arrays and during verify.
    if (CMSContentType.oid.equals(attribute.getType())) {
      throw new IllegalArgumentException("ContentType attribute not allowed for CounterSignature!");
    }
    this.signerInfo.addSignedAttribute(attribute);
  }


  /**
   * Add additional signed attributes.
   * 
   * @param attributes
   *          The new attributes.
   */
  public void addSignedAttributes(Attribute[] attributes)
  {
    try {
      checkNoContentType(attributes);
    } catch (InvalidContentTypeException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }
    this.signerInfo.addSignedAttributes(attributes);
  }


  /**
   * Add an additional unsigned attribute.
   * 
   * @param attribute
   *          The additional unsigned attribute.
   */
  public void addUnsignedAttribute(Attribute attribute)
  {
    this.signerInfo.addUnSignedAttribute(attribute);
  }


  /**
   * Add additional unsigned attributes.
   * 
   * @param attributes
   *          The additional new attributes.
   */
  public void addUnsignedAttributes(Attribute[] attributes)
  {
    this.signerInfo.addUnsignedAttributes(attributes);
  }


  private byte[] calculateHash(byte[] content)
    throws NoSuchAlgorithmException
  {
    SecurityProvider localSecurityProvider = this.securityProvider;

    if (localSecurityProvider == null) {
      localSecurityProvider = SecurityProvider.getSecurityProvider();
    }

    return localSecurityProvider.getHash(this.signerInfo.getDigestAlgorithm(), content);
  }


  /**
   * A null array is accepted. Only the attribute type is compared, so the first content type
   * attribute found causes the rejection.
   */
  private void checkNoContentType(Attribute[] attributes)
    throws InvalidContentTypeException
  {
    if (attributes != null) {

      for (int i = 0; i < attributes.length; i++) {
        if (CMSContentType.oid.equals(attributes[i].getType())) {
          throw new InvalidContentTypeException("ContentType attribute not allowed for CounterSignature!",
              this.signerInfo.getSignerIdentifier());
        }
      }
    }
  }


  /**
   * A missing class is turned into an error, because it is used only during static registration,
   * where a checked exception cannot be thrown.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException t) {
      throw new NoClassDefFoundError(t.getMessage());
    }
  }


  /**
   * Perform a counter signature over the signature of the passed SignerInfo.
   * 
   * @param signerInfo
   *          The SignerInfo to counter sign.
   * @exception SignatureException
   *              If the signature cannot be calculated.
   */
  public void counterSign(SignerInfo signerInfo)
    throws SignatureException
  {
    counterSign(signerInfo.getSignatureValue());
  }


  /**
   * Perform a countersignature over the signature of the passed CounterSignature.
   * 
   * @param counterSignature
   *          The CounterSignature to countersign.
   * @exception SignatureException
   *              If the signature cannot be calculated.
   */
  public void counterSign(CounterSignature counterSignature)
    throws SignatureException
  {
    counterSign(counterSignature.getSignatureValue());
  }


  /**
   * Perform a countersignature over the passed signature.
   * 
   * @param signature
   *          The signature to countersign.
   * @exception SignatureException
   *              If the signature cannot be calculated.
   */
  public void counterSign(byte[] signature)
    throws SignatureException
  {
    SecurityProvider localSecurityProvider = this.securityProvider;

    if (localSecurityProvider == null) {
      localSecurityProvider = SecurityProvider.getSecurityProvider();
    }

    try {

      // Countersigning happens only once. If a signature value is already present, from an earlier
      // call, from setSignatureValue or from decoding, the passed signature is ignored and nothing
      // is recomputed.
      if (this.signerInfo.getSignatureValue() == null) {

        AlgorithmID digestAlgorithm = this.signerInfo.getDigestAlgorithm();
        AlgorithmID signatureAlgorithm = this.signerInfo.getSignatureAlgorithm();

        // The hash covers only the signature value of the countersigned signer, not its content. A
        // message digest attribute is then added, but only when other signed attributes already
        // exist.
        byte[] hash = calculateHash(signature);
        addMessageDigest(hash);
        Attribute[] signedAttributes = this.signerInfo.getSignedAttributes();

        // The set of signed attributes is encoded with sorting enabled, so the bytes signed here
        // follow DER set ordering. verify must encode the same set in the same way.
        if (signedAttributes != null && signedAttributes.length != 0) {
          byte[] signedAttributesBytes = DerCoder.encode(ASN.createSetOf(signedAttributes, true));
          setSignatureValue(localSecurityProvider.calculateSignatureFromSignedAttributes(signatureAlgorithm,
              digestAlgorithm, this.privateKey, signedAttributesBytes));
        } else {
          // The signature is stored directly on the SignerInfo and not through setSignatureValue,
          // so signatureValueSet stays false on this path.
          this.signerInfo.setSignatureValue(localSecurityProvider.calculateSignatureFromHash(signatureAlgorithm,
              digestAlgorithm, this.privateKey, hash));
        }
      }
    } catch (Exception ex) {
      throw new SignatureException("Unable to calculate signature: " + ex.toString());
    }
  }


  public void decode(ASN1Object asn1object)
    throws CodingException
  {
    this.signerInfo = new SignerInfo(asn1object);
  }


  public ObjectID getAttributeType()
  {
    return oid;
  }


  public AlgorithmID getDigestAlgorithm()
  {
    return this.signerInfo.getDigestAlgorithm();
  }


  public SecurityProvider getSecurityProvider()
  {
    return this.securityProvider;
  }


  public AlgorithmID getSignatureAlgorithm()
  {
    return this.signerInfo.getSignatureAlgorithm();
  }


  public byte[] getSignatureValue()
  {
    return this.signerInfo.getSignatureValue();
  }


  public Attribute getSignedAttribute(ObjectID attributeOIO)
  {
    return this.signerInfo.getSignedAttribute(attributeOIO);
  }


  public AttributeValue getSignedAttributeValue(ObjectID attributeOIO)
    throws CMSException
  {
    return this.signerInfo.getSignedAttributeValue(attributeOIO);
  }


  public Attribute[] getSignedAttributes()
  {
    return this.signerInfo.getSignedAttributes();
  }


  public Attribute[] getSignedAttributes(ObjectID attributeOIO)
  {
    return this.signerInfo.getSignedAttributes(attributeOIO);
  }


  public byte[] getSignedDigest()
    throws CMSException
  {
    return this.signerInfo.getSignedDigest();
  }


  public CertificateIdentifier getSignerIdentifier()
  {
    return this.signerInfo.getSignerIdentifier();
  }


  public SigningCertificate getSigningCertificateAttribute()
    throws CMSException
  {
    return this.signerInfo.getSigningCertificateAttribute();
  }
  
  public SigningCertificateV2 getSigningCertificateV2Attribute() 
		  throws CMSException {
	    return this.signerInfo.getSigningCertificateV2Attribute();
  }

  public Attribute getUnsignedAttribute(ObjectID attributeOIO)
  {
    return this.signerInfo.getUnsignedAttribute(attributeOIO);
  }


  public AttributeValue getUnsignedAttributeValue(ObjectID attributeOIO)
    throws CMSException
  {
    return this.signerInfo.getUnsignedAttributeValue(attributeOIO);
  }


  public Attribute[] getUnsignedAttributes()
  {
    return this.signerInfo.getUnsignedAttributes();
  }


  public Attribute[] getUnsignedAttributes(ObjectID attributeOIO)
  {
    return this.signerInfo.getUnsignedAttributes(attributeOIO);
  }


  public int getVersion()
  {
    return this.signerInfo.getVersion();
  }


  public boolean isSignerCertificate(X509Certificate cert)
    throws CMSException
  {
    return this.signerInfo.isSignerCertificate(cert);
  }


  /**
   * Remove the signed attribute with the given OID.
   * 
   * @param attributeOIO
   *          The OID of the attribute to remove.
   */
  public void removeSignedAttribute(ObjectID attributeOIO)
  {
    this.signerInfo.removeSignedAttribute(attributeOIO);
  }


  /**
   * Remove the unsigned attribute with the given OID.
   * 
   * @param attributeOIO
   *          The OID of the attribute to remove.
   */
  public void removeUnsignedAttribute(ObjectID attributeOIO)
  {
    this.signerInfo.removeUnSignedAttribute(attributeOIO);
  }


  /**
   * The message digest attribute is appended only when signed attributes already exist and none of
   * them is a message digest. An existing message digest attribute is left unchanged even if its
   * value differs from this hash.
   */
  private void addMessageDigest(byte[] hash)
    throws CMSException
  {
    Attribute[] signedAttributes = this.signerInfo.getSignedAttributes();

    if (signedAttributes != null && signedAttributes.length > 0) {
      int length = signedAttributes.length;
      boolean found = false;

      for (int i = 0; i < length; i++) {
        if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
          found = true;
          break;
        }
      }

      if (!found) {

        try {
          Attribute[] resizedSignedAttributes = (Attribute[]) Util.resizeArray(signedAttributes,
              length + 1);
          resizedSignedAttributes[length] = new Attribute(new CMSMessageDigest(hash));
          signedAttributes = resizedSignedAttributes;
        } catch (Exception ex) {
          throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
        }
        this.signerInfo.setSignedAttributes(signedAttributes);
      }
    }
  }


  /**
   * Set the SecurityProvider to be used.
   * 
   * @param securityProvider
   *          The SecurityProvider to use.
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    // The provider is passed on to the SignerInfo only if that SignerInfo has none of its own. An
    // earlier provider on the SignerInfo is kept.
    this.securityProvider = securityProvider;

    if ((this.signerInfo != null) && (this.signerInfo.getSecurityProvider() == null)) {
      this.signerInfo.setSecurityProvider(this.securityProvider);
    }
  }


  public void setSignatureValue(byte[] signatureValue)
  {
    this.signerInfo.setSignatureValue(signatureValue);
    // Marks the value as externally supplied. verify then encodes the signed attributes with
    // sorting.
    this.signatureValueSet = true;
  }


  public void setSignedAttributes(Attribute[] attributes)
  {

    try {
      checkNoContentType(attributes);
    } catch (InvalidContentTypeException ex) {
      throw new IllegalArgumentException(ex.getMessage());
    }

    this.signerInfo.setSignedAttributes(attributes);
  }


  public void setUnsignedAttributes(Attribute[] attributes)
  {
    this.signerInfo.setUnsignedAttributes(attributes);
  }


  /**
   * Get this context specific CounterSignature newly encoded.
   * 
   * @return ASN1Object the new encoded.
   * @exception CodingException
   *              If an error occurs during encoding.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    return this.signerInfo.toASN1Object();
  }


  /**
   * Returns a string description of this CounterSignature. The level of verbosity of the description depends on the parameter verbose.
   * 
   * @param verbose
   *          Flag to set the level of verbosity of the output.
   * @return String The state of the structure in form of a string.
   */
  public String toString(boolean verbose)
  {
    return this.signerInfo.toString(verbose);
  }


  /**
   * Returns a string description of this CounterSignature.
   * 
   * @return String The state of the DataStructure in form of a string.
   */
  public String toString()
  {
    return this.signerInfo.toString(false);
  }


  /**
   * Verifies the counter signature.
   * 
   * @param verificationKey
   *          The key for verifying the signature.
   * @param signerInfo
   *          The SignerInfo of the already counter signed signature.
   * @return boolean <code>true</code> if the signature of signerInfo is successfully verified by this signature.
   * @throws SignatureException
   *           If the signature cannot be verified.
   */
  public boolean verify(PublicKey verificationKey, SignerInfo signerInfo)
    throws SignatureException
  {
    return verify(verificationKey, signerInfo.getSignatureValue());
  }


  /**
   * Verifies the counter signature.
   * 
   * @param verificationKey
   *          The key for verifying the signature.
   * @param signature
   *          The already counter signed signature.
   * @return boolean <code>true</code> if the signature of signerInfo is successfully verified by this signature.
   * @throws SignatureException
   *           If the signature cannot be verified.
   */
  public boolean verify(PublicKey verificationKey, CounterSignature signature)
    throws SignatureException
  {
    return verify(verificationKey, signature.getSignatureValue());
  }


  /**
   * Verifies the counter signature.
   * 
   * @param verificationKey
   *          The key for verifying the signature.
   * @param signature
   *          The already counter signed signature.
   * @return boolean <code>true</code> if the signature of signerInfo is successfully verified by this signature.
   * @throws SignatureException
   *           If the signature cannot be verified.
   */
  public boolean verify(PublicKey verificationKey, byte[] signature)
    throws SignatureException
  {
    SecurityProvider localSecurityProvider = this.securityProvider;

    if (localSecurityProvider == null) {
      localSecurityProvider = SecurityProvider.getSecurityProvider();
    }

    try {
      AlgorithmID digestAlgorithm = this.signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = this.signerInfo.getSignatureAlgorithm();

      byte[] hash = calculateHash(signature);

      Attribute[] signedAttributes = this.signerInfo.getSignedAttributes();

      // When signed attributes are present, the hash of the countersigned signature must equal the
      // message digest attribute before the signature itself is checked.
      if (signedAttributes != null && signedAttributes.length > 0) {

        if (!CryptoUtils.equalsBlock(hash, this.signerInfo.getSignedDigest()))
          throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");

        // The sorting flag comes from signatureValueSet, so the attribute set is sorted only if
        // setSignatureValue was called on this instance.
        boolean valid = localSecurityProvider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm,
            verificationKey, DerCoder.encode(ASN.createSetOf(signedAttributes, this.signatureValueSet)),
            this.signerInfo.getSignatureValue());

        // A content type among the signed attributes causes a failure even if the signature itself
        // is valid. The check runs after verification, so it reports as an error, not as false.
        checkNoContentType(signedAttributes);
        return valid;
      } 
      return localSecurityProvider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, verificationKey, hash,
          this.signerInfo.getSignatureValue());

    } catch (CMSSignatureException sigEx) {
      throw sigEx;
    } catch (Exception ex) {
      throw new CMSSignatureException(ex.toString(), this.signerInfo.getSignerIdentifier());
    }
  }


  static {
    // Debug output can only ever be on if both the CMS-wide debug mode and the local flag are set.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
    Attribute.register(ObjectID.countersignature, CounterSignature.counterSignatureClass != null ? CounterSignature.counterSignatureClass
        : (CounterSignature.counterSignatureClass = classForName("iaik.cms.attributes.CounterSignature")));
  }

  static Class counterSignatureClass;

}
