package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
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
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/** 
 * This class represents the ASN.1 type KeyAgreeRecipientInfo.
 */
public class KeyAgreeRecipientInfo extends RecipientInfo {

  /**
   * debug flag for debug output. 
   */
  private final static boolean debug = DebugCMS.getDebugMode() && false;

  /**
   * The KeyIdentifier used to identify the sender of this KeyAgreeRecipientInfo.
   */
  private KeyIdentifier originator;

  /**
   * User Keying Material.
   */
  private byte[] ukm;

  /**
   * The content encryption key encrypted for a recipient.
   */
  private Vector recipientEncryptedKeys; 

  /**
   * Originators private key for creating a recipient specific shared key.
   */
  private java.security.PrivateKey originatorPrivateKey;

  /**
   * Originators public key for identifying the sender of this KeyAgreeRecipientInfo.
   */
  private java.security.PublicKey originatorPublicKey;


  /**
   * The key wrap algorithm.
   */
  private AlgorithmID keyWrapAlgorithm;

  
  /**
   * Negative means no key size was given; only the two constructors taking a keySize and
   * setOriginatorData set it, and encryptKey passes it on to wrapContentKey as it stands.
   */
  private int keySize = -1;
  

  /**
   * Creates a new instance of this class.
   */
  public KeyAgreeRecipientInfo () {
    // The version is 3 for every instance; decode overwrites it with whatever number the encoding
    // carries.
    version_ = 3;
    recipientEncryptedKeys = new Vector();
  }

  
  /**
   * Creates an instance of this class from the given ASN1Object.
   *
   * @param   asn1 the ASN1Object representing the KeyAgreeRecipientInfo.
   * @exception CodingException if the given ASN1Object is not
   *              a valid KeyAgreeRecipientInfo
   */
  public KeyAgreeRecipientInfo (ASN1Object asn1) throws CodingException {
    // The no-argument constructor runs first so that recipientEncryptedKeys exists before decode
    // appends the decoded entries to it.
    this();
    this.decode(asn1);
  }

  /**
   * Creates an instance of this class from the given ASN1Object and the specified SecurityProvider.
   *
   * @param   asn1 the ASN1Object representing the KeyAgreeRecipientInfo.
   * @param   securityProvider_ the SecurityProvider.
   * @exception CodingException if the given ASN1Object is not
   *              a valid KeyAgreeRecipientInfo
   */
  public KeyAgreeRecipientInfo (ASN1Object asn1, SecurityProvider securityProvider_)
    throws CodingException {
    // The provider is stored before decode runs, because decode hands securityProvider_ to
    // OriginatorIdentifierOrKey while parsing the originator.
    this();
    this.securityProvider_ = securityProvider_;
    this.decode(asn1);
  }

  

  /**
   * Creates an instance of this class. 
   * 
   * @param   keyEncryptionAlgorithm_ keyEncryptionAlgorithm_.
   * @param keyWrapAlgorithm the key wrap algorithm.
   * @param keySize the size of the resulting key.
   */
  public KeyAgreeRecipientInfo (AlgorithmID keyEncryptionAlgorithm_, AlgorithmID keyWrapAlgorithm, int keySize) {
    this();
    // Both algorithm IDs are cloned, so later changes the caller makes to the passed objects do
    // not reach this instance.
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm_.clone();
    this.keyWrapAlgorithm = (AlgorithmID) keyWrapAlgorithm.clone();
    this.keySize = keySize;
  }
  
  
  /**
   * Creates an instance of this class with the given originator identifier.
   * 
   * @param originator the KeyIdentifier identifying the originator; either an
   *                   <code>IssuerAndSerialNumber</code>, a <code>SubjectKeyID</code>
   *                   or an <code>OriginatorPublicKey</code>.
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting 
   *          the content-encryption key.
   * @param   ukm the User Keying Material.
   */
  public KeyAgreeRecipientInfo (KeyIdentifier originator,
                                AlgorithmID keyEncryptionAlgorithm_,                                
                                byte[] ukm)
  { 
    // The originator must be type 0, 1 or 4. Recipient-only types such as 2 are rejected here,
    // before any field is assigned.
    this();
    // 0: IssuerAndSerialNumber, 1: SubjectKeyID, 4: OriginatorPublicKey
    if (originator.getKeyIdType()!=0 &&
        originator.getKeyIdType()!=1 &&
        originator.getKeyIdType()!=4) {
      throw new IllegalArgumentException ("Invalid originator identifier. Expected IssuerAndSerialNumber, SubjectKeyID or OriginatorPublicKey!");
    }

    this.originator = originator;
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm_.clone();
    // The ukm array is kept by reference, not copied, so changing the caller's array afterwards
    // changes what toASN1Object encodes.
    this.ukm = ukm;
  }


  /**
   * Creates an instance of this class.
   *
   * @param   originatorCert the originators X.509 certificate
   * @param   originatorPrivateKey the originators private key for creating a shared key.
   * @param   originatorIdentifierType the type of originator identifier in this KeyAgreeRecipientInfo.
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm_ to be used for encrypting
   *          the content-encryption key.
   * @param   keyWrapAlgorithm the key wrap algorithm.
   * @param keySize the size of the key.
   * @param ukm the user keying material.
   * @exception X509ExtensionException if an X.509 extension error occurs.
   *
   */
  public KeyAgreeRecipientInfo (X509Certificate originatorCert, 
                                PrivateKey originatorPrivateKey,
                                int originatorIdentifierType, 
                                AlgorithmID keyEncryptionAlgorithm_,
                                AlgorithmID keyWrapAlgorithm,
                                int keySize,
                                byte[] ukm)
     throws X509ExtensionException 
   { 
     this();
     this.setOriginatorData(originatorCert, originatorPrivateKey, originatorIdentifierType, 
                            keyEncryptionAlgorithm_, keyWrapAlgorithm, keySize, ukm);
  }

  

  /**
   * Adds a recipient to this KeyAgreeRecipientInfo. If no originator private key
   * is set yet, an ephemeral originator key pair is generated for the recipient's
   * public key; otherwise the recipient's public key is checked against the domain
   * parameters of the originator private key.
   *
   * @param   recipientIdentifier the CertificateIdentifier identifying the recipient;
   *                          either an <code>IssuerAndSerialNumber</code> or a 
   *                          <code>RecipientKeyIdentifier</code>.
   * @param  rec_pub_key public key of the recipient (needed for key agreement).
   * @return the originator key pair.
   * @exception InvalidKeyException if the ephemeral originator key cannot be created
   *                                or the recipient key cannot be added.
   */
  public KeyPair addRecipient(CertificateIdentifier recipientIdentifier, PublicKey rec_pub_key) throws InvalidKeyException 
  { 
    // Holds either a fresh ephemeral pair or the pair already stored, and is returned to the
    // caller so the sender knows which originator key was used.
    KeyPair sharedKeyPair = null;
    KeyTransRecipientInfo2 recipientEncryptedKey = null;
    // When no instance provider has been set, the default from
    // SecurityProvider.getSecurityProvider() is used for this call only; the field itself stays
    // null.
    SecurityProvider securityProvider = securityProvider_;    

    
    if (securityProvider==null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }

    // 0: IssuerAndSerialNumber, 2: RecipientKeyIdentifier
    if (recipientIdentifier.getKeyIdType() != 0 &&
        recipientIdentifier.getKeyIdType() != 2) {
      // Only type 0 or 2 may identify a recipient of a key agreement. Type 1 (SubjectKeyID) is
      // accepted only for the originator.
      throw new IllegalArgumentException ("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    
    // first recipient
    if (originatorPrivateKey==null) {
      // generate an ephemeral originator key pair:
      try {
        // The first recipient's public key is passed in, so the ephemeral pair is generated to
        // match that key. Every later recipient is then checked against this pair rather than
        // given a new one.
        sharedKeyPair = securityProvider.generateKeyAgreementKeyPair(this.keyEncryptionAlgorithm_,
                                                                     rec_pub_key);
        this.originatorPrivateKey = sharedKeyPair.getPrivate();
        this.originatorPublicKey = sharedKeyPair.getPublic();
      } catch (Exception e) {
        // Every failure is turned into InvalidKeyException with the cause's message only; the
        // cause itself is not attached.
        throw new InvalidKeyException("Cannot create ephemeral originator key: "+e.getMessage());
      }
      // An ephemeral key has no certificate, so the originator can only be named by its public
      // key. This replaces any originator identifier set earlier.
      this.originator = new OriginatorPublicKey(sharedKeyPair.getPublic());
    } else {      
      // check the recipient key against the originator key:
      try {
        if (originatorPrivateKey==null) {
          throw new NullPointerException("Cannot add recipient; originator private key not set.");
        }
        
        // Recipients added after the first must share the originator key's domain parameters,
        // because all of them use the same originator key pair.
        securityProvider.checkDomainParameters(originatorPrivateKey, rec_pub_key);          
        sharedKeyPair = new KeyPair(originatorPublicKey, originatorPrivateKey);
      } catch (Exception e) {        
        throw new InvalidKeyException("Cannot add recipient key: "+e.getMessage());
      }
    }
    // At this point only the recipient's identifier and public key are stored. The wrapped key is
    // produced later, when encryptKey runs.
    recipientEncryptedKey = new KeyTransRecipientInfo2(recipientIdentifier, rec_pub_key);
    
    recipientEncryptedKeys.addElement(recipientEncryptedKey);
    // For the first recipient this is the newly generated ephemeral pair; for later ones it is a
    // pair built from the stored public and private keys.
    return sharedKeyPair;
  }
  
  
  /**
   * Adds a recipient for this KeyAgreeRecipientInfo object. 
   * This method is used to include an already encrypted key in this KeyAgreeRecipientInfo.
   * The key must be encrypted by using the shared secret and the exchange algorithm
   * defined in this RecipientInfo. This methods does not append any certs in the RecipientInfo.
   *
   * @param   recipientIdentifier the CertificateIdentifier identifying the recipient;
   *                          either an <code>IssuerAndSerialNumber</code> or a 
   *                          <code>RecipientKeyIdentifier</code>.
   * @param encryptedContentKey the content key, already encrypted.
   * @exception CMSException if the originator field is not set.
   */
  public void addRecipient(CertificateIdentifier recipientIdentifier, byte[] encryptedContentKey) throws CMSException
  { 
    // 0: IssuerAndSerialNumber, 2: RecipientKeyIdentifier
    if (recipientIdentifier.getKeyIdType() != 0 &&
        recipientIdentifier.getKeyIdType() != 2) {
      throw new IllegalArgumentException ("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
    KeyTransRecipientInfo2 recipientEncryptedKey;
    
    // Without an originator the recipient could not derive the shared secret, so an already
    // encrypted key is refused until the originator has been set.
    if (originator==null) {
      throw new CMSException("Cannot add already encrypted key; the originator field of this KeyAgreeRecipientInfo is not set!");
    }

    // The encrypted key is stored as given. If encryptKey runs later it will wrap every recipient
    // entry again, this one included.
    recipientEncryptedKey = new KeyTransRecipientInfo2(recipientIdentifier, encryptedContentKey);
    
    recipientEncryptedKeys.addElement(recipientEncryptedKey);
  }
  
  
  
  /**
   * Adds a recipient to this KeyAgreeRecipientInfo. It creates a new
   * CertificateIdentifier from the given X509Certificate using the given
   * recipient identifier type.
   *
   * @param   recCert receivers X.509 certificate
   * @param   identifier_type the type of recipient identifier
   *                          (IssuerAndSerialNumber or RecipientKeyIdentifier).
   * @return  the originator key pair.
   * @exception InvalidKeyException if the recipient key cannot be added.
   * @exception X509ExtensionException if an X.509 extension error occurs.
   */
  public KeyPair addRecipient (X509Certificate recCert, int identifier_type)
    throws InvalidKeyException, 
           X509ExtensionException {
 
    // The certificate's public key is used as the recipient key for the key agreement; the
    // identifier type must be 0 or 2.
    return this.addRecipient(createRecipientIdentifier(recCert, identifier_type), 
                       recCert.getPublicKey());
    
  }




  /**
   * Counts the number of recipients.
   *
   * @return  the number of recipients in this KeyAgreeRecipientInfo
   */
  public int countRecipientEncryptedKeys () {
    return recipientEncryptedKeys.size();
  }
  
  
  /**
   * Decodes the given ASN1Object and creates a KeyAgreeRecipientInfo from the information in it. 
   * The KeyAgreeRecipientInfo ASN.1 type is specified as follows:
   *
   * <pre>
   * KeyAgreeRecipientInfo ::= SEQUENCE {
   *   version       CMSVersion, -- always set to 3
   *   originator    [0] EXPLICIT OriginatorIdentifierOrKey,
   *   ukm           [1] EXPLICIT UserKeyingMaterial OPTIONAL,
   *   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
   *   recipientEncryptedKeys  RecipientEncryptedKeys 
   * }
   * 
   * OriginatorIdentifierOrKey ::= CHOICE {
   *    issuerAndSerialNumber   IssuerAndSerialNumber,
   *    subjectKeyIdentifier  [0] SubjectKeyIdentifier,
   *    originatorKey         [1] OriginatorPublicKey }
   *
   * UserKeyingMaterial ::= OCTET STRING
   *
   * RecipientEncryptedKeys ::= SEQUENCE of RecipientEncryptedKey
   *
   * RecipientEncryptedKey ::= SEQUENCE {
   *   recipientKeyIdentifier          KeyAgreeRecipientIdentifier,
   *   encryptedKey                    EncryptedKey }
   * 
   * KeyAgreeRecipientIdentifier ::= CHOICE {
   *   issuerAndSerialNumber           IssuerAndSerialNumber,
   *   recipientKeyIdentifier          [0] RecipientKeyIdentifier }
   *
   * RecipientKeyIdentifier ::= SEQUENCE {
   *   subjectKeyIdentifier    SubjectKeyIdentifier,
   *   date                    GeneralizedTime OPTIONAL,
   *   other                   OtherKeyAttribute OPTIONAL }
   *
   * </pre>
   *
   *
   * @param   asn1 the ASN1Object representing an KeyAgreeRecipientInfo.
   * @exception CodingException if decoding fails.
   */
  public void decode (ASN1Object asn1) throws CodingException {

    // Fields are read by position. Index 0 is the version and index 1 the [0]-tagged originator;
    // the getValue() call on it strips the explicit tag.
    version_ = ((BigInteger) (asn1.getComponentAt(0)).getValue()).intValue();

    ASN1Object originatorASN = asn1.getComponentAt(1);
    originator = new OriginatorIdentifierOrKey((ASN1Object)originatorASN.getValue(), securityProvider_).getIdentifier();
    
    // The optional ukm shifts every later field by one. If index 2 is context-specific it is the
    // [1] ukm, and the algorithm and key list move to indexes 3 and 4.
    int recipientEncryptedKeysIndex = 2;
    if (asn1.getComponentAt(recipientEncryptedKeysIndex).isA(ASN.CON_SPEC)) {
      ASN1Object ukmASN = asn1.getComponentAt(recipientEncryptedKeysIndex++);
      // The outer getValue() removes the explicit [1] tag, and the inner getValue() yields the
      // OCTET STRING bytes.
      ukm = (byte[])((ASN1Object)ukmASN.getValue()).getValue();
    }

    keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(recipientEncryptedKeysIndex++));
    
    // The key wrap algorithm is read from the parameters of the key encryption algorithm. If the
    // parameter is missing or cannot be parsed, keyWrapAlgorithm stays null and decoding
    // continues.
    try {      
      ASN1Object parameter = keyEncryptionAlgorithm_.getParameter();
      if (parameter!=null) {
        this.keyWrapAlgorithm = new AlgorithmID(parameter);
      }
    } catch (Exception e) {
      if (debug) System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
    }
    
    ASN1Object encKeys = asn1.getComponentAt(recipientEncryptedKeysIndex);

    // Entries are added in encoded order, and that order decides which entry wins in the
    // first-match searches below.
    for (int i=0; i<encKeys.countComponents(); i++) {
      recipientEncryptedKeys.addElement(new KeyTransRecipientInfo2(encKeys.getComponentAt(i)));
    }

  }


  /**
   * Decrypts the content-encryption key included in this KeyAgreeRecipientInfo
   * as a raw key, trying all recipient encrypted keys.
   *
   * @param key the recipients private key.
   * @return the content-encryption key.
   * @exception CMSException if the content encryption key cannot be decrypted.
   * @exception InvalidKeyException if the key is not a private key or no key can be decrypted.
   */
  public SecretKey decryptKey (Key key) throws CMSException, InvalidKeyException {
    // With a null identifier every entry is tried, and "RAW" is passed on as the
    // content-encryption algorithm name.
    return decryptKey(key, null, "RAW");
  }
  

  /**
   * Decrypts the content-encryption key (without constructing a key object) included in this KeyAgreeRecipientInfo.
   * 
   * @param privateKey the recipients private key.
   * @param identifier the identifier of the recipient.
   * If <code>null</code> the recipientEncryptedKeys contained in this KeyAgreeRecipientInfo are tried in turn.
   * @param originatorPublicKey the originators public key.
   * @param contentEncryptionAlgorithmID the name of the algorithm used to encrypt the encrypted content.
   * 
   * @return the content-encryption key.
   * @exception CMSException if there is no encrypted key included in this KeyAgreeRecipientInfo.
   * @exception InvalidKeyException if no key decrypted for the given identifier.
   */
  public SecretKey decryptKey (java.security.PrivateKey privateKey, KeyIdentifier identifier, PublicKey originatorPublicKey, String contentEncryptionAlgorithmID)
      throws CMSException, InvalidKeyException
  {
    
    // The empty check comes first, so an instance with no entries reports that no key is present,
    // even when the originator key is also missing.
    if (this.recipientEncryptedKeys.isEmpty()) {
      throw new CMSException("No encrypted key included in this KeyAgreeRecipientInfo!");
    }
    if (originatorPublicKey==null) {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }
    
    Enumeration encKeysEnum = this.recipientEncryptedKeys.elements();

    if (identifier!=null) {
      // find the recipientEncrytedKey corresponding to the given identifier        
      while (encKeysEnum.hasMoreElements()) {
        KeyTransRecipientInfo2 encKey = (KeyTransRecipientInfo2)encKeysEnum.nextElement();
        // Only the first entry that matches is tried. If unwrapping it fails the exception is
        // thrown to the caller, and later entries with the same identifier are not tried.
        if (encKey.matchesIdentifier((CertificateIdentifier)identifier)) {                
          return encKey.unwrapContentKey(this.keyEncryptionAlgorithm_, this.keyWrapAlgorithm, privateKey, originatorPublicKey, 
                                         this.ukm, contentEncryptionAlgorithmID, securityProvider_);
        }
      }
      // no receipient encrypted key found for this identifier  
      throw new CMSException ("No encrypted key found for this recipientIdentifier");
    }

    // no identifier given -> try to decrypt each recipient encrypted key in turn
    while (encKeysEnum.hasMoreElements()) {
      // Each failure is swallowed, because with no identifier the only way to find the entry for
      // this private key is to try them all.
      try {
        return ((KeyTransRecipientInfo2)encKeysEnum.nextElement()).unwrapContentKey(
            this.keyEncryptionAlgorithm_, this.keyWrapAlgorithm, privateKey, originatorPublicKey, 
                                                              this.ukm, contentEncryptionAlgorithmID, securityProvider_);
      } catch (Exception e) {
        if (debug) {          
          System.out.println("Error decrypting key: "+e.getMessage());
          System.out.println("Try the next recipient encrypted key...");
        }
      }
    }
    // no encrypted content encryption key found
    throw new InvalidKeyException("Cannot decrypt any of the encrypted content encryption keys of this KeyAgreeRecipientInfo with the given private key!");
  }

  

  
  /**
   * Decrypts the encrypted content-encryption key contained in this RecipientInfo.
   *
   * @param   recipientPrivateKey_ must be of type PrivateKey
   * @param   recipientIdentifier (optional) identifier of the receiver
   * @param   contentEncryptionAlgorithmID name of the algorithm used to encrypt the encrypted content.
   * @return  the secret symmetric key
   * @exception CMSException if the content encryption key cannot be decrypted.
   */
  public SecretKey decryptKey (Key recipientPrivateKey_, KeyIdentifier recipientIdentifier, String contentEncryptionAlgorithmID) 
    throws CMSException, InvalidKeyException 
  {
    SecretKey contentEncryptionKey = null;
    // A null key is let through to the provider; only a non-null key that is not a PrivateKey is
    // rejected here.
    if (recipientPrivateKey_!=null && !(recipientPrivateKey_ instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    }
    
    // The locally stored originator public key comes first. This is the sender's own case, or a
    // key given through setOriginatorKeyPair.
    if (originatorPublicKey!=null) {
      contentEncryptionKey = decryptKey((PrivateKey)recipientPrivateKey_, recipientIdentifier, this.originatorPublicKey, contentEncryptionAlgorithmID);
    } else if (originator.getKeyIdType()==4) { // OriginatorPublicKey
      contentEncryptionKey = decryptKey((PrivateKey)recipientPrivateKey_, recipientIdentifier,
                                        ((OriginatorPublicKey)this.originator).getPublicKey(), contentEncryptionAlgorithmID);
    } else {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }

    return contentEncryptionKey;
  }
  
  

  /**
   * Decrypts the encrypted content-encryption key contained in this RecipientInfo
   * for the recipient identified by the given certificate.
   *
   * @param   recipientPrivateKey_ the recipients private key.
   * @param   recipientCertificate_ the recipients certificate
   * @param   contentEncryptionAlgorithmID name of the algorithmID used to encrypt the encrypted content.
   * @return  Returns the decrypted content encryption key.
   * @exception CMSException if no suitable recipient information is available.
   */
  public SecretKey decryptKey (PrivateKey recipientPrivateKey_, X509Certificate recipientCertificate_, String contentEncryptionAlgorithmID) 
    throws CMSException, InvalidKeyException 
  {
    
    SecretKey contentEncryptionKey = null;
    
    // Uses the same rules as the KeyIdentifier variant to choose the originator public key.
    if (originatorPublicKey!=null) {
      contentEncryptionKey = decryptKey(recipientPrivateKey_, recipientCertificate_, originatorPublicKey, contentEncryptionAlgorithmID);
    } else if (originator.getKeyIdType()==4) { // OriginatorPublicKey
      contentEncryptionKey = decryptKey(recipientPrivateKey_, recipientCertificate_,
                                        ((OriginatorPublicKey)this.originator).getPublicKey(), contentEncryptionAlgorithmID);
    } else {
      throw new CMSException("Cannot decrypt content encryption key. Need originator public key!");
    }

    return contentEncryptionKey;
  }

  

  /**
   * Decrypts the encrypted content-encryption key contained in this RecipientInfo
   * for the recipient identified by the given certificate.
   *
   * @param   recipientPrivateKey_ the recipients private key.
   * @param   recipientCertificate_ the recipients certificate
   * @param   originatorPublicKey the originators public key.
   * @param   contentEncryptionAlgorithmID name of the algorithmID used to encrypt the encrypted content.
   * @return  Returns the decrypted content encryption key.
   * @exception CMSException if no suitable recipient information is available.
   */
  public SecretKey decryptKey (PrivateKey recipientPrivateKey_, X509Certificate recipientCertificate_, PublicKey originatorPublicKey, String contentEncryptionAlgorithmID) 
    throws CMSException, InvalidKeyException 
  {
    
    SecretKey contentEncryptionKey = null;
    KeyIdentifier rec_key_id = null; // identifier of the recipient
    KeyIdentifier one_rec_key_id = null;
    KeyTransRecipientInfo2 one_rec_info = null; // one recipient info out of the vector of encrypted content keys
    
    Enumeration algo_enum = this.recipientEncryptedKeys.elements(); // first encrypted key-content-key
    
    // The recipient's own identifier is built to match the type of each entry and rebuilt only
    // when that type changes. For example, entries of types 0, 0, 2 cause two builds: type 0 for
    // the first and type 2 for the third.
    while(algo_enum.hasMoreElements()){
      try {
        one_rec_info = (KeyTransRecipientInfo2)algo_enum.nextElement();
        one_rec_key_id = one_rec_info.getRecipientIdentifier();
        if(rec_key_id==null || rec_key_id.getKeyIdType()!=one_rec_key_id.getKeyIdType()){
          rec_key_id = createRecipientIdentifier(recipientCertificate_, one_rec_key_id.getKeyIdType());
        }
        // Only the first matching entry is unwrapped, and any failure in unwrapping propagates to
        // the caller.
        if(rec_key_id.equals(one_rec_key_id)){
          contentEncryptionKey = one_rec_info.unwrapContentKey(this.keyEncryptionAlgorithm_, this.keyWrapAlgorithm, recipientPrivateKey_, originatorPublicKey,this.ukm,contentEncryptionAlgorithmID, securityProvider_);
          return contentEncryptionKey;
        }
      }
      catch (X509ExtensionException xee) { }
    }
    throw new CMSException("No recipient encrypted key included for this recipient!");
    
  }
  
  

  /**
   * Sets the content-encryption key hold in the given JCA key object into this KeyAgreeRecipientInfo using the
   * keyEncryptionAlgorithm_ set in this KeyAgreeRecipientInfo.
   *
   * @param   key the JCA key object to encrypt
   * containing the content-encryption key to set.
   * @exception CMSException if encrypting the content-encryption key failed.
   */
  public void encryptKey (SecretKey key) throws CMSException {
        
    // These checks throw NullPointerException, not CMSException. The recipientEncryptedKeys check
    // needs at least one addRecipient call beforehand.
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key-encryption algorithm is not set!");
    } else if (originator == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Originator not set!");
    } else if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("Unable to encrypt symmetric key. No recipient information added!");
    } else if (key == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    Enumeration recipientEncryptedKeysEnum = recipientEncryptedKeys.elements();

    while (recipientEncryptedKeysEnum.hasMoreElements()) {
      KeyTransRecipientInfo2 recipientEncryptedKey = (KeyTransRecipientInfo2)recipientEncryptedKeysEnum.nextElement();

      // Every recipient is wrapped with the one originator private key and the same ukm, so the
      // same key has to be usable with each recipient key that was added.
      recipientEncryptedKey.wrapContentKey(key, this.keyEncryptionAlgorithm_, this.originatorPrivateKey, this.keyWrapAlgorithm,
                                           this.keySize, this.ukm, securityProvider_);
    }
    
    
  }

  

 /**
  * Returns the encrypted (content-encryption) key associated to the specified identifier.
  *
  * @param   identifier the recipient identifier; if <code>null</code> the first encrypted key is returned.
  * @return  Returns the encrypted content-encryption key. null if there is no recipient encrypted key for this identifier.
  * @exception CMSException if an error occurs.
  */
  public byte[] getEncryptedKey (KeyIdentifier identifier) throws CMSException 
  { if (this.recipientEncryptedKeys.size()>0) {
      byte[] encryptedContentKey=null;
      if (identifier!=null) {
        Enumeration e = this.recipientEncryptedKeys.elements();
        while (e.hasMoreElements()) {
          KeyTransRecipientInfo2 encInfo = (KeyTransRecipientInfo2)e.nextElement();        
          // The given identifier's equals() decides the match. If nothing matches the loop ends
          // and null is returned; no exception is thrown.
          if (identifier.equals(encInfo.getRecipientIdentifier())) {
            encryptedContentKey = encInfo.getEncryptedKey();
            break;
          }
        }
      } else {
        // A null identifier returns the first entry in insertion order, not a lookup result.
        encryptedContentKey = ((KeyTransRecipientInfo2)(this.recipientEncryptedKeys.firstElement())).getEncryptedKey();
      }
      return encryptedContentKey;
    } 
    return null;
  }
  
  
  
  /**
   * Returns the algorithm used for key wrap.
   *
   * @return the id of the algorithm used for key wrap.
   */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }



  /**
   * Returns the originator identifier of this KeyAgreeRecipientInfo.
   *
   * @return  Returns the originator identifier of this KeyAgreeRecipientInfo.
   */
  public KeyIdentifier getOriginator () {
    return originator;
  }

  /**
   * Creates a new <code>CertificateIdentifier</code> instance from an X509Certificate and an identifier type.
   * Allowed types are IssuerAndSerialNumber (0) and RecipientKeyIdentifier (2).
   * 
   * @param recCert the certificate of the recipient.
   * @param identifier_type the identifier type.
   */
  private static CertificateIdentifier createRecipientIdentifier(X509Certificate recCert, int identifier_type) throws X509ExtensionException {
    // Type 2 wraps a SubjectKeyID from the certificate in a RecipientKeyIdentifier, which needs
    // the certificate's subject key identifier extension.
    if (identifier_type==0) {
      return new IssuerAndSerialNumber(recCert);
    } else if (identifier_type==2) {
      return new RecipientKeyIdentifier(new SubjectKeyID(recCert));
    } else {
      throw new IllegalArgumentException ("Invalid recipient identifier. Expected IssuerAndSerialNumber or RecipientKeyIdentifier!");
    }
  }


  /**
   * Returns the recipientIdentifiers of all recipients of this KeyAgreeRecipientInfo.
   *
   * @return  Returns an array containing all recipientIdentifiers of this 
   *          KeyAgreeRecipientInfo.
   */
  public KeyIdentifier[] getRecipientIdentifiers () {
    int number_of_rec = countRecipientEncryptedKeys();
    // Each call builds a new array, but the identifier objects in it are the stored ones, not
    // copies.
    CertificateIdentifier[] rec_ids = new CertificateIdentifier[number_of_rec];
    for(int i=0; i<number_of_rec; i++)
      rec_ids[i] = ((KeyTransRecipientInfo2)recipientEncryptedKeys.elementAt(i)).getRecipientIdentifier();
    return rec_ids;
  }

  
  /**
   * Returns the User Keying Material.
   *
   * @return  Returns the User Keying Material.
   */
  public byte[] getUKM() {
    return ukm;
  }


  /**
   * Sets the originator data of this RecipientInfo.
   *
   * @param   originatorCert the originators X.509 certificate
   * @param   originatorPrivateKey the originators private key
   * @param   originatorIdentifierType the type of originator identifier; either
   *                         IssuerAndSerialNumber (0) or SubjectKeyID (1).
   * @param   keyEncryptionAlgorithm_ the key-encryption algorithm
   * @param   keyWrapAlgorithm the key wrap algorithm
   * @param   keySize the size of the key
   * @param   ukm the user keying material
   * @exception X509ExtensionException if an X.509 extension error occurs.
   * @exception IllegalArgumentException if the originator identifier type is not supported.
   */
  private void setOriginatorData (X509Certificate originatorCert,
                                  PrivateKey originatorPrivateKey,
                                  int originatorIdentifierType,
                                  AlgorithmID keyEncryptionAlgorithm_,
                                  AlgorithmID keyWrapAlgorithm,
                                  int keySize,
                                  byte[] ukm)
    throws X509ExtensionException
  {
    // Both originator keys are stored, so addRecipient checks domain parameters instead of
    // generating an ephemeral pair. The public key is also what the decryptKey variants use when
    // called on this object.
    this.originatorPrivateKey = originatorPrivateKey;
    this.originatorPublicKey = originatorCert.getPublicKey(); 
       
    // Only types 0 and 1 are accepted here. Type 4 needs an OriginatorPublicKey and can only be
    // supplied through the KeyIdentifier constructor.
    if (originatorIdentifierType==0) {
      this.originator = new IssuerAndSerialNumber(originatorCert);
    } else if (originatorIdentifierType==1) {
      this.originator = new SubjectKeyID(originatorCert);
    } else {
      throw new IllegalArgumentException ("Cannot create KeyAgreeRecipientInfo: illegal originator identifier type: "+originatorIdentifierType);
    }
    // This clone throws NullPointerException on a null argument, and the same holds for
    // keyWrapAlgorithm on the next line.
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm_.clone();
    this.keyWrapAlgorithm = (AlgorithmID) keyWrapAlgorithm.clone();    
    this.keySize = keySize;
    this.ukm = ukm;
  }


  /**
   * Returns true, if this RecipientInfo is meant for the recipient with the given identifier.
   *
   * @param   recSerialInfo the identifier of the recipient.
   * @return  Returns true if this RecipientInfo belongs to the recipient with the given identifier.
   */
  public boolean isRecipientInfoFor (KeyIdentifier recSerialInfo){
    Enumeration encKeysEnum = this.recipientEncryptedKeys.elements();
    
    while (encKeysEnum.hasMoreElements()) {
      KeyTransRecipientInfo2 encKeys = (KeyTransRecipientInfo2)encKeysEnum.nextElement();
      // A null recSerialInfo throws NullPointerException, but only when at least one entry exists.
      if (recSerialInfo.equals(encKeys.getRecipientIdentifier())) {
        return true;
      }
    }
    return false;
  }
  

  /**
   * Returns a CertificateIdentifier containing the receivers IaS or RKI from the seq. of encrypted content keys.
   *
   * @param   recipientCertificate_ recipients certificate.
   * @return  the receivers identifier (if any) or null otherwise
   */
  public CertificateIdentifier isRecipientInfoFor (X509Certificate recipientCertificate_)
  {
    KeyIdentifier rec_key_id = null; // identifier of the recipient
    KeyIdentifier one_rec_key_id = null;
      
    Enumeration algo_enum = this.recipientEncryptedKeys.elements(); // first encrypted key-content-key
    
    while(algo_enum.hasMoreElements()) {
      try {
        KeyTransRecipientInfo2 one_rec_info = (KeyTransRecipientInfo2)algo_enum.nextElement();
        one_rec_key_id = one_rec_info.getRecipientIdentifier();
        // Uses the same per-type caching of the built identifier as the certificate-based
        // decryptKey, so the identifier is rebuilt only when the entry type changes.
        if (rec_key_id==null ||
            rec_key_id.getKeyIdType()!=one_rec_key_id.getKeyIdType()) {
          rec_key_id = createRecipientIdentifier(recipientCertificate_, one_rec_key_id.getKeyIdType());
        }
        if (rec_key_id.equals(one_rec_key_id)) {
          return (CertificateIdentifier)rec_key_id;          
        }
      } catch (X509ExtensionException xee) {}
    }
    return null;
  }

  

  /**
   * Package-private; sets only the keys and leaves the originator identifier as it is.
   */
  void setOriginatorKeyPair(PublicKey originatorPublicKey, PrivateKey originatorPrivateKey) {
    this.originatorPublicKey = originatorPublicKey;
    this.originatorPrivateKey = originatorPrivateKey;
  }


  /**
   * Sets the security-provider to be used.
   *
   * @param   securityProvider_ the security-provider to be used.
   */
  public void setSecurityProvider (SecurityProvider securityProvider_) {
    this.securityProvider_ = securityProvider_;
  }

  
  /**
   * Sets the User Keying Material.
   *
   * @param ukm the User Keying Material.
   */
  public void setUKM(byte[] ukm) {
    this.ukm = ukm;
  }

  

  /**
   * Returns the ASN1Object representing the KeyAgreeRecipientInfo. 
   *
   * @return  the ASN1Object representing this KeyAgreeRecipientInfo.
   * @exception CodingException if an encoding error occurs.
   * @exception NullPointerException if the content of this RecipientInfo is not complete.
   */
  public ASN1Object toASN1Object () throws CodingException {

    if (originator == null) {
      throw new NullPointerException("originator field of this KeyAgreeRecipientInfo not set!");
    } else if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this KeyAgreeRecipientInfo not set!");
    } else if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("No recipientEncryptedKey included!");
    }
    
    ConstructedType asn1 = new SEQUENCE();
    
    asn1.addComponent(new INTEGER(version_));    
    asn1.addComponent(new CON_SPEC(0, (new OriginatorIdentifierOrKey(originator)).toASN1Object()));    
    // An empty ukm is left out as well as a null one, so after encoding and decoding an empty
    // array becomes null.
    if (ukm != null && ukm.length > 0) {
      asn1.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));      
    }    
    asn1.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    // Entries are encoded in insertion order.
    asn1.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));
    
    return asn1;

  }
  
  
  /**
   * Returns the String version of this <code>KeyAgreeRecipientInfo</code>.
   *
   * @return  this <code>KeyAgreeRecipientInfo</code> object.
   */
  public String toString () {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("version: "+version_+"\n");
    stringBuffer.append("originator: "+originator+"\n");
    if (ukm!=null) {
      // Only the first 5 bytes are shown, so the printed output does not reveal the whole ukm.
      stringBuffer.append("ukm: "+Util.toString(ukm, 0, 5)+"...\n");
    }
    stringBuffer.append("keyEncryptionAlgorithm: "+keyEncryptionAlgorithm_+"\n");
    stringBuffer.append("recipientEncryptedKeys: {\n");
    
    Enumeration enum_ = recipientEncryptedKeys.elements();
    while (enum_.hasMoreElements()) {
      stringBuffer.append(enum_.nextElement()+"\n");
    }

    stringBuffer.append("}\n");
    return stringBuffer.toString();
  }

}
