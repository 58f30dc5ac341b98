package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class represents a KEKRecipientInfo object as defined
 * in the CMS syntax specification.
 * KEKRecipientInfo objects are used in EnvelopedData objects
 * to provide the information for a symmetric key-encryption-
 * key recipient.
 *
 * <pre>
 * KEKRecipientInfo  ::=  SEQUENCE {
 *   version               INTEGER,  -- always set to 4
 *   kekid                 KEKIdentifier,
 *   keyEncryptionAlgorithm
 *   KeyEncryptionAlgorithmIdentifier,
 *   encryptedKey          EncryptedKey }
 * </pre>
 *
 */
public class KEKRecipientInfo extends RecipientInfo {
  
  /** Key encryption key identifier of this KEKRecipientInfo object. */
  KEKIdentifier kekIdentifier;

  /** Key encryption key of this KEKRecipientInfo object. */
  SecretKey kek;

  /** The encrypted key of this KEKRecipientInfo object. */
  byte[] encryptedKey;

  /** Parameter of the encryption algorithm used to encrypt the key. */
  AlgorithmParameters algorithmParameters;

  /**
   * Debug output needs both this flag and the CMS-wide debug mode. Because the flag starts false,
   * it stays off unless the initial value is changed here.
   */
  private static boolean debug = false;
  static {
    debug = DebugCMS.getDebugMode() && debug;
  };

  /**
   * Constructs an empty KEKRecipientInfo object.
   * Note that this object is not immediatly usable but has
   * first to be initialized using its decode() method.
   *
   * @see #decode
   */
  public KEKRecipientInfo() {
    // Every instance starts at version 4. decode then replaces this with the encoded value.
    version_ = 4;
  }

  /**
   * Constructs a KEKRecipientInfo object according to
   * the ASN.1 Object provided as argument.
   *
   * @param object The ASN.1 Object representing a KEKRecipientInfo object.
   *
   * @throws CodingException if the given object does not represent a valid
   * ANS.1 encoded KEKRecipientInfo.
   *
   * @see #decode
   */
  public KEKRecipientInfo(ASN1Object object)
      throws CodingException {
    this();
    decode(object);
  }

  /**
   * Constructs a KEKRecipientInfo object according to the ASN1 Object 
   * specified by the first parameter. The second parameter specifies the
   * security provider to be used.
   *
   * @param encodedKEKRecipientInfo The ASN.1 Object representing a KEKRecipientInfo object.
   * @param securityProvider_ The SecurityProvider that will be used.
   *
   * @throws CodingException If the given ASN.1 Object does not represent a valid KEKRecipientInfo.
   *
   * @see #decode
   */
  public KEKRecipientInfo(ASN1Object encodedKEKRecipientInfo, SecurityProvider securityProvider_)
      throws CodingException {
    this();
    // The provider must be set before decode, because decode uses it to build the algorithm
    // parameters.
    this.securityProvider_ = securityProvider_;
    decode(encodedKEKRecipientInfo);    
  }

  /**
   * Constructs a KEKRecipientInfo object from the given kekIdentifier,
   * keyEncryptionAlgorithm and the provided <em>encrypted</em> key.
   * This constructor should be used when a RecipientInfo has
   * to be constructed and no secret symmetric key is available. 
   *
   * @param kekIdentifier The key encyption key identifier of this KEKRecipientInfo object.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the content-encryption-key.
   * @param encryptedKey The encrypted symmetric content-encryption-key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
			  AlgorithmID keyEncryptionAlgorithm, 
			  byte[] encryptedKey) {
    this();
    this.kekIdentifier = kekIdentifier;
    // The algorithm is cloned, so later changes to the caller's AlgorithmID do not affect this
    // object.
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();
    // No key encryption key is kept here, so encryptKey cannot be used. This object can still be
    // encoded, or decrypted with a key supplied later.
    this.encryptedKey = encryptedKey;    
  }

  /**
   * Constructs a KEKRecipientInfo object from the given kekIdentifier,
   * keyEncryptionAlgorithm.
   *
   * @param kekIdentifier The key encryption key-identifier of this KEKRecipientInfo object.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the content-encryption-key.
   * @param kek The key encryption key.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
			  AlgorithmID keyEncryptionAlgorithm, 
			  SecretKey kek) {
    // Null parameters are passed to the provider as they stand when wrapping.
    this(kekIdentifier, keyEncryptionAlgorithm, kek, null);
  }

  /**
   * Constructs a KEKRecipientInfo object from the given kekIdentifier,
   * keyEncryptionAlgorithm.
   *
   * @param kekIdentifier The key encryption key-identifier of this KEKRecipientInfo object.
   * @param keyEncryptionAlgorithm The algorithm used to encrypt the content-encryption-key.
   * @param kek The key encryption key.
   * @param algorithmParameters The algorithm parameters used to encrypt the key. For example the IV.
   */
  public KEKRecipientInfo(KEKIdentifier kekIdentifier,
			  AlgorithmID keyEncryptionAlgorithm, 
			  SecretKey kek, AlgorithmParameters algorithmParameters) {
    this();
    this.kekIdentifier = kekIdentifier;
    this.keyEncryptionAlgorithm_ = (AlgorithmID)keyEncryptionAlgorithm.clone();

    this.kek = kek;
    this.algorithmParameters = algorithmParameters;
  }

  /**
   * Decode kekRecipientInfo according to the ASN.1 Object provided as argument.
   *
   * @param encodedKEKRecipientInfo The ASN.1 Object representing a KEKRecipientInfo.
   *
   * @exception CodingException If the given kekRecipientInfo
   * does not represent a valid kekRecipientInfo object.
   */
  public void decode(ASN1Object encodedKEKRecipientInfo)
      throws CodingException {
    // A provider given at construction takes precedence over the default one.
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;

    // The version is taken exactly as encoded, so toASN1Object writes the same number back.
    version_ = ((BigInteger)(encodedKEKRecipientInfo.getComponentAt(0).getValue())).intValue();
    kekIdentifier = new KEKIdentifier(encodedKEKRecipientInfo.getComponentAt(1));

    keyEncryptionAlgorithm_ = new AlgorithmID(encodedKEKRecipientInfo.getComponentAt(2));
    
    // The components are fixed at positions 0 to 3, with no optional fields.
    encryptedKey = (byte[])encodedKEKRecipientInfo.getComponentAt(3).getValue();

    // A failure here leaves algorithmParameters null. It does not fail the decode, so unwrapping
    // later receives null parameters.
    try {
      algorithmParameters = sp.getAlgorithmParameters(keyEncryptionAlgorithm_);
    } catch (Exception e) { // decoding does not fail here; the failure is only reported in debug mode
      if (debug) System.out.println("Cannot create AlgorithmParameters for "+keyEncryptionAlgorithm_.getAlgorithm().getName());
    }
  }

  /**
   * Decrypt and return the symmetric content encryption key used to
   * encrypt the actual content of a Cryptographic Message.
   * The name of the key unwrap implementation may be given; if it is
   * <code>null</code> or "RAW", it is derived from the key encryption algorithm.
   *
   * @param key The own secret symmetric key for decrypting the encrypted key.
   * @param recipientIdentifier The RecipientIdentifier (used to identify this KEKRecipientInfo).
   * @param keyWrapAlgorithm The key wrap algorithm for decrypting the symmetric key.
   *
   * @return The decrypted content-encryption-key.
   *
   * @exception CMSException If the key could not be decrypted.
   * @exception InvalidKeyException If the given key is not an instance of {@link SecretKey}.
   */
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier, String keyWrapAlgorithm)
      throws CMSException, InvalidKeyException {
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;

    // The recipient check runs only when an identifier is given. A null identifier skips it.
    if ((recipientIdentifier != null) && !isRecipientInfoFor(recipientIdentifier))
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    if (!(key instanceof SecretKey))
      throw new InvalidKeyException("Need a secret key for decrypting the content encryption key!");
    try {
      String unwrapImplID = keyWrapAlgorithm;
      // Without an explicit name, the unwrap name is taken from the algorithm's raw implementation
      // name. Everything after "Wrap" is used. For example, "XWrapY" has "Wrap" at index 1, so i
      // is 5 and the name becomes "Y".
      if ((unwrapImplID == null) || unwrapImplID.equalsIgnoreCase("RAW")) {
        unwrapImplID = keyEncryptionAlgorithm_.getRawImplementationName();
        int i = unwrapImplID.indexOf("Wrap")+4;
        // If "Wrap" is missing, indexOf gives -1 and i is 3. If "Wrap" ends the name, i equals the
        // length. In both cases the raw name is used as it is.
        if ((i!=3)&&(i<unwrapImplID.length())) unwrapImplID = unwrapImplID.substring(i);
      }
      return sp.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, (SecretKey)key, algorithmParameters, unwrapImplID);
    } catch (Exception kue) {
      // Every failure, including a wrong key, becomes a CMSException. Only the cause's message is
      // kept.
      throw new CMSException("Unable to decrypt encrypted content-encryption key: "+kue.getMessage());
    }
  }

  /**
   * This method encrypts a symmetric key and stores it in this KEKRecipientInfo.
   * Before calling this method the key encryption algorithm and the
   * key encryption key have to be set.
   *
   * @param key The symmetric "content-encryption-key".
   *
   * @exception NullPointerException If the kek or/and algorithm is not set!
   * @exception NullPointerException If the given key is <code>null</code>
   * @exception CMSException If the key could not be encrpyted.
   */
  public void encryptKey(SecretKey key)
      throws CMSException {
    SecurityProvider sp = (securityProvider_ == null) ? SecurityProvider.getSecurityProvider() : securityProvider_;

    // The checks run in this order, so the first missing piece is the one reported.
    if (keyEncryptionAlgorithm_ == null)
      throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");

    if (kek == null)
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");

    if (key == null)
      throw new NullPointerException("Cannot encrypt a null key!");

    try {
      // Overwrites any earlier encrypted key. The same parameters must be available when
      // decrypting.
      encryptedKey = sp.wrapKey(key, keyEncryptionAlgorithm_, kek, algorithmParameters);
    } catch (Exception kee) {
      throw new CMSException("Unable to encrypt the symmetric key: "+kee.getMessage());
    }
  }

  /**
   * Get the encrypted key of this KEKRecipientInfo object.
   *
   * @return The encrypted key.
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  /**
   * Get the encrypted key of this KEKRecipientInfo object belonging
   * to the given recipient.
   *
   * @return The encrypted key.
   * @exception CMSException If the given recipient is not supported.
   */
  public byte[] getEncryptedKey(KeyIdentifier recipientID) throws CMSException {
    // A null identifier skips the check and returns the key.
    if ((recipientID != null) && !isRecipientInfoFor(recipientID))
      throw new CMSException("KEKRecipientInfo does not belong to given recipient.");
    return encryptedKey;
  }

  /**
   * Get the recipient identifier associated with this KEKRecipientInfo object.
   *
   * @return The key-encryption-key identifer associated with this KEKRecipientInfo object.
   */
  public KeyIdentifier getRecipientIdentifier() {
    return kekIdentifier;
  }

  /**
   * Get the only recipient identifier associated with this KEKRecipientInfo object
   * in an array.
   *
   * @return The key-encryption-key identifer associated with this KEKRecipientInfo object
   * within an array.
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // A KEK recipient has exactly one identifier, so the array always has a single element.
    return new KeyIdentifier[] { kekIdentifier };
  }

  /**
   * Test if this KEKRecipientInfo object will be used for the recipient
   * represented by the KeyIdentifier specified as argument.
   *
   * @return true If this KEKRecipientInfo object holds key encryption key
   * only for the recipient represented by the specified identifier.
   * @return false otherwise.
   */
  public boolean isRecipientInfoFor(KeyIdentifier recipientIdentifier) {
    // kekIdentifier must be set, because the call is made on it. Matching uses
    // KEKIdentifier.equals, so the date and OtherKeyAttribute must also match.
    return kekIdentifier.equals(recipientIdentifier);
  }

  /**
   * Since the KEKRecipientInfo does not support certificate identifiers this
   * method will always return <code>null</code>.
   * 
   * @param c The certificate that is checked for a match.
   *
   * @return null
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate c) {
      return null;
  }

  /**
   * Convert this KEKRecipientInfo object to a ASN.1 representation.
   *
   * @return The KEKRecipientInfo object as an ASN.1 Object.
   * @exception NullPointerException If the kek identifier, algorithm or encrypted key is not set.
   */
  public ASN1Object toASN1Object() {
    // All three fields are required by the SEQUENCE. They are checked before anything is built.
    if (kekIdentifier == null) throw new NullPointerException("kekid field of this KEKRecipientInfo not set!");
    if (keyEncryptionAlgorithm_ == null) throw new NullPointerException("keyEncryptionAlgorithm field of this KEKRecipientInfo not set!");    
    if (encryptedKey == null) throw new NullPointerException("encryptedKey field of this KEKRecipientInfo not set!");    

    SEQUENCE seq = new SEQUENCE();
    // The order must match decode: version, kekid, algorithm, then encrypted key.
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(kekIdentifier.toASN1Object());
    seq.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(encryptedKey));
    return seq;
  }

  /**
   * Get a string representation of this KEKRecipientInfo object.
   *
   * @return A string representation of this KEKRecipientInfo object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("version: "+version_+"\n");
    sb.append("kekid: "+kekIdentifier+"\n");
    sb.append("keyEncryptionAlgorithm: "+keyEncryptionAlgorithm_+"\n");    
    // Only the first five bytes of the encrypted key are shown.
    sb.append("encryptedKey: "+((encryptedKey == null) ? "not set" : Util.toString(encryptedKey, 0, 5))+"...");
    return sb.toString();
  }

}
