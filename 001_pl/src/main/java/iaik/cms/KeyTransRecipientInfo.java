package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/** 
 * This class represents the ASN.1 type KeyTransRecipientInfo. 
 */
public class KeyTransRecipientInfo extends RecipientInfo { 
  
  /**
   * The recipient identifier used to identify the recipient of this KeyTransRecipientInfo.
   */
  private KeyIdentifier recipientIdentifier;

  /**
   * The (content-encryption) key encrypted for the recipient.
   */
  private byte[] encryptedKey;
  
  /**
   * The public key of the recipient.
   */
  private PublicKey recipientPublicKey;
 

  /**
   * Creates a new KeyTransRecipientInfo
   */
  public KeyTransRecipientInfo () {
    super();
    // Version 0 applies to IssuerAndSerialNumber. The constructors raise it to 2 when the
    // identifier is a SubjectKeyID.
    version_ = 0;
  }


  /**
   * Creates an instance of this class from the given ASN1Object.
   *
   * @param   asn1 the ASN1Object representing the KeyTransRecipientInfo.
   * @exception CodingException if the given ASN1Object is not
   *              a valid KeyTransRecipientInfo
   */
  public KeyTransRecipientInfo (ASN1Object asn1) throws CodingException {
    this();
    this.decode(asn1);
  }


  /**
   * Creates an instance of this class.
   *
   * @param   recipientIdentifier the <code>CertificateIdentifier</code> identifying the recipient.
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting 
   *          the content-encryption key.
   * @param recipientPublicKey the public key of the recipient to be used for encrypting 
   *                          the content-encryption key.
   */
  public KeyTransRecipientInfo (CertificateIdentifier recipientIdentifier, 
                                AlgorithmID keyEncryptionAlgorithm_,                                
                                PublicKey recipientPublicKey)
  { 
    this();

    this.recipientIdentifier = recipientIdentifier; 
    // Only type 0 or 1 may identify a recipient here; any other type is rejected before a key is
    // stored.
    int identifierType = this.recipientIdentifier.getKeyIdType();
    // 1: SubjectKeyID, 0: IssuerAndSerialNumber
    if (identifierType == CertificateIdentifier.SUBJECT_KEY_ID) {
      version_ = 2;
    } else if (identifierType != CertificateIdentifier.ISSUER_AND_SERIALNUMBER) {
      throw new IllegalArgumentException("Invalid recipientIdentifier! Expected SubjectKeyIdentifier or IssuerAndSerialNumber!");
    }
    // The algorithm ID is kept by reference and not cloned, unlike in KeyAgreeRecipientInfo.
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    this.recipientPublicKey = recipientPublicKey;

  }


  /**
   * Creates an instance of this class.
   *
   * @param   recipientIdentifier the <code>CertificateIdentifier</code> identifying the recipient.
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting 
   *          the content-encryption key.
   * @param encryptedKey the content-encryption key, already encrypted for this recipient.
   */
  public KeyTransRecipientInfo (CertificateIdentifier recipientIdentifier, 
                                AlgorithmID keyEncryptionAlgorithm_,                                
                                byte[] encryptedKey)
  { 
    this();
    this.recipientIdentifier = recipientIdentifier; 
    // This constructor does not check the identifier type. Any type other than 1 keeps version 0.
    if (recipientIdentifier.getKeyIdType() == CertificateIdentifier.SUBJECT_KEY_ID) {
      version_ = 2;
    }
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
    this.encryptedKey = encryptedKey;
  }

  
  /**
   * Creates an instance of this class. Retrieves the public key from the given certificate.
   *
   * @param   recCert receivers X.509 certificate
   * @param   keyIdType the KeyIdentifier type of the recipient identifier.
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting 
   *          the content-encryption key.
   * @exception X509ExtensionException if an X.509 extension error occurs.
   */
  public KeyTransRecipientInfo (X509Certificate recCert, int keyIdType, AlgorithmID keyEncryptionAlgorithm_)
    throws X509ExtensionException
   { 
     // this() sets version_ to 0; it is raised to 2 below for a SubjectKeyID.
     this();
     this.setRecipientData(recCert, keyIdType, keyEncryptionAlgorithm_);
     if (keyIdType == CertificateIdentifier.SUBJECT_KEY_ID) {
       version_ = 2;
     }
   }

   
  /**
   * Creates an instance of this class. Retrieves the public key from the given certificate.
   *
   * @param   recCert receivers X.509 certificate
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting 
   *          the content-encryption key.
   */
  public KeyTransRecipientInfo (X509Certificate recCert, AlgorithmID keyEncryptionAlgorithm_){ 
    this();
     // The X509ExtensionException is swallowed. Type 0 uses only issuer and serial number, but if
     // it does occur the object is left without an identifier and toASN1Object will throw.
     try {
       // 0: IssuerAndSerialNumber
       this.setRecipientData(recCert, 0, keyEncryptionAlgorithm_);
     } catch (X509ExtensionException xee){}
   }


  /**
   * Decodes the given ASN1Object and creates a KeyTransRecipientInfo from the information in it. 
   * The KeyTransRecipientInfo ASN.1 type is specified as follows:
   *
   * <pre>
   *
   * KeyTransRecipientInfo ::= SEQUENCE {
   *   version CMSVersion,
   *   rid RecipientIdentifier,
   *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   *   encryptedKey EncryptedKey }
   *
   * 
   * RecipientIdentifier ::= CHOICE {
   *   issuerAndSerialNumber IssuerAndSerialNumber,
   *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
   *
   * EncryptedKey ::= OCTET STRING
   *
   * IssuerAndSerialNumber ::= SEQUENCE 
   *   issuer                Name,
   *   serialNumber          CertificateSerialNumber  
   *
   * SubjectKeyIdentifier ::= OCTET STRING
   *
   * </pre>
   *
   * @param asn1 the ASN1Object representing a KeyTransRecipientInfo.
   * @exception CodingException if decoding fails.
   */
  public void decode (ASN1Object asn1) throws CodingException {
    
    int index = 0;
    
    // Fields are read strictly in the order version, rid, algorithm, encryptedKey; there are no
    // optional fields to skip.
    version_ = ((BigInteger) (asn1.getComponentAt(index++)).getValue()).intValue();
    
    ASN1Object rid = asn1.getComponentAt(index++);
    recipientIdentifier = new RecipientIdentifier(rid).getCertificateIdentifier();
    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(index++));
    // The decoded version is kept as it is and is not checked against the identifier type.
    encryptedKey = (byte[])asn1.getComponentAt(index++).getValue();

  }

  
  /**
   * Decrypts the content-encryption key (without constructing a key object) included in this KeyTransRecipientInfo.
   *
   * @param recipientKey the recipients private key.
   * @param identifier the identifier of the recipient.
   * Can be <code>null</code> since there is just one recipient defined in this KeyTransRecipientInfo; but must be equal to
   * the identifier of this KeyTransRecipientInfo.
   *                    
   * @param contentEncryptionAlgorithmID the name of the algorithm used to encrypt the encrypted content.
   *                                     
   * @return the decrypted content encryption key in plain.
   * @exception CMSException if unable to decrypt the encrypted content-encryption key.
   */  
  public SecretKey decryptKey (Key recipientKey, KeyIdentifier identifier, String contentEncryptionAlgorithmID)
     throws CMSException, InvalidKeyException
  {
    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // A non-matching identifier is refused before any decryption is attempted; a null identifier
    // skips this check.
    if (identifier!=null && !isRecipientInfoFor(identifier)) {
      throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
    }
    if (recipientKey!=null && !(recipientKey instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    } 
    try {
      // Any provider failure becomes CMSException with only the cause's message.
      return securityProvider.decryptKey(this.encryptedKey, this.keyEncryptionAlgorithm_,
                                         (PrivateKey)recipientKey, contentEncryptionAlgorithmID);
    } catch (Exception e) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: "+e.getMessage());
    }
  }




  /**
   * Sets the content-encryption key hold in the given JCA key object into this KeyTransRecipientInfo using the
   * keyEncryptionAlgorithm_ set in this KeyTransRecipientInfo.
   *
   * @param   key the JCA key object
   * containing the content-encryption key to set.
   * @exception CMSException if encrypting the content-encryption key failed.
   */
  public void encryptKey (SecretKey key) throws CMSException {

    SecurityProvider securityProvider = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    
    // This check order reports a missing algorithm first, then a missing public key. The public
    // key is present only when the info was built from a public key or a certificate.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm not set!");
    } else if (recipientPublicKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Public key of the recipient not set!");
    } else if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    try {
      // Replaces any encrypted key already stored, including one passed into the constructor.
      this.encryptedKey = securityProvider.encryptKey(key, this.keyEncryptionAlgorithm_, this.recipientPublicKey);
    } catch(Exception e) {
      throw new CMSException("Unable to encrypt the symmetric key: "+e.getMessage());
    }
    
  }


  /**
   * Returns the encrypted content-encryption key.
   *
   * @return  the encrypted key-content-key.
   */
  public byte[] getEncryptedKey () {
    return this.encryptedKey;
  }


  /**
   * Returns the encrypted content-encryption key.
   *
   * @param identifier the identifier of the recipient determining the encrypted key.
   * Can be <code>null</code> since there is just one recipient defined in this KeyTransRecipientInfo; but must be equal to
   * the identifier of this KeyTransRecipientInfo.
   * @return  the encrypted key-content-key.
   * @exception CMSException if the given recipient identifier does not match the recipient identifier of this recipient info.
   */
  public byte[] getEncryptedKey (KeyIdentifier identifier) throws CMSException {
    if (identifier!=null && !isRecipientInfoFor(identifier)) {
      throw new CMSException("KeyTransRecipientInfo does not belong to given recipient.");
    }
    return this.encryptedKey;
  }
  


 /**
  * Creates a new <code>CertificateIdentifier</code> instance from an X509Certificate and an identifier type.
  * Allowed types are IssuerAndSerialNumber (0) and SubjectKeyID (1).
  * 
  * @param cert the certificate of the recipient.
  * @param keyIdType the identifier type.
  */
  private static CertificateIdentifier createRecipientIdentifier(X509Certificate cert, int keyIdType) throws X509ExtensionException {
    if (keyIdType==0) {
      return new IssuerAndSerialNumber(cert);
    } else if (keyIdType==1) {
      return new SubjectKeyID(cert);
    } else {
      throw new IllegalArgumentException("Cannot create KeyTransRecipientInfo: illegal recipient identifier type: "+keyIdType);
    }
  }



  /**
   * Returns the recipientIdentifiers identifying the recipient of this KeyTransRecipientInfo.
   *
   * @return  Returns an array containing all recipientIdentifiers of this 
   *          KeyTransRecipientInfo object.
   */
  public KeyIdentifier[] getRecipientIdentifiers () {
    // A one-element array, because a KeyTransRecipientInfo always has exactly one recipient.
    return new KeyIdentifier[]{this.recipientIdentifier};
  }

  

  /**
   * Sets the recipient data. I.e. interpretes the parameters and sets the corresponding fields of this RecipientInfo.
   *
   * @param recipientCert the recipients X.509 certificate
   * @param keyIdType the type of recipient identifier to be created.
   * @param keyEncryptionAlgorithm_ the key encryption algorithmID to be used by this recipient.
   * @exception X509ExtensionException if an X.509 extension error occurs.
   */
  private void setRecipientData (X509Certificate recipientCert,  int keyIdType, AlgorithmID keyEncryptionAlgorithm_)
    throws X509ExtensionException 
  {
    // The public key is stored before the identifier is built, so an invalid keyIdType still
    // leaves the key set.
    this.recipientPublicKey = recipientCert.getPublicKey();
    // Throws IllegalArgumentException for any type other than 0 or 1, and version_ is not changed
    // here.
    this.recipientIdentifier = createRecipientIdentifier(recipientCert, keyIdType);
    this.keyEncryptionAlgorithm_ = keyEncryptionAlgorithm_;
  }



  /**
   * Returns true, if this RecipientInfo is meant for the recipient with the given identifier.
   *
   * @param   recipientIdentifier the identifier of the recipient.
   * @return  Returns true if this RecipientInfo belongs to the recipient with the given identifier.
   */
  public boolean isRecipientInfoFor (KeyIdentifier recipientIdentifier){
    // Uses this.recipientIdentifier.equals, so a missing identifier throws NullPointerException.
    return this.recipientIdentifier.equals(recipientIdentifier);
  }
  

  /**
   * Returns the receivers CertificateIdentifier if it matches this RecipientInfo, null otherwise
   *
   * @param   recipientCertificate_ recipients certificate.
   * @return  the receivers identifier (if any) or null otherwise
   */
  public CertificateIdentifier isRecipientInfoFor (X509Certificate recipientCertificate_)
  {
    
    CertificateIdentifier recipientIdentifier = null;


    try {
      // An identifier of the stored type is built from the certificate so that equals compares
      // like with like.
      recipientIdentifier = createRecipientIdentifier(recipientCertificate_, this.recipientIdentifier.getKeyIdType());
      if (isRecipientInfoFor(recipientIdentifier)) {
        return recipientIdentifier;
      }
    } catch (X509ExtensionException xee) {}
    
    return null;
  }
  



  /**
   * Returns the ASN1Object representing a KeyTransRecipientInfo. 
   * The KeyTransRecipientInfo-ASN.1 type is specified as follows:   
   *
   * <pre>
   * KeyTransRecipientInfo ::= SEQUENCE {
   *   version CMSVersion,
   *   rid RecipientIdentifier,
   *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   *   encryptedKey EncryptedKey }
   *
   * 
   * RecipientIdentifier ::= CHOICE {
   *   issuerAndSerialNumber IssuerAndSerialNumber,
   *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
   *
   * EncryptedKey ::= OCTET STRING
   *
   * IssuerAndSerialNumber ::= SEQUENCE 
   *   issuer                Name,
   *   serialNumber          CertificateSerialNumber  
   *
   * SubjectKeyIdentifier ::= OCTET STRING
   *
   * </pre>
   *
   *
   * @return  the ASN1Object representing this KeyTransRecipientInfo.
   * @exception NullPointerException if the content of this RecipientInfo is not complete.
   */
  public ASN1Object toASN1Object () {

    if (this.recipientIdentifier == null) {
      throw new NullPointerException("recipientIdentifier field of this KeyTransRecipientInfo not set!");
    } else if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyTransRecipientInfo not set!");
    } else if (this.encryptedKey == null) {
      // encryptKey must run before encoding unless an encrypted key was supplied.
      throw new NullPointerException("encryptedKey field of this KeyTransRecipientInfo not set!");
    }
    
    ConstructedType asn = new SEQUENCE();
    
    asn.addComponent(new INTEGER(version_));
    // The cast requires the stored identifier to be a CertificateIdentifier, which holds for every
    // constructor and for decode.
    asn.addComponent(new RecipientIdentifier((CertificateIdentifier)recipientIdentifier).toASN1Object());
    asn.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    ASN1Object octetString = new OCTET_STRING(encryptedKey);
    asn.addComponent(octetString);
    
    return asn;

  }
  
  
  /**
   * Returns the String version of this <code>KeyTransRecipientInfo</code>.
   *
   * @return  this <code>KeyTransRecipientInfo</code> object.
   */
  public String toString () {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("version: "+version_+"\n");
    stringBuffer.append("recipientIdentifier: "+recipientIdentifier+"\n");
    stringBuffer.append("keyEncryptionAlgorithm: "+keyEncryptionAlgorithm_+"\n");
    stringBuffer.append("encryptedKey: "+(encryptedKey==null ? "not set" : Util.toString(encryptedKey, 0, 5))+"...");
    return stringBuffer.toString();
  }


}
