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

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Recipient info for password based key management. It is encoded as
 * SEQUENCE of version INTEGER, an optional [0] implicitly tagged key
 * derivation algorithm, the key encryption algorithm and the encrypted
 * key as OCTET STRING.
 */
public class PasswordRecipientInfo extends RecipientInfo {

  /**
   * Debug flag.
   */
  private static boolean debug_ = false;

  static {
    // Debug output stays off unless both the global CMS debug mode and this local flag are true.
    debug_ = DebugCMS.getDebugMode() && debug_; // final evaluation
  }

  /**
   * The algorithm used to derive the key encryption key from the password.
   */
  AlgorithmID keyDerivationAlgorithm;

  /**
   * Key encryption key. This key is used to encrypt the symmetric key used
   * for encrypting the content.
   */
  Key keyEncryptionKey;
  
  /**
   * The encrypted content-encryption key. 
   */
  byte[] encryptedKey;
  
  /**
   * Parameters for the key-wrap cipher; on decoding they are derived from the key encryption
   * algorithm, and left null when that fails.
   */
  AlgorithmParameters algorithmParameters;

  /**
   * Creates an empty PasswordRecipientInfo.
   */
  public PasswordRecipientInfo() {
    // Version 0 is written into the encoding by toASN1Object.
    version_ = 0;
  }

  /**
   * Reconstructs a PasswordRecipientInfo.
   * 
   * @param asn1 the ASN.1 type to parse.
   * @throws CodingException if the ASN.1 does not conforms a valid 
   *          PasswordRecipientInfo. 
   */
  public PasswordRecipientInfo(ASN1Object asn1) throws CodingException {
    this();
    
    decode(asn1);
  }

  /**
   * Reconstructs a PasswordRecipientInfo.
   * 
   * @param asn1 the ASN.1 type to parse.
   * @param securityProvider the security provider.
   * @throws CodingException if the ASN.1 does not conforms a valid 
   *          PasswordRecipientInfo. 
   */
  public PasswordRecipientInfo(ASN1Object asn1, SecurityProvider securityProvider) 
    throws CodingException
  {
    this();
    
    this.securityProvider_ = securityProvider;
    decode(asn1);
  }

  /**
   * Creates a new PasswordRecipientInfo from the specified keyEncryptionAlgorithm,
   * derivation algorithm. and encrypted key. 
   * 
   * @param keyDerivationAlgorithm the algorithm ID for the password derivation. This
   *     argument may be null.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param encryptedKey The encrypted key.
   */
  public PasswordRecipientInfo(AlgorithmID keyDerivationAlgorithm, 
                               AlgorithmID keyEncryptionAlgorithm, 
                               byte[] encryptedKey)
  {
    this();

    if (keyDerivationAlgorithm != null) {
      // Algorithm IDs are cloned so later changes by the caller do not alter this recipient info;
      // the encrypted key array is stored as given.
      this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    }
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }   

  /**
   * Creates a new PasswordRecipientInfo object from the given KeyEncryptionAlgorithmID
   * and key encryption key.
   * 
   * @param keyEncryptionAlgorithm the key encryption algorithm ID.
   * @param keyEncryptionKey the key encryption key.
   */
  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, Key keyEncryptionKey) {
    this(keyEncryptionAlgorithm, keyEncryptionKey, null);
  }

  /**
   * Creates a new PasswordRecipientInfo from the given KeyEncryptionAlgorithmID
   * and key encryption key.
   * 
   * @param keyEncryptionAlgorithm the key encryption algorithm ID.
   * @param keyEncryptionKey the key encryption key.
   * @param algorithmParameters the (optional) algorithm parameters.
   */
  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, 
                               Key keyEncryptionKey, 
                               AlgorithmParameters algorithmParameters)
  {
    this();

    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.keyEncryptionKey = keyEncryptionKey;
    this.algorithmParameters = algorithmParameters;
  }
  
  /**
   * Creates a new PasswordRecipientInfo from the specified encryption algorithm and
   * the ecrypted key. 
   *  
   * <p><b>Note:</b> This constructor is to be used, when an encrypted key exists, that 
   * has been encrypted to produce this recipient info. The only useful method is the 
   * <code>decryptKey(char[])</code> method. 
   * 
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param encryptedKey the encrypted key.
   */
  public PasswordRecipientInfo(AlgorithmID keyEncryptionAlgorithm, byte[] encryptedKey) {
    this();

    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.encryptedKey = encryptedKey;
  }  
  
  /**
   * Creates a new PasswordRecipientInfo from the given parameters.
   * 
   * @param password the password to use for deriving the key encryption key.
   * @param keyDerivationAlgorithm the key derivation algorithm.
   * @param keyDerivationAlgorithmParameterSpec the key derivation algorithm parameter spec.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param algorithmParameters the algorithm parameters, which will be set for the 
   *    Cipher to wrap the symmetric content-encryption key.
   * 
   * @throws NoSuchAlgorithmException if the requested key or parameter generator speced by 
   *    the keyEncryptionAlgorithm is not available.
   * @throws InvalidAlgorithmParameterException
   */
  public PasswordRecipientInfo(char[] password,
                               AlgorithmID keyDerivationAlgorithm, 
                               AlgorithmParameterSpec keyDerivationAlgorithmParameterSpec,
                               AlgorithmID keyEncryptionAlgorithm,
                               AlgorithmParameters algorithmParameters) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
  {
    // A null provider means the default SecurityProvider is used for key derivation.
    this(password, keyDerivationAlgorithm, keyDerivationAlgorithmParameterSpec, keyEncryptionAlgorithm, algorithmParameters, null);
  }

  /**
   * Creates a new PasswordRecipientInfo from the given parameters.
   * 
   * @param password the password to use for deriving the key encryption key.
   * @param keyDerivationAlgorithm the key derivation algorithm.
   * @param keyDerivationAlgorithmParameterSpec the key derivation algorithm parameter spec.
   * @param keyEncryptionAlgorithm the key encryption algorithm.
   * @param algorithmParameters the algorithm parameters, which will be set for the 
   *    Cipher to wrap the symmetric content-encryption key.
   * @param securityProvider the security provider to use for key derivation.
   * 
   * @throws NoSuchAlgorithmException if the requested key or parameter generator speced by 
   *    the keyEncryptionAlgorithm is not available.
   * @throws InvalidAlgorithmParameterException
   */
  public PasswordRecipientInfo(char[] password,
                               AlgorithmID keyDerivationAlgorithm, 
                               AlgorithmParameterSpec keyDerivationAlgorithmParameterSpec,
                               AlgorithmID keyEncryptionAlgorithm,
                               AlgorithmParameters algorithmParameters,
                               SecurityProvider securityProvider) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
  {
    this();

    this.securityProvider_ = securityProvider;
    
    SecurityProvider provider = securityProvider_;    
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    // Unlike the other constructors, a null derivation algorithm is not allowed here and fails on
    // clone.
    this.keyDerivationAlgorithm = (AlgorithmID) keyDerivationAlgorithm.clone();
    this.keyEncryptionAlgorithm_ = (AlgorithmID) keyEncryptionAlgorithm.clone();
    this.algorithmParameters = algorithmParameters;
    
    // The derived key is kept only in memory; the password itself is not stored.
    this.keyEncryptionKey = provider.deriveKey(password, this.keyDerivationAlgorithm, keyDerivationAlgorithmParameterSpec);
  }  
  
  /**
   * @see RecipientInfo#decode(ASN1Object)
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    SecurityProvider provider = securityProvider_;
    
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    
    int index = 0;
    
    // The version is always the first component and is read without checking the ASN.1 type.
    this.version_ = ((BigInteger)asn1.getComponentAt(index).getValue()).intValue();
    index++;

    // Four components mean the optional [0] key derivation algorithm is present; three mean it is
    // absent.
    if (asn1.countComponents() == 4) {

      CON_SPEC conSpec = (CON_SPEC) asn1.getComponentAt(index);
      // The [0] tag replaces the SEQUENCE tag of the AlgorithmID, so the content must be re-read
      // as a SEQUENCE before parsing.
      conSpec.forceImplicitlyTagged(ASN.SEQUENCE);

      index++;

      this.keyDerivationAlgorithm = new AlgorithmID((ASN1Object)conSpec.getValue());     
    }

    this.keyEncryptionAlgorithm_ = new AlgorithmID(asn1.getComponentAt(index));
    index++;

    this.encryptedKey = (byte[])asn1.getComponentAt(index).getValue();

    try {
      // Parameter lookup failure is not fatal; unwrapping then runs with null parameters.
      this.algorithmParameters = provider.getAlgorithmParameters(this.keyEncryptionAlgorithm_);
    }
    catch (Exception ignore) {
      if (debug_) {
        System.out.println("Cannot create AlgorithmParameters for " + this.keyEncryptionAlgorithm_.getAlgorithm().getName());
      }
    }

  }

  /**
   * @see RecipientInfo#decryptKey(Key,KeyIdentifier,String)
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier keyIdentifier, String keyAlgorithmName)
    throws CMSException, InvalidKeyException
  {
    SecurityProvider provider = securityProvider_;
    
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    try {
      String algorithmName = keyAlgorithmName;
      
      // Without an explicit name, the key algorithm is taken from the text after "Wrap" in the raw
      // implementation name; indexOf returns -1, giving 3, when "Wrap" is absent, and a name
      // ending in "Wrap" leaves nothing to take, so both cases keep the given name.
      if (algorithmName == null || algorithmName.equalsIgnoreCase("RAW")) {
        String rawImplementationName = keyEncryptionAlgorithm_.getRawImplementationName();
        
        // Guess the key algorithm name from the part of the raw
        // implementation name that follows "Wrap".
        int indexOfWrap = rawImplementationName.indexOf("Wrap") + 4;
        if ((indexOfWrap != 3) && (indexOfWrap < rawImplementationName.length())) {
          algorithmName = rawImplementationName.substring(indexOfWrap);
        }
        
      }
      
      // The privateKey argument is the key encryption key here, as the password methods pass the
      // derived key.
      return provider.unwrapKey(encryptedKey, keyEncryptionAlgorithm_, privateKey, algorithmParameters, algorithmName);
    }
    catch (Exception e) {
      throw new CMSException("Unable to decrypt encrypted content-encryption key: " + e.getMessage());
    }
  }

  /**
   * Decrypt the encrypted key with the given password.
   * 
   * @param password the password to use for decryption.
   * @return the decrypted key.
   * @throws CMSException if decryption fails.
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  public SecretKey decryptKey(char[] password) 
    throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
    // Reuses the derivation algorithm from the encoding; it is null when the [0] field was absent.
    return decryptKey(password, this.keyDerivationAlgorithm, null, null);
  }

  /**
   * Decrypt the encrypted key with the given password.
   * 
   * @param password the password to use for decryption.
   * @return the decrypted key.
   * @throws CMSException if decryption fails.
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  public SecretKey decryptKey(char[] password, 
                              AlgorithmID keyDerivationAlgorithm, 
                              AlgorithmParameterSpec keyDerivationAlgorithmParameterSpec,
                              String keyAlgorithmName) 
    throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException 
  {
    SecurityProvider provider = securityProvider_;
    
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    
    // The derived key replaces any key encryption key set earlier, so a later encryptKey uses it.
    this.keyEncryptionKey = provider.deriveKey(password, keyDerivationAlgorithm, keyDerivationAlgorithmParameterSpec);
    return decryptKey(this.keyEncryptionKey, null, keyAlgorithmName);
  }

  /**
   * Decrypt the encrypted key with the given password.
   * 
   * @param password the password to use for decryption.
   * @return the decrypted key.
   * @throws CMSException if decryption fails.
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   */
  public SecretKey decryptKey(char[] password, String keyAlgorithmName) 
    throws CMSException, InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException 
  {
    return decryptKey(password, this.keyDerivationAlgorithm, null, keyAlgorithmName);
  }

  /**
   * @see RecipientInfo#encryptKey(SecretKey)
   */
  public void encryptKey(SecretKey keyToBeEncrypted) 
    throws CMSException
  {
    SecurityProvider provider = securityProvider_;
    
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }

    // The message says content-encryption algorithm, but the field checked is the key encryption
    // algorithm.
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Content-encryption algorithm is not set!");
    }

    if (this.keyEncryptionKey == null) {
      throw new NullPointerException("Unable to encrypt symmetric key. Key encryption key is not set!");
    }
    
    if (keyToBeEncrypted == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }
    
    try {      
      // The wrapped result replaces any encrypted key decoded or set before.
      this.encryptedKey = provider.wrapKey(keyToBeEncrypted, 
                                           this.keyEncryptionAlgorithm_,
                                           this.keyEncryptionKey, 
                                           this.algorithmParameters);
    }
    catch (Exception e) {
      throw new CMSException("Unable to encrypt the symmetric key: " + e.getMessage());
    }
  }

  /**
   * Returns the encrypted content-encryption key.
   * 
   * @return the encrypted content-encryption key. 
   */
  public byte[] getEncryptedKey() {
    return this.encryptedKey;
  }
  
  /**
   * @see RecipientInfo#getEncryptedKey(KeyIdentifier)
   */
  public byte[] getEncryptedKey(KeyIdentifier keyIdentifier) 
    throws CMSException
  {
    // The identifier is ignored because a password recipient has a single encrypted key.
    return this.encryptedKey;
  }

  /**
   * Returns the key derivation algorithm.
   * 
   * @return the key derivation algorithm.
   */
  public AlgorithmID getKeyDerivationAlgorithm() {
    return this.keyDerivationAlgorithm;
  }
  
  /**
   * @see RecipientInfo#getRecipientIdentifiers()
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    // Password recipients carry no key identifiers, so none of the identifier lookups can match.
    return new KeyIdentifier[0];
  }

  /**
   * @see RecipientInfo#isRecipientInfoFor(KeyIdentifier)
   */
  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) {
    return false;
  }

  /**
   * @see RecipientInfo#isRecipientInfoFor(X509Certificate)
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return null;
  }

  /**
   * Returns the ASN.1 object for this object.
   */
  public ASN1Object toASN1Object() {
    if (this.keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this PasswordRecipientInfo not set!");
    }
    if (this.encryptedKey == null) {
      throw new NullPointerException("encryptedKey field of this PasswordRecipientInfo not set!");
    }

    ConstructedType asn1 = new SEQUENCE();
    asn1.addComponent(new INTEGER(this.version_));

    // The derivation algorithm is optional; omitting it gives the three-component form that decode
    // expects.
    if (this.keyDerivationAlgorithm != null) {
      asn1.addComponent(new CON_SPEC(0, this.keyDerivationAlgorithm.toASN1Object(), true));
    }

    asn1.addComponent(this.keyEncryptionAlgorithm_.toASN1Object());
    asn1.addComponent(new OCTET_STRING(this.encryptedKey));

    return asn1;
  }

  /**
   * The string representation of this PasswordRecipientInfo.
   * 
   * @return the string representation of this PasswordRecipientInfo.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("version: " + this.version_ + "\n");
    if (this.keyDerivationAlgorithm != null) {
      buf.append("keyDerivationAlgorithm: " + this.keyDerivationAlgorithm + "\n");
    }
    buf.append("keyEncryptionAlgorithm: " + this.keyEncryptionAlgorithm_ + "\n");
    // Only the first 5 bytes of the encrypted key are shown.
    buf.append("encryptedKey: " + ((this.encryptedKey == null) ? "not set" : Util.toString(this.encryptedKey, 0, 5)) + "...");
    return buf.toString();
  }
  
}
