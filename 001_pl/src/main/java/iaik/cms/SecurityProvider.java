package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityProvider {

  private static boolean debug = false; 

  private static final HashMap algorithmIds = new HashMap();

  public static final int SIGNATURE_NONE = 0;
  public static final int SIGNATURE_SIGN = 1;
  public static final int SIGNATURE_VERIFY = 2;
  public static final int CIPHER_NONE = 0;
  public static final int CIPHER_ENCRYPT = 1;
  public static final int CIPHER_DECRYPT = 2;
  public static final int CIPHER_WRAP = 3;
  public static final int CIPHER_UNWRAP = 4;
  public static final int COMPRESS = 0;
  public static final int DECOMPRESS = 1;
  public static final String IMPLEMENTATION_NAME_DSA = "SHA-1/DSA";
  public static final String IMPLEMENTATION_NAME_ECDSA = "ECDSA";
  public static final String IMPLEMENTATION_NAME_ECDSA_PLAIN = "ECDSAPlain";
  public static final String IMPLEMENTATION_NAME_RSA_PSS = "RSASSA-PSS";
  public static final String IMPLEMENTATION_NAME_RSA = "RSA";
  public static final String IMPLEMENTATION_NAME_RSA_OAEP = "RSAES-OAEP";
  public static final String IMPLEMENTATION_NAME_PBKDF2 = "PBKDF2";
  public static final String IMPLEMENTATION_NAME_PWRI_KEK = "PWRI-KEK";
  public static final String ALG_DIGEST_MD5 = "MD5";
  public static final String ALG_DIGEST_SHA = "SHA";
  public static final String ALG_HMAC_MD5 = "HmacMD5";
  public static final String ALG_HMAC_SHA = "HmacSHA1";
  public static final String ALG_SIGNATURE_SHADSA = "SHA1withDSA";
  public static final String ALG_SIGNATURE_RAWDSA = "RawDSA";
  public static final String ALG_SIGNATURE_RAWECDSA = "RawECDSA";
  public static final String ALG_SIGNATURE_RAWECDSA_PLAIN = "RawECDSAPlain";
  public static final String ALG_SIGNATURE_RAWRSAPSS = "RawRSASSA-PSS";
  public static final String ALG_KEYEX_DH = "DH";
  public static final String ALG_KEYEX_ESDH = "ESDH";
  public static final String ALG_KEYEX_SSDH = "SSDH";
  public static final String ALG_CIPHER_RSA = "RSA/ECB/PKCS1Padding";
  public static final String ALG_CIPHER_RSA_SIGN = "RSA/ECB/PKCS1Padding/Sign";
  public static final String ALG_CIPHER_RSA_VERIFY = "RSA/ECB/PKCS1Padding/Verify";
  public static final String ALG_CIPHER_RSA_ENCRYPT = "RSA/ECB/PKCS1Padding/Encrypt";
  public static final String ALG_CIPHER_RSA_DECRYPT = "RSA/ECB/PKCS1Padding/Decrypt";

  private static SecurityProvider defaultProvider;

  protected String providerName_;

  protected SecureRandom random_;

  static {

    // The flag starts false, so the AND keeps debug output off regardless of DebugCMS.
    debug &= DebugCMS.getDebugMode();


    // Lookup table for getMicAlgs: keys must be upper case because lookupAlgorithmId upper-cases
    // its input before the get; names and dotted OIDs map to the same identifier.
    algorithmIds.put("MD5", AlgorithmID.md5);
    algorithmIds.put("RSA-MD5", AlgorithmID.md5);
    algorithmIds.put("1.2.840.113549.2.5", AlgorithmID.md5);
    algorithmIds.put("SHA", AlgorithmID.sha1);
    algorithmIds.put("SHA-1", AlgorithmID.sha1);
    algorithmIds.put("SHA1", AlgorithmID.sha1);
    algorithmIds.put("RSA-SHA1", AlgorithmID.sha1);
    algorithmIds.put("1.3.14.3.2.26", AlgorithmID.sha1);
    algorithmIds.put("SHA-224", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("RSA-SHA224", CMSAlgorithmID.sha224);
    algorithmIds.put("2.16.840.1.101.3.4.2.4", CMSAlgorithmID.sha224);
    algorithmIds.put("SHA-256", AlgorithmID.sha256);
    algorithmIds.put("SHA256", AlgorithmID.sha256);
    algorithmIds.put("RSA-SHA256", AlgorithmID.sha256);
    algorithmIds.put("2.16.840.1.101.3.4.2.1", AlgorithmID.sha256);
    algorithmIds.put("SHA-384", AlgorithmID.sha384);
    algorithmIds.put("SHA384", AlgorithmID.sha384);
    algorithmIds.put("RSA-SHA384", AlgorithmID.sha384);
    algorithmIds.put("2.16.840.1.101.3.4.2.2", AlgorithmID.sha384);
    algorithmIds.put("SHA-512", AlgorithmID.sha512);
    algorithmIds.put("SHA512", AlgorithmID.sha512);
    algorithmIds.put("RSA-SHA512", AlgorithmID.sha512);
    algorithmIds.put("2.16.840.1.101.3.4.2.3", AlgorithmID.sha512);
    algorithmIds.put("RIPEMD128", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD-128", AlgorithmID.ripeMd128);
    algorithmIds.put("1.3.36.3.2.2", AlgorithmID.ripeMd128);
    algorithmIds.put("RIPEMD160", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD-160", AlgorithmID.ripeMd160);
    algorithmIds.put("1.3.36.3.2.1", AlgorithmID.ripeMd160);
    algorithmIds.put("RIPEMD256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("RIPEMD-256", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("1.3.36.3.2.3", CMSAlgorithmID.ripeMd256);
    algorithmIds.put("WHIRLPOOL", CMSAlgorithmID.whirlpool);
    algorithmIds.put("1.0.10118.3.0.55", CMSAlgorithmID.whirlpool);

  } /* static */


  /**
   * No provider name means every lookup uses the default provider order.
   */
  public SecurityProvider() {

    this(null);

  } /* SecurityProvider */


  public SecurityProvider(String providerName) {

    providerName_ = providerName;

  } /* SecurityProvider */


  /**
   * Create a message authentication code.
   * 
   * @param macAlgorithm  The algorithm ID.
   * @param macKey  The key for the MAC algorithm.
   * @param macParameters  An algorithm parameter spec or <code>null</code>
   * @param macInValue  The value to be authenticated.
   * @return  The MAC value.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public byte[] calculateMac(AlgorithmID macAlgorithm, Key macKey,
    AlgorithmParameterSpec macParameters, byte[] macInValue)
    throws InvalidKeyException, NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    // Null key and data are rejected here since getMac would skip init for a null key.
    if (macKey == null) {

      throw new NullPointerException("Mac key must not be null!");

    } /* if */

    if (macInValue == null) {

      throw new NullPointerException("Cannot calculate MAC from null data!");

    } /* if */

    return getMac(macAlgorithm, macKey, macParameters).doFinal(macInValue);

  } /* calculateMac */



  /**
   * Calculate the shared secret for a key agreement.
   * 
   * @param keyAgreementAlgorithm  The key agreement algorithm.
   * @param privateKey  The private key of this participant.
   * @param publicKey  The public key if the other participant.
   * @param parameters  Algorithm parameter spec for this algorithm.
   * @return  The shared secret.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public byte[] calculateSharedSecret(AlgorithmID keyAgreementAlgorithm,
    Key privateKey, Key publicKey, AlgorithmParameterSpec parameters)
    throws InvalidKeyException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException{

    KeyAgreement keyAgreement = null;

    // A failure with the named provider is swallowed and the default provider is used instead.
    if (providerName_ != null) {
      try {
        keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance(
          providerName_);
      } catch (Exception ex) {

        // in this case we will use the default
        keyAgreement = null;

      } /* catch */
    } /* if */

    if (keyAgreement == null) {
      keyAgreement = keyAgreementAlgorithm.getKeyAgreementInstance();
    } /* if */

    // A supplied spec is used together with the random source; the phase is marked final because
    // only two parties take part.
    if (parameters != null) {
      keyAgreement.init(privateKey, parameters, getSecureRandom());
    } else {
      keyAgreement.init(privateKey, getSecureRandom());
    } /* else */

    keyAgreement.doPhase(publicKey, true);
    return keyAgreement.generateSecret();

  } /* calculateSharedSecret */


  /**
   * Create a signature value from a hash value.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param digestAlgorithm  The digest algorithm, if the one in
   *   <code>signatureAlgorithm</code> is not suitable.
   * @param key  The signature private key.
   * @param hashValue  The hash.
   * @return  The signature value.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception SignatureException  If an error occurs while creating the
   *   signature value.
   */
  public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm,
    AlgorithmID digestAlgorithm, PrivateKey key, byte[] hashValue)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    byte[] signerSignature = null;

    String jceSigAlg = signatureAlgorithm.getImplementationName();

    // allowRaw is true here, so both "RSA" and any name ending in "/RSA" (such as a
    // digest-with-RSA name) take the PKCS#1 path: the hash is wrapped in a DER DigestInfo and
    // encrypted with the private key, which yields a PKCS#1 v1.5 signature without hashing again.
    if (isRsaAlgorithm(jceSigAlg, true)) {

      // digestAlgorithm, not the digest inside signatureAlgorithm, names the hash in the
      // DigestInfo; the verifier checks this same field, so both sides must pass the digest that
      // actually produced hashValue.
      byte[] derDigest = new DigestInfo(digestAlgorithm, hashValue).
        toByteArray();
      try {
        // The "/Sign" suffix is stripped by getCipher(String, ...), so this uses plain
        // "RSA/ECB/PKCS1Padding"; the suffix only lets subclasses tell a signing use from key
        // encryption.
        Cipher cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_SIGN,
          Cipher.ENCRYPT_MODE, key, (AlgorithmParameters) null);
        signerSignature = cipher.doFinal(derDigest);

      } catch (Exception ex) {
        throw new SignatureException("Cannot calculate RSA siganture: " +
          ex.toString());
      } /* catch */

    } else if (jceSigAlg.equals(
      SecurityProvider.IMPLEMENTATION_NAME_RSA_PSS)) {

      // Cipher.ENCRYPT_MODE is 1, the same value as SIGNATURE_SIGN, so getSignature runs initSign
      // on this engine; the verify paths pass Cipher.DECRYPT_MODE, which is 2 and equals
      // SIGNATURE_VERIFY.
      Signature sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWRSAPSS, 
        Cipher.ENCRYPT_MODE, key);
      AlgorithmParameterSpec params = null;
      try {
        // Parameters found in the algorithm ID take precedence; in this class
        // getAlgorithmParameterSpec always returns null, so unless a subclass overrides it the
        // engine keeps its own defaults.
        params = getAlgorithmParameterSpec(signatureAlgorithm);
        if (params != null) {
          SecurityProvider.setSignatureParameters(sig, params);
        } /* if */
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException(
          "Error getting PSS parameters from algorithm ID: " + ex.toString());
      }

      // With no explicit parameters the engine's defaults are copied back into signatureAlgorithm
      // so the encoded identifier tells the verifier which PSS settings were used; failure is
      // tolerated and only logged in debug mode, leaving the identifier unchanged.
      if (params == null) {

        try {
          AlgorithmParameters parameters = getSignatureParameters(sig);
          if (parameters != null) {
            signatureAlgorithm.setAlgorithmParameters(parameters);
          } /* if */
        } catch (Exception ex) {
          // ignore it
          if (debug)  {
            System.out.println("Error getting and setting PSS algorithm parameters: ");
            ex.printStackTrace();
          } /* if */
        } /* catch */

      } /* if */

      // Raw engines take the finished hash as their input and do not hash it again, so hashValue
      // length must match what the key and parameters expect.
      sig.update(hashValue);
      signerSignature = sig.sign();

    } else if (jceSigAlg.equals(SecurityProvider.IMPLEMENTATION_NAME_DSA) ||
      jceSigAlg.equals("SHA/DSA") ||
      jceSigAlg.equals("SHA224withDSA") ||
      jceSigAlg.equals("SHA256withDSA") ||
      jceSigAlg.equals("SHA384withDSA") ||
      jceSigAlg.equals("SHA512withDSA") ||
      jceSigAlg.equals("DSA")) {
      // the hash is given, so it is signed with raw DSA

      Signature sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWDSA,
        Cipher.ENCRYPT_MODE, key);
      sig.update(hashValue);
      signerSignature = sig.sign();

    } else if (jceSigAlg.indexOf("ECDSA") != -1) {

      Signature sig;
      if (jceSigAlg.indexOf("ECDSAPlain") == -1) {
        sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA,
          Cipher.ENCRYPT_MODE, key);
      } else {
        sig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA_PLAIN,
          Cipher.ENCRYPT_MODE, key);
      } /* else */

      sig.update(hashValue);
      signerSignature = sig.sign();

    } else {
      // Unknown implementation names fail with the algorithm's name rather than the implementation
      // name, so the message shows the identifier from the message.
      throw new NoSuchAlgorithmException("Algorithm " +
        signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    } /* else */

    return signerSignature;

  } /* calculateSignatureFromHash */


  /**
   * Create a signature value from the signed attributes.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param digestAlgorithm  The digest algorithm, if the one in
   *   <code>signatureAlgorithm</code> is not suitable.
   * @param key  The signature private key.
   * @param signedAttrs  The encoded signed attributes.
   * @return  The signature value.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception SignatureException  If an error occurs while creating the
   *   signature value.
   */
  public byte[] calculateSignatureFromSignedAttributes(
    AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
    PrivateKey key, byte[] signedAttrs) throws NoSuchAlgorithmException,
      InvalidKeyException, SignatureException {

    String jceSigAlg = signatureAlgorithm.getImplementationName();

    // RSA is diverted to the hash path so that the DigestInfo is built with digestAlgorithm
    // explicitly; all other algorithms are handed the whole encoded attributes and hash
    // internally.
    if (SecurityProvider.isRsaAlgorithm(jceSigAlg, true)) {

      byte[] messageDigest = getHash(digestAlgorithm, signedAttrs);
      return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm,
        key, messageDigest);

    } /* if */

    // Uses the full signature algorithm (with its own digest), so here digestAlgorithm plays no
    // part for non-RSA keys.
    Signature sig = getSignature(signatureAlgorithm, Cipher.ENCRYPT_MODE, key);
    AlgorithmParameterSpec params = null;
    try {
      params = getAlgorithmParameterSpec(signatureAlgorithm);
      if (params != null) {
        SecurityProvider.setSignatureParameters(sig, params);
      } /* if */
    } catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException("Error getting parameters" +
        " from algorithm ID: " + ex.toString());
    }

    // Same write-back of engine defaults as in the PSS branch; the identifier object passed in is
    // modified in place.
    if (params == null) {
      try {
        AlgorithmParameters parameters = getSignatureParameters(sig);
        if (parameters != null) {
          signatureAlgorithm.setAlgorithmParameters(parameters);
        } /* if */
      } catch (Exception ex) {
        // ignore it
        if (debug) {
          System.out.println("Error getting and setting signature algorithm" +
            " parameters: ");
          ex.printStackTrace();
        } /* if */
      } /* catch */
    } /* if */

    sig.update(signedAttrs);
    return sig.sign();

  } /* calculateSignatureFromSignedAttributes */


  /**
   * Check whether domain parameters for two asymmetric keys are the same.
   * 
   * @param privateKey  The private key.
   * @param publicKey  The public key.
   * @exception InvalidParameterException  If the key parameters mismatch.
   */
  public void checkDomainParameters(PrivateKey privateKey, 
    PublicKey publicKey) throws InvalidParameterException {

    // DH keys carry their domain parameters as p and g, compared directly; if either key lacks
    // parameters the check passes silently.
    if (privateKey.getAlgorithm().equalsIgnoreCase(
      SecurityProvider.ALG_KEYEX_DH)) {

      DHKey senderKey = (DHPrivateKey) privateKey;
      DHKey recipientKey = (DHPublicKey) publicKey;

      DHParameterSpec senderParams = senderKey.getParams();
      DHParameterSpec recipientParams = recipientKey.getParams();

      if (senderParams != null && recipientParams != null) {

        if (!senderParams.getP().equals(recipientParams.getP()) ||
          !senderParams.getG().equals(recipientParams.getG())) {
          throw new InvalidParameterException("Different domain parameters" +
            " for DH!");
        } /* if */

      } /* if */

    } else {
      // DSA/ECDSA/(ESDH?)
      try {

        // For other key types the parameters are read from the encodings: a PKCS#8 private key has
        // its AlgorithmIdentifier at index 1 (after the version), an X.509 public key at index 0.
        ASN1Object senderASN1 = DerCoder.decode(privateKey.getEncoded());
        AlgorithmID algID = new AlgorithmID(senderASN1.getComponentAt(1));
        ASN1Object senderParam = algID.getParameter();

        if (senderParam != null) {

          // only check if first key has parameters, they might be
          // omitted in an X509 encoding
          ASN1Object recipientASN1 = DerCoder.decode(publicKey.getEncoded());
          algID = new AlgorithmID(recipientASN1.getComponentAt(0));
          ASN1Object recipientParam = algID.getParameter();

          if (recipientParam != null) {
            // Parameters are compared as DER bytes, so two different but equivalent encodings
            // count as a mismatch.
            if (!CryptoUtils.equalsBlock(DerCoder.encode(senderParam),
              DerCoder.encode(recipientParam))) {
              throw new InvalidParameterException("Different domain parameters" +
                " for "+privateKey.getAlgorithm());
            } /* if */
          } /* if */

        } /* if */

      } catch (Exception ex) {
        throw new InvalidParameterException("Different domain parameters" +
          " for "+privateKey.getAlgorithm());

      } /* catch */

    } /* if */

  } /* checkDomainParameters */


  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * Compress data (indefinite length encoding/decoding).
   * 
   * @param compressionAlgorithm  The compression algorithm.
   * @param in  The data to be compressed/decompressed.
   * @param mode  Either <code>SecurityProvider.COMPRESS</code> or
   *   <code>SecurityProvider.DECOMPRESS</code>.
   * @return  The compressed/decompressed data.
   * @exception IOException  If an I/O error occurs.
   */
  public byte[] compress(AlgorithmID compressionAlgorithm, byte[] in, 
    int mode) throws NoSuchAlgorithmException, IOException {

    byte[] out = null;
    // Null input gives null output instead of an exception.
    if (in != null) {

      InputStreamCompressEngine compressEngine =
        getInputStreamCompressEngine(compressionAlgorithm,
        new ByteArrayInputStream(in), mode, 1024);
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      // The whole stream is read into memory, so this suits only data that fits in memory.
      Utils.copyStream(compressEngine.getInputStream(), bOut, null);

      out = bOut.toByteArray();

    } /* if */

    return out;

  } /* compress */




  /**
   * Convert a cipher mode as used in this interface to a Java Cipher mode.
   * 
   * @param mode  One of the constants for cipher mode.
   * @return  The Java cipher mode.
   */
  public static int convertCipherMode(int mode) {

    // Maps CIPHER_ENCRYPT 1 to Cipher.ENCRYPT_MODE, 2 to DECRYPT_MODE, 3 to WRAP_MODE and 4 to
    // UNWRAP_MODE; CIPHER_NONE and unknown values give -1.
    switch(mode){
      case SecurityProvider.CIPHER_ENCRYPT:
        return Cipher.ENCRYPT_MODE;
      case SecurityProvider.CIPHER_DECRYPT:
        return Cipher.DECRYPT_MODE;
      case SecurityProvider.CIPHER_WRAP:
        return Cipher.WRAP_MODE;
      case SecurityProvider.CIPHER_UNWRAP:
        return Cipher.UNWRAP_MODE;
      default:
        return -1;
    } /* switch */

  } /* convertCipherMode */


  /**
   * Create a key encryption key from a key pair by key agreement.
   * 
   * @param keyAgreementAlgorithm  The key agreement algorithm.
   * @param privateKey  The private key of this participant.
   * @param publicKey  The public key of the other participant.
   * @param keyEncryptionAlgorithm  The key encryption algorithm to be used
   *   for encrypting the content encryption key.
   * @param keyLength  The desired length of the key encryption key.
   * @param userKeyingMaterial  Optional user keying material.
   * @param digestAlgorithm  The digest algorithm to be used for the
   *   standardized key derivation function.
   * @return  The key encryption key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public SecretKey createSharedKeyEncryptionKey(
    AlgorithmID keyAgreementAlgorithm, PrivateKey privateKey,
    PublicKey publicKey, AlgorithmID keyEncryptionAlgorithm,
    int keyLength, byte[] userKeyingMaterial, String digestAlgorithm)
    throws NoSuchAlgorithmException, InvalidKeyException,
    InvalidAlgorithmParameterException {

    // This base class cannot build any shared key encryption key; ESDH gets its own message and
    // everything else is reported as unsupported.
    if (keyAgreementAlgorithm.equals(AlgorithmID.esdhKeyAgreement)) {
      // ESDH key agreement is provider-specific
      throw new NoSuchAlgorithmException("Cannot provider independently " +
        "init ESDH key agreement ESDHKEKParameterSpec! You may use the " +
        "IaikProvider");
    } /* if */

    throw new NoSuchAlgorithmException("Key Agreement method " +
      keyAgreementAlgorithm.getAlgorithm().getName() + " not supported!");

  } /* createSharedKeyEncryptionKey */


  /**
   * Decrypt a content encryption key.
   * 
   * @param encryptedKey  The encrypted key.
   * @param keyEncryptionAlgorithm  The algorithm used to encrypt the key.
   * @param keyEncryptionKey  The key encryption key.
   * @return  The content encryption key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchPaddingException  If the padding method is not supported.
   * @exception BadPaddingException  If the padding of the key was invalid.
   */
  public SecretKey decryptKey(byte[] encryptedKey,
    AlgorithmID keyEncryptionAlgorithm, PrivateKey keyEncryptionKey)
    throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException,
    BadPaddingException {

    return decryptKey(encryptedKey, keyEncryptionAlgorithm, keyEncryptionKey,
      "RAW");

  } /* decryptKey */


  /**
   * Decrypt a content encryption key.
   * 
   * @param encryptedKey  The encrypted key.
   * @param keyEncryptionAlgorithm  The algorithm used to encrypt the key.
   * @param keyEncryptionKey  The key encryption key.
   * @param cekKeyAlgorithm  The algorithm of the decrypted secret key.
   * @return  The content encryption key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchPaddingException  If the padding method is not supported.
   * @exception BadPaddingException  If the padding of the key was invalid.
   */
  public SecretKey decryptKey(byte[] encryptedKey, 
    AlgorithmID keyEncryptionAlgorithm, PrivateKey keyEncryptionKey,
    String cekKeyAlgorithm) 
    throws NoSuchAlgorithmException, InvalidKeyException,
      NoSuchPaddingException, BadPaddingException {

    // decrypt the key
    byte[] plainKey = null;
    Cipher cipher = null;

    String jceKeyEncAlg = keyEncryptionAlgorithm.getImplementationName();
    try {

      // allowRaw is false, so only exactly "RSA" takes the PKCS#1 cipher path here; names ending
      // in "/RSA" use the identifier's own cipher.
      if (SecurityProvider.isRsaAlgorithm(jceKeyEncAlg, false)) {
        cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_DECRYPT,
          Cipher.DECRYPT_MODE, keyEncryptionKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(keyEncryptionAlgorithm, Cipher.DECRYPT_MODE,
          keyEncryptionKey, (AlgorithmParameters) null);
      } /* else */

      plainKey = cipher.doFinal(encryptedKey);

    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    } /* catch */

    // The decrypted bytes become a key of cekKeyAlgorithm without any length check; the
    // one-argument overload labels it "RAW".
    SecretKey secretKey = new SecretKeySpec(plainKey, cekKeyAlgorithm);
    return secretKey;

  } /* decryptKey */


  /**
   * Derive a key from a password.
   * 
   * @param password  The password.
   * @param keyDerivationAlgorithm  The key derivation algorithm.
   * @param parameters  The key parameters matching the key derivation
   *   algorithm.
   * @return  The derived key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Key deriveKey(char[] password, AlgorithmID keyDerivationAlgorithm,
    AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException,
    InvalidAlgorithmParameterException {

    // Only the algorithm is checked; the password argument is not passed to the key generator
    // here.
    if (keyDerivationAlgorithm == null) {
      throw new NullPointerException("Cannot derive key with null key derivation function!");
    } /* if */

    return getKeyGenerator(keyDerivationAlgorithm, parameters).generateKey();

  } /* deriveKey */


  /**
   * Encrypt a secret key.
   * 
   * @param secretKey  The secret key.
   * @param keyEncryptionAlgorithm  The key encryption algorithm.
   * @param keyEncryptionKey  The key encryption key.
   * @return  The encrypted secret key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchPaddingException  If the padding method is not supported.
   * @exception BadPaddingException  If the padding of the key was invalid.
   */
  public byte[] encryptKey(SecretKey secretKey, 
    AlgorithmID keyEncryptionAlgorithm, PublicKey keyEncryptionKey)
    throws NoSuchAlgorithmException, InvalidKeyException,
      NoSuchPaddingException, BadPaddingException {

    Cipher cipher = null;

    String jceKeyEncAlg = keyEncryptionAlgorithm.getImplementationName();

    try {

      if (SecurityProvider.isRsaAlgorithm(jceKeyEncAlg, false)) {
        cipher = getCipher(SecurityProvider.ALG_CIPHER_RSA_ENCRYPT,
          Cipher.ENCRYPT_MODE, keyEncryptionKey, (AlgorithmParameters) null);
      } else {
        cipher = getCipher(keyEncryptionAlgorithm, Cipher.ENCRYPT_MODE,
          keyEncryptionKey, (AlgorithmParameters) null);
      } /* else */
      // The key's encoded bytes are encrypted, so secretKey must provide an encoding.
      return cipher.doFinal(secretKey.getEncoded());

    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException("Invalid parameters: " + ex.getMessage());
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException("Illegal block size: " + ex.getMessage());
    } /* catch */

  } /* encryptKey */


  /**
   * Generate a symmetric key.
   * 
   * @param cipherAlgorithm  The symmetric cipher algorithm.
   * @param length  The desired key length or -1.
   * @return  The symmetric key.
   * @exception NoSuchAlgorithmException  If the cipher algorithm is not
   *   supported.
   * @exception InvalidParameterException  If the key length is not supported.
   */
  public SecretKey generateKey(AlgorithmID cipherAlgorithm, int length)
    throws NoSuchAlgorithmException {

    KeyGenerator kg = getKeyGenerator(cipherAlgorithm, length);
    return kg.generateKey();

  } /* generateKey */


  /**
   * Generate a symmetric key.
   * 
   * @param cipherAlgorithm  The symmetric cipher algorithm.
   * @param parameters  The algorithm parameters.
   * @return  The symmetric key.
   * @exception NoSuchAlgorithmException  If the cipher algorithm is not
   *   supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public SecretKey generateKey(AlgorithmID cipherAlgorithm,
    AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException,
    InvalidAlgorithmParameterException {

    KeyGenerator kg = getKeyGenerator(cipherAlgorithm, parameters);
    return kg.generateKey();

  } /* generateKey */


  /**
   * Generate a key agreement key pair.
   * 
   * @param keyPairAlgorithm  The required asymmetric algorithm.
   * @param publicKey  The public key of the sender.
   * @return  The key pair.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the public key of the sender has an
   *   invalid format.
   * @exception InvalidAlgorithmParameterException  If the public key of the
   *   sender contains unsupported key parameters.
   */
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyPairAlgorithm,
    PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException,
    InvalidAlgorithmParameterException {

    // Always fails in this class; a key pair with parameters taken from a public key needs a
    // provider-specific subclass.
    throw new NoSuchAlgorithmException("Cannot provider independently " +
      "init key agreement key pair generator with parameters from public key!");

  } /* generateKeyAgreementKeyPair */


  /**
   * Get the public key of a key agreement originator.
   * 
   * @param publicKey  The public key.
   * @return  ASN.1 representation of the key agreement originator.
   * @exception CMSException  If the key encoding cannot be decoded.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey)
    throws CMSException {

    try {

      return DerCoder.decode(publicKey.getEncoded());

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    } /* catch */

  } /* getASN1OriginatorPublicKey */


  /**
   * Get the algorithm parameter spec appropriate to the algorithm id.
   * 
   * @param algorithmID  The algorithm ID.
   * @return  The algorithm parameter spec or <code>null</code> if no spec
   *   is required.
   * @exception InvalidParameterSpecException  If the creation of the
   *   parameter spec failed.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec(
    AlgorithmID algorithmID) throws InvalidParameterSpecException {

    // Base implementation has no mapping from identifiers to specs; callers treat null as use the
    // engine's defaults.
    return null;

  } /* getAlgorithmParameterSpec */


  /**
   * Get algorithm parameters.
   * 
   * @param algorithmID  The algorithm ID.
   * @return  The algorithm parameters or <code>null</code> if none are
   *   required/provided.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported
   *   or no corresponding algorithm parameters are needed.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmID)
    throws NoSuchAlgorithmException {

    // Provider-specific lookup first; any exception, not only a missing algorithm, falls back to
    // the default provider.
    if (providerName_ != null) {
      try {
        return algorithmID.getAlgorithmParameters(null, providerName_);
      } catch (Exception ex) {
        // will return default provider instance
      } /* catch */
    } /* if */

    return algorithmID.getAlgorithmParameters();

  } /* getAlgorithmParameters */

  
  /**
   * Get algorithm parameters.
   * 
   * @param algorithmID  The algorithm ID.
   * @param providerName  The name of the security provider.
   * @return  The algorithm parameters or <code>null</code> if none are
   *   required/provided.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported
   *   or no corresponding algorithm parameters are needed.
   */
  public AlgorithmParameters getAlgorithmParameters(AlgorithmID algorithmID,
    String providerName) throws NoSuchAlgorithmException {

    return algorithmID.getAlgorithmParameters(providerName, providerName_);

  } /* getAlgorithmParameters */
  
  /**
   * Get algorithm parameters
   * @param alg  the algorithm name string
   * @return  The algorithm parameters, or <code>null</code> if no provider
   *   name is set.
   * @throws NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public AlgorithmParameters getAlgorithmParameters(String alg) throws NoSuchAlgorithmException {
    
	  AlgorithmParameters spec = null;
	  
	  // With no provider name set this returns null without looking up the default provider.
	  if(providerName_ != null) {      
      // we have a provider, try this first
      try {
    	  spec = AlgorithmParameters.getInstance(alg, providerName_);
      } catch(Exception ex) {
        // will try default provider
    	spec = AlgorithmParameters.getInstance(alg);
      } //catch
    } //if
	  
	return spec;
  } /* getAlgorithmParameters */

  /**
   * Get an authenticcated cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public AuthCipherEngine getAuthCipherEngine(AlgorithmID encryptionAlgorithm,
  	int mode, Key key, AlgorithmParameters algorithmParameters,
  	byte[] authenticatedData) throws NoSuchAlgorithmException,
  	InvalidKeyException, InvalidAlgorithmParameterException {
  	
  	DefaultAuthCipherEngine engine = new DefaultAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameters);
    // Engines for encrypt or wrap copy their parameters into the identifier only if it has none
    // yet, so a parameter already set by the cipher path is not overwritten.
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getAuthCipherEngine */


  /**
   * Get an authenticcated cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public AuthCipherEngine getAuthCipherEngine(AlgorithmID encryptionAlgorithm,
  	int mode, Key key, AlgorithmParameterSpec algorithmParameterSpec,
  	byte[] authenticatedData) throws NoSuchAlgorithmException,
  	InvalidKeyException, InvalidAlgorithmParameterException {
  	
  	DefaultAuthCipherEngine engine = new DefaultAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameterSpec);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getAuthCipherEngine */


  /**
   * Get a ByteArrayAuthCipherEngine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameters algorithmParameters, byte[] authenticatedData)
  	throws NoSuchAlgorithmException, InvalidKeyException,
  	InvalidAlgorithmParameterException {
  	
  	DefaultByteArrayAuthCipherEngine engine =
  		new DefaultByteArrayAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameters);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getByteArrayAuthCipherEngine */


  /**
   * Get a ByteArrayAuthCipherEngine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public ByteArrayAuthCipherEngine getByteArrayAuthCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameterSpec algorithmParameterSpec, byte[] authenticatedData)
  	throws NoSuchAlgorithmException, InvalidKeyException,
  	InvalidAlgorithmParameterException {
  	
  	DefaultByteArrayAuthCipherEngine engine =
  		new DefaultByteArrayAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameterSpec);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getByteArrayAuthCipherEngine */


  /**
   * Get a ByteArrayCipherEngine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The byte array cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException,
  	InvalidKeyException, InvalidAlgorithmParameterException {
  	
  	DefaultByteArrayCipherEngine engine =
      new DefaultByteArrayCipherEngine();
	  engine.setSecurityProvider(this);
	  engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameters);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getByteArrayCipherEngine */


  /**
   * Get a ByteArrayCipherEngine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The byte array cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public ByteArrayCipherEngine getByteArrayCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameterSpec algorithmParameterSpec)
    throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {
  	
  	DefaultByteArrayCipherEngine engine =
      new DefaultByteArrayCipherEngine();
	  engine.setSecurityProvider(this);
	  engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameterSpec);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getByteArrayCipherEngine */


  /**
   * Get a cipher.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The cipher.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Cipher getCipher(AlgorithmID encryptionAlgorithm, int mode, Key key,
    AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException {
	    
    Cipher cipher = null;

    // When no parameters are given, the provider's defaults for the identifier are tried first;
    // null from there sends the call to the spec-based overload, which also reads an IV from the
    // identifier when decrypting.
    if (algorithmParameters == null) {
      // try to get default parameters
      algorithmParameters = getAlgorithmParameters(encryptionAlgorithm);
    } /* if */

    if (algorithmParameters == null) {

      cipher = getCipher(encryptionAlgorithm, mode, key,
        (AlgorithmParameterSpec) null);

    } else {

      if(providerName_ != null) {
      
        // we have a provider, try this first
        try {
          cipher = encryptionAlgorithm.getCipherInstance(providerName_);
        } catch(Exception ex) {
          // will try default provider
          cipher = null;
        } /* catch */
      } /* if */

      if (cipher == null) {
        cipher = encryptionAlgorithm.getCipherInstance();
      } /* if */

      // With CIPHER_NONE the cipher is returned uninitialised and the identifier is left
      // untouched.
      if (mode != CIPHER_NONE) {
        cipher.init(SecurityProvider.convertCipherMode(mode), key,
          algorithmParameters, getSecureRandom());
        // On encrypt or wrap the parameters the cipher actually used (for example a freshly
        // generated IV) are written back into the identifier, so the encoded message carries what
        // the recipient needs to decrypt.
        if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
          // must use saved provider parameters, not default parameters
          AlgorithmParameters cipherParameters = cipher.getParameters();
          if (cipherParameters != null) {
            encryptionAlgorithm.setAlgorithmParameters(cipherParameters);
          } else if (encryptionAlgorithm.getParameter() == null) {
            if (algorithmParameters != null) {
              encryptionAlgorithm.setAlgorithmParameters(algorithmParameters);
            } else {
              byte[] iv = cipher.getIV();
              if (iv != null) {
                encryptionAlgorithm.setParameter(new OCTET_STRING(iv));
              } /* if */
            } /* else */
          }
        } /* if */
      } /* if */

    } /* else */
    
    return cipher;
	  
  } /* getCipher */


  /**
   * Get a cipher.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The cipher.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Cipher getCipher(AlgorithmID encryptionAlgorithm, int mode, Key key,
    AlgorithmParameterSpec algorithmParameterSpec)
    throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException{

    // convertCipherMode returns -1 for CIPHER_NONE or unknown values; the value is only used when
    // mode is not CIPHER_NONE.
    int jceMode = convertCipherMode(mode);

    Cipher encryptionCipher = null;

    if (providerName_ != null) {
      
      // we have a provider first
      try {
        encryptionCipher = encryptionAlgorithm.getCipherInstance(
          providerName_);
      } catch (Exception ex) {
        // will use default provider
        encryptionCipher = null;
      } /* catch */
    } /* if */

    if (encryptionCipher == null) {
      encryptionCipher = encryptionAlgorithm.getCipherInstance();
    } /* if */

    if (mode != CIPHER_NONE) {

      if (algorithmParameterSpec == null) {

        // try to get default parameters
        try {
          algorithmParameterSpec = getAlgorithmParameterSpec(
            encryptionAlgorithm);
        } catch (InvalidParameterSpecException ex) {
          throw new InvalidAlgorithmParameterException("Error getting " +
            "parameters from AlgorithmID: " + ex.getMessage());
        } /* catch */

      } /* if */

      // For decrypt or unwrap without a spec, an OCTET STRING parameter is taken as the IV and
      // ASN.1 NULL as no parameters; any other structure cannot be interpreted here and fails.
      if (((mode == CIPHER_DECRYPT) || (mode == CIPHER_UNWRAP)) &&
        (algorithmParameterSpec == null)) {

        ASN1Object parameter = encryptionAlgorithm.getParameter();
        if (parameter != null) {
          if (parameter.isA(ASN.OCTET_STRING)) {
            algorithmParameterSpec = new IvParameterSpec(
              (byte[]) parameter.getValue());
          } else if (parameter.isA(ASN.NULL)) {
            // this is okay, no parameters
          } else {
            throw new InvalidAlgorithmParameterException("Cannot initialize " +
              "cipher with unknown parameters from AlgorithmID!");
          } /* if */
        } /* if */
      } /* if */

      encryptionCipher.init(jceMode, key, algorithmParameterSpec,
        getSecureRandom());

      // Same write-back as in the AlgorithmParameters overload: the cipher's real parameters
      // replace whatever the identifier held, and a bare IV is used only when the identifier has
      // no parameter yet.
      if ((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) {
        // must use saved provider parameters, not default parameters
        AlgorithmParameters algorithmParameters = encryptionCipher.
          getParameters();
        if (algorithmParameters != null) {
          encryptionAlgorithm.setAlgorithmParameters(algorithmParameters);
        } else if (encryptionAlgorithm.getParameter() == null) {
          byte[] iv = encryptionCipher.getIV();
          if (iv != null) {
            encryptionAlgorithm.setParameter(new OCTET_STRING(iv));
          } /* if */
        } /* if */
      } /* if */

    } /* if */

    return encryptionCipher;

  } /* getCipher */


  /**
   * Get a cipher.
   * 
   * @param algorithm  A cipher algorithm string.
   * @param mode  The mode of operation of the cipher
   *   (encryption or decryption).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The cipher.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Cipher getCipher(String algorithm, int mode, Key key,
    AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException,
    InvalidKeyException, InvalidAlgorithmParameterException{

    // strip a Sign/Verify/Encrypt/Decrypt suffix from the RSA transformation
    if (algorithm.startsWith(ALG_CIPHER_RSA)) {
      algorithm = ALG_CIPHER_RSA;
    } /* if */

    Cipher cipher = createCipher(algorithm, providerName_);

    if (mode != CIPHER_NONE) {

      int jMode = convertCipherMode(mode);
      if (algorithmParameters == null) {
        cipher.init(jMode, key, getSecureRandom());
      } else {
        cipher.init(jMode, key, algorithmParameters, getSecureRandom());
      } /* else */

    } /* if */

    return cipher;

  } /* getCipher */


  /**
   * Get a cipher.
   * 
   * @param algorithm  A cipher algorithm string.
   * @param mode  The mode of operation of the cipher
   *   (encryption or decryption).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The cipher.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Cipher getCipher(String algorithm, int mode, Key key,
    AlgorithmParameterSpec algorithmParameterSpec)
    throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException{

    // strip a Sign/Verify/Encrypt/Decrypt suffix from the RSA transformation
    if (algorithm.startsWith(ALG_CIPHER_RSA)) {
      algorithm = ALG_CIPHER_RSA;
    } /* if */

    Cipher cipher = createCipher(algorithm, providerName_);

    if (mode != CIPHER_NONE) {

      int jMode = convertCipherMode(mode);
      if (algorithmParameterSpec == null) {
        cipher.init(jMode, key, getSecureRandom());
      } else {
        cipher.init(jMode, key, algorithmParameterSpec, getSecureRandom());
      } /* else */

    } /* if */

    return cipher;

  } /* getCipher */


  /**
   * Create a new cipher with an algorithm identified by string and
   * security provider name.
   * 
   * @param transformation  The algorithm string.
   * @param providerName  The security provider name.
   * @return  The cipher.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  Cipher createCipher(String transformation, String providerName)
    throws NoSuchAlgorithmException {

    Cipher cipher = null;

    // The providerName argument is not read; the instance's providerName_ chooses the provider,
    // and any failure with it falls back to the default provider lookup.
    if (providerName_ != null) {
      try {
        cipher = Cipher.getInstance(transformation, providerName_);
      } catch (Exception ex) {
        // will use default provider
        cipher = null;
      } /* catch */
    } /* if */

    if (cipher == null) {
      try {
        cipher = Cipher.getInstance(transformation);
      } catch(NoSuchPaddingException ex) {
        throw new NoSuchAlgorithmException(ex.toString());
      } /* catch */
    } /* if */

    return cipher;

  } /* createCipher */


  /**
   * Calculate a message digest.
   * 
   * @param id  The digest algorithm ID.
   * @param data  The data to be digested.
   * @return  The hash value.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public byte[] getHash(AlgorithmID id, byte[] data)
    throws NoSuchAlgorithmException {

    MessageDigest md = getMessageDigest(id);
    return md.digest(data);

  } /* getHash */


  /**
   * Get an authenticcated cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameters algorithmParameters, byte[] authenticatedData)
  	throws NoSuchAlgorithmException, InvalidKeyException,
  	InvalidAlgorithmParameterException {
  	
  	DefaultInputStreamAuthCipherEngine engine =
  		new DefaultInputStreamAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameters);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getInputStreamAuthCipherEngine */


  /**
   * Get an authenticcated cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @param authenticatedData  Data protected but not encrypted (optional),
   *   or <code>null</code>.
   * @return  The authenticated cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public InputStreamAuthCipherEngine getInputStreamAuthCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameterSpec algorithmParameterSpec, byte[] authenticatedData)
  	throws NoSuchAlgorithmException, InvalidKeyException,
  	InvalidAlgorithmParameterException {
  	
  	DefaultInputStreamAuthCipherEngine engine =
  		new DefaultInputStreamAuthCipherEngine();
	  engine.setSecurityProvider(this);
    engine.setAdditionalAuthData(authenticatedData);
    engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameterSpec);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getInputStreamAuthCipherEngine */


  /**
   * Get an input stream cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameters  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The input stream cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameters algorithmParameters) throws NoSuchAlgorithmException,
  	InvalidKeyException, InvalidAlgorithmParameterException {
  	
  	DefaultInputStreamCipherEngine engine =
      new DefaultInputStreamCipherEngine();
	  engine.setSecurityProvider(this);
	  engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameters);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getInputStreamCipherEngine */


  /**
   * Get an input stream cipher engine.
   * 
   * @param encryptionAlgorithm  The algorithm used for encryption.
   * @param mode  The mode of operation of the cipher
   *   (encryption, decryption, wrapping, or unwrapping).
   * @param key  The symmetric key.
   * @param algorithmParameterSpec  Required algorithm parameters or
   *   <code>null</code>.
   * @return  The input stream cipher engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public InputStreamCipherEngine getInputStreamCipherEngine(
  	AlgorithmID encryptionAlgorithm, int mode, Key key,
  	AlgorithmParameterSpec algorithmParameterSpec)
    throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {
  	
  	DefaultInputStreamCipherEngine engine =
      new DefaultInputStreamCipherEngine();
	  engine.setSecurityProvider(this);
	  engine.initCipher(encryptionAlgorithm, mode, key, algorithmParameterSpec);
    if (((mode == CIPHER_ENCRYPT) || (mode == CIPHER_WRAP)) &&
      (encryptionAlgorithm.getParameter() == null)) {
      AlgorithmParameters parameters = engine.getParameters();
      if (parameters != null) {
        encryptionAlgorithm.setAlgorithmParameters(parameters);
      } /* if */
    } /* if */
	  return engine;
	  
  } /* getInputStreamCipherEngine */


  /**
   * Get an input stream compress/decompress engine.
   * 
   * @param compressionAlgorithm  The compression algorithm.
   * @param in  The input stream to be compressed/decompressed.
   * @param mode  Either <code>SecurityProvider.COMPRESS</code> or
   *   <code>SecurityProvider.DECOMPRESS</code>.
   * @param bufferSize  The buffer size used for compression/decompression.
   * @return  The compressing/decompressing input stream.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public InputStreamCompressEngine getInputStreamCompressEngine(
    AlgorithmID compressionAlgorithm, InputStream in, int mode,
    int bufferSize) throws NoSuchAlgorithmException {

    // Only zlib is known; every other identifier is unsupported.
    if (compressionAlgorithm.equals(CMSAlgorithmID.zlib_compress)) {
      return new ZlibInputStreamCompressEngine(in, mode, bufferSize);
    } /* if */

    throw new NoSuchAlgorithmException("Algorithm " +
      compressionAlgorithm.getAlgorithm().getName() +
      " not available!");

  } /* getInputStreamCompressEngine */


  /**
   * Get an input stream hash engine.
   * 
   * @param digestAlgorithm  The digest algorithm.
   * @param in  The input stream to be hashed.
   * @return  The input stream hashing engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public InputStreamHashEngine getInputStreamHashEngine(
    AlgorithmID digestAlgorithm, InputStream in)
    throws NoSuchAlgorithmException {

    MessageDigest md = getMessageDigest(digestAlgorithm);
    return new InputStreamHashEngineImpl(in, md);

  } /* getInputStreamHashEngine */


  /**
   * Get an input stream mac engine.
   * 
   * @param macAlgorithm  the mac algorithm.
   * @param macKey  The key for the MAC algorithm.
   * @param parameters  An algorithm parameter spec or <code>null</code>
   * @param in  The input stream to be authenticated.
   * @return  The input stream mac engine.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public InputStreamMacEngine getInputStreamMacEngine(AlgorithmID macAlgorithm,
    Key macKey, AlgorithmParameterSpec parameters, InputStream in)
    throws InvalidKeyException, NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    // Checked here because getMac accepts a null key and would return an uninitialised Mac.
    if (macKey == null) {

      throw new NullPointerException("Mac key must not be null!");

    } /* if */

    Mac mac = getMac(macAlgorithm, macKey, parameters);

    return new InputStreamMacEngineImpl(in, mac);

  } /* getInputStreamMacEngine */


  /**
   * Get a KeyAgreement object.
   * 
   * @param algorithm  The key agreement algorithm.
   * @param privateKey  The private key.
   * @param parameters  Algorithm parameters or <code>null</code>.
   * @return  The key agreement object.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public KeyAgreement getKeyAgreement(AlgorithmID algorithm,
    Key privateKey, AlgorithmParameterSpec parameters) throws InvalidKeyException,
    InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    KeyAgreement keyAgreement = null;

    if (providerName_ != null) {
      try {
        keyAgreement = algorithm.getKeyAgreementInstance(
          providerName_);
      } catch (Exception ex) {

        // in this case we will use the default
        keyAgreement = null;

      } /* catch */
    } /* if */

    if (keyAgreement == null) {
      keyAgreement = algorithm.getKeyAgreementInstance();
    } /* if */

    if (parameters != null) {
      keyAgreement.init(privateKey, parameters, getSecureRandom());
    } else {
      keyAgreement.init(privateKey, getSecureRandom());
    } /* else */

    return keyAgreement;

  } /* getKeyAgreement */


  /**
   * Get a key factory.
   * 
   * @param algorithm  The key algorithm.
   * @return  The key factory.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public KeyFactory getKeyFactory(AlgorithmID algorithm)
    throws NoSuchAlgorithmException {

    if (providerName_ != null) {
      try {
        return algorithm.getKeyFactoryInstance(providerName_);
      } catch (Exception ex) {
        // will use default provider
      } /* catch */
    } /* if */

    return algorithm.getKeyFactoryInstance();

  } /* getKeyFactory */


  /**
   * Get a key generator.
   * 
   * @param algorithm  The key generator algorithm.
   * @param length  The desired length of the key (or -1).
   * @return  The key generator.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm, int length)
    throws NoSuchAlgorithmException {

    KeyGenerator keygen = null;

    if (providerName_ != null) {

      // we have a provider, try this first
      try {
        keygen = algorithm.getKeyGeneratorInstance(providerName_);
      } catch(Exception ex) {
        // will try default provider
        keygen = null;
      } /* catch */

    } /* if */

    if (keygen == null) {
      keygen = algorithm.getKeyGeneratorInstance();
    } /* if */

    // for AES without a given length, use the key size of the algorithm
    if (length == -1) {
      if (algorithm.equals(AlgorithmID.aes256_CBC)) {
        length = 256;
      } else if (algorithm.equals(AlgorithmID.aes192_CBC)) {
        length = 192;
      } else if (algorithm.equals(AlgorithmID.aes128_CBC)) {
        length = 128;
      } /* else */
    } /* if */

    if (length == -1) {
      keygen.init(getSecureRandom());
    } else {
      keygen.init(length, getSecureRandom());
    } /* else */

    return keygen;

  } /* getKeyGenerator */


  /**
   * Get a key generator.
   * 
   * @param algorithm  The key generator algorithm.
   * @param parameters  Algorithm parameter spec (never <code>null</code>).
   * @return  The key generator.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public KeyGenerator getKeyGenerator(AlgorithmID algorithm,
    AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException,
    InvalidAlgorithmParameterException {

    KeyGenerator keygen = null;

    if (providerName_ != null) {

      // we have a provider, try this first
      try {
        keygen = algorithm.getKeyGeneratorInstance(providerName_);
      } catch(Exception ex) {
        // will try default provider
        keygen = null;
      } /* catch */

    } /* if */

    if (keygen == null) {
      keygen = algorithm.getKeyGeneratorInstance();
    } /* if */

    // parameters is passed straight to init, so a null spec reaches the key generator as is.
    keygen.init(parameters, getSecureRandom());

    return keygen;

  } /* getKeyGenerator */


  /**
   * Get the key length for some kind of key.
   * 
   * @param key  The key.
   * @return  The length of the key (in bits for asymmetric keys, in bytes
   *   for secret keys).
   */
  public int getKeyLength(Key key) {

    if (key instanceof PublicKey) {

      return getKeyLength((PublicKey) key);

    } else if (key instanceof PrivateKey) {

      return getKeyLength((PrivateKey) key);

    } else if (key instanceof SecretKey) {

      // Secret keys report their length in bytes, unlike the asymmetric overloads, which report
      // bits; a 16-byte AES key gives 16, a 2048-bit RSA key gives 2048.
      return ((SecretKey) key).getEncoded().length;

    } /* else */

    throw new IllegalArgumentException("Unsupported key: " + key.getAlgorithm() +
      "(" + key.getFormat() + ")");

  } /* getKeyLength */


  /**
   * Get the key length for an asymmetric private key.
   * 
   * @param key  The private key.
   * @return  The length of the key in bits.
   */
  public int getKeyLength(PrivateKey key) {

    if (key instanceof RSAPrivateKey) {

      return ((RSAPrivateKey) key).getModulus().bitLength();

    } else if (key instanceof DHPrivateKey) {

      // DH and DSA lengths are the bit length of the prime p, not of the private value.
      return ((DHPrivateKey) key).getParams().getP().bitLength();

    } else if (key instanceof DSAPrivateKey) {

      return ((DSAPrivateKey) key).getParams().getP().bitLength();

    } /* if */

    throw new IllegalArgumentException("Unsupported private key type: " +
      key.getAlgorithm());

  } /* getKeyLength */


  /**
   * Get the key length for an asymmetric public key.
   * 
   * @param key  The public key.
   * @return  The length of the key in bits.
   */
  public int getKeyLength(PublicKey key) {

    if (key instanceof RSAPublicKey) {

      return ((RSAPublicKey) key).getModulus().bitLength();

    } else if (key instanceof DHPublicKey) {

      return ((DHPublicKey) key).getParams().getP().bitLength();

    } else if (key instanceof DSAPublicKey) {

      return ((DSAPublicKey) key).getParams().getP().bitLength();

    } /* if */

    throw new IllegalArgumentException("Unsupported public key type: " +
      key.getAlgorithm());

  } /* getKeyLength */


  /**
   * Get a key pair generator.
   * 
   * @param algorithm  The asymmetric key algorithm.
   * @return  The key pair generator.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public KeyPairGenerator getKeyPairGenerator(AlgorithmID algorithm)
    throws NoSuchAlgorithmException {

    if (providerName_ != null) {

      try {
        return algorithm.getKeyPairGeneratorInstance(providerName_);
      } catch(Exception ex) {
        // will use default provider
      } /* catch */

    } /* if */

    return algorithm.getKeyPairGeneratorInstance();

  } /* getKeyPairGenerator */


  /**
   * Get a message authentication code object.
   * 
   * @param macAlgorithm  The algorithm ID.
   * @param macKey  The key for the MAC algorithm.
   * @param macParameters  An algorithm parameter spec or <code>null</code>
   * @return  The MAC object.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Mac getMac(AlgorithmID macAlgorithm, Key macKey,
    AlgorithmParameterSpec macParameters) throws InvalidKeyException,
    NoSuchAlgorithmException, InvalidAlgorithmParameterException {

    Mac mac = null;

    if (providerName_ != null) {

      try {
        mac = macAlgorithm.getMacInstance(providerName_);
      } catch (Exception ex) {
        // will use default provider
        mac = null;
      } /* catch */

    } /* if */

    if (mac == null) {
      mac = macAlgorithm.getMacInstance();
    } /* if */

    // A null key leaves the Mac uninitialised for the caller to init later.
    if (macKey != null) {

      if (macParameters == null) {
        mac.init(macKey);
      } else {
        mac.init(macKey, macParameters);
      } /* else */

    } /* if */

    return mac;

  } /* getMac */


  /**
   * Create a mac engine for an algorithm string.
   *
   * @param macAlgorithm  The designated algorithm.
   * @param macKey  The key for the MAC algorithm.
   * @param macParameters  An algorithm parameter spec or <code>null</code>
   * @return  The authentication code engine.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public Mac getMac(String macAlgorithm, Key macKey,
    AlgorithmParameterSpec macParameters) throws InvalidKeyException,
    NoSuchAlgorithmException, InvalidAlgorithmParameterException {

    Mac mac = null;

    if (providerName_ != null) {

      try {
        mac = Mac.getInstance(macAlgorithm, providerName_);
      } catch(Exception ex) {
        // will use default provider
        mac = null;
      } /* catch */

    } /* if */

    if (mac == null) {
      mac = Mac.getInstance(macAlgorithm);
    } /* if */

    if (macKey != null) {

      if (macParameters == null) {
        mac.init(macKey);
      } else {
        mac.init(macKey, macParameters);
      } /* else */

    } /* if */

    return mac;

  } /* getMac */


  /**
   * Get a message digest object.
   * 
   * @param digestAlgorithm  The digest algorithm.
   * @return  The message digest.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public MessageDigest getMessageDigest(AlgorithmID digestAlgorithm)
    throws NoSuchAlgorithmException {

    if (providerName_ != null) {
      try {
        return digestAlgorithm.getMessageDigestInstance(providerName_);
      } catch (Exception ex) {
        // will use default provider
      } /* catch */
    } /* if */

    return digestAlgorithm.getMessageDigestInstance();

  } /* getMessageDigest */


  /**
   * Get a message digest object.
   * 
   * @param algorithm  The algorithm identifier string.
   * @return  The message digest.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public MessageDigest getMessageDigest(String algorithm)
    throws NoSuchAlgorithmException {

    if (providerName_ != null) {
      try {
        return MessageDigest.getInstance(algorithm, providerName_);
      } catch (Exception ex) {
        // will use default provider
      } /* catch */
    } /* if */

    return MessageDigest.getInstance(algorithm);

  } /* getMessageDigest */




  /**
   * Names are upper-cased in the US locale before lookup, so "sha-256" and "SHA-256" match the
   * same table key and the result does not depend on the default locale.
   */
  private static AlgorithmID lookupAlgorithmId(String algorithm) {

    AlgorithmID id = null;
    if (algorithm != null) {

      algorithm = algorithm.toUpperCase(Locale.US);
      id = (AlgorithmID) algorithmIds.get(algorithm);
      if (id == null) {
        id = AlgorithmID.getAlgorithmID(algorithm);
      } /* if */
      // A clone is returned so callers may change parameters without altering the shared constants
      // held in the table.
      if (id != null) {
        id = (AlgorithmID) id.clone();
      } /* if */

    } /* if */

    return id;

  } /* lookupAlgorithmId */


  /**
   * Get the algorithm IDs derived from a list of algorithm names.
   * 
   * @param algorithms  A comma separated list of algorithm names.
   * @return  The array of algorithm IDs.
   */
  public AlgorithmID[] getMicAlgs(String algorithms) {

    Vector ids = new Vector();

    if (algorithms != null) {

      // Names that neither the table nor AlgorithmID recognise are skipped, so the result can be
      // shorter than the list or empty; a null list gives an empty array.
      StringTokenizer tok = new StringTokenizer(algorithms, ",");
      while (tok.hasMoreTokens()) {
        String algorithm = tok.nextToken().trim();
        AlgorithmID id = lookupAlgorithmId(algorithm);
        if (id != null) {
          ids.addElement(id);
        } /* if */
      } /* while */

    } /* if */

    AlgorithmID[] out = new AlgorithmID[ids.size()];
    ids.copyInto(out);
    return out;

  } /* getMicAlgs */


  /**
   * Get the public key of a key agreement originator.
   * 
   * @param publicKey  ASN.1 representation of the key agreement originator.
   * @return  The public key.
   * @exception CMSException  If the public key cannot be created from its
   *   encoding.
   */
  public PublicKey getOriginatorPublicKey(ASN1Object publicKey)
    throws CMSException {

    KeyFactory keyFactory;
    PublicKey pubKey = null;

    try {

      // The ASN.1 object is re-encoded to DER for X509EncodedKeySpec, and its first component, the
      // AlgorithmIdentifier, chooses the key factory.
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
        DerCoder.encode(publicKey));

      AlgorithmID algID = new AlgorithmID(publicKey.getComponentAt(0));
      keyFactory = getKeyFactory(algID);
      pubKey = keyFactory.generatePublic(keySpec);

    } catch (CodingException ex) {
      throw new CMSException("Cannot create originator public key: " +
        ex.toString());
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException("Cannot get KeyFactory: " + ex.toString());
    } catch (InvalidKeySpecException ex) {
      throw new CMSException("Invalid key encoding: " + ex.toString());
    } /* catch */

    return pubKey;

  } /* getOriginatorPublicKey */


  /**
   * Get an output stream compress/decompress engine.
   * 
   * @param compressionAlgorithm  The compression algorithm.
   * @param out  The output stream to be compressed/decompressed.
   * @param mode  Either <code>SecurityProvider.COMPRESS</code> or
   *   <code>SecurityProvider.DECOMPRESS</code>.
   * @return  The compressing/decompressing output stream.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public OutputStreamCompressEngine getOutputStreamCompressEngine(
    AlgorithmID compressionAlgorithm, OutputStream out, int mode)
    throws NoSuchAlgorithmException {

    if (compressionAlgorithm.equals(CMSAlgorithmID.zlib_compress)) {
      return new ZlibOutputStreamCompressEngine(out, mode);
    } /* if */

    throw new NoSuchAlgorithmException("Algorithm " +
      compressionAlgorithm.getAlgorithm().getName() +
      " not available!");

  } /* getOutputStreamCompressEngine */


  /**
   * Get an output stream hash engine.
   * 
   * @param digestAlgorithm  The digest algorithm.
   * @param out  The output stream to be hashed.
   * @return  The output stream hashing engine.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public OutputStreamHashEngine getOutputStreamHashEngine(
    AlgorithmID digestAlgorithm, OutputStream out)
    throws NoSuchAlgorithmException {

    MessageDigest md = getMessageDigest(digestAlgorithm);
    return new OutputStreamHashEngineImpl(out, md);

  } /* getOutputStreamHashEngine */


  /**
   * Get an output stream mac engine.
   * 
   * @param macAlgorithm  The mac algorithm
   * @param macKey  The key for the MAC algorithm.
   * @param macParameters  An algorithm parameter spec or <code>null</code>
   * @param out  The output stream to be authenticated.
   * @return  The output stream mac engine.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   */
  public OutputStreamMacEngine getOutputStreamMacEngine(AlgorithmID macAlgorithm,
    Key macKey, AlgorithmParameterSpec macParameters, OutputStream out)
    throws InvalidKeyException, NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {

    if (macKey == null) {

      throw new NullPointerException("Mac key must not be null!");

    } /* if */

    Mac mac = getMac(macAlgorithm, macKey, macParameters);

    return new OutputStreamMacEngineImpl(out, mac);

  } /* getOutputStreamMacEngine */


  public Key getPBEKey(char[] password, AlgorithmID pbeID)
    throws NoSuchAlgorithmException,
    InvalidKeySpecException {

    // Only the password goes into the spec; salt and iteration count are left to the key factory.
    PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
    SecretKeyFactory keyFactory = getSecretKeyFactory(pbeID);
    return keyFactory.generateSecret(pbeKeySpec);

  } /* getPBEKey */


  /**
   * Get the name of the security provider responsible for the implementation.
   * 
   * @return  The name of the security provider of <code>null</code>, if a
   *   default security provider is used.
   */
  public String getProviderName() {

    return providerName_;

  } /* getProviderName */


  /**
   * Get a secret key factory.
   * 
   * @param algorithmIdentifier  The algorithm id.
   * @return  The secret key factory.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public SecretKeyFactory getSecretKeyFactory(
    AlgorithmID algorithmIdentifier) throws NoSuchAlgorithmException {

    if (providerName_ != null) {
      try {
        return algorithmIdentifier.getSecretKeyFactoryInstance(providerName_);
      } catch (Exception ex) {
        // will use default provider
      } /* catch */
    } /* if */

    return algorithmIdentifier.getSecretKeyFactoryInstance();

  } /* getSecretKeyFactory */


  /**
   * Get the default secure random.
   * 
   * @return  The secure random generator.
   */
  public SecureRandom getSecureRandom() {

    // Without a generator set, a new SecureRandom is created on every call and not stored.
    SecureRandom rand = random_;
    if (rand == null) {
      rand = new SecureRandom();
    } /* if */

    return rand;

  } /* getSecureRandom */


  /**
   * Get the default security provider.
   * 
   * @return  The associated security provider.
   */
  public static SecurityProvider getSecurityProvider() {

    // Lazy creation is not synchronised; concurrent first calls may each create an instance, and
    // the last assignment wins.
    if (defaultProvider == null) {

      try {
        // The named subclass is loaded reflectively so this class has no compile-time dependency
        // on it; any failure, including a missing class, falls back to this base implementation.
        defaultProvider = (SecurityProvider) Class.forName(
          "iaik.cms.IaikProvider").newInstance();
      } catch (Throwable thr) {}

      if (defaultProvider == null) {
        defaultProvider = new SecurityProvider();
      } /* if */

    } /* if */

    return defaultProvider;

  } /* getSecurityProvider */


  /**
   * Get a signature or verification object.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param mode  Signature or verification mode.
   * @param key  The public or private key.
   * @return  A signature or verification engine.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public Signature getSignature(AlgorithmID signatureAlgorithm, int mode,
    Key key) throws InvalidKeyException, NoSuchAlgorithmException {

    return getSignature(signatureAlgorithm, mode, key, null);

  } /* getSignature */


  /**
   * Get a signature or verification object.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param mode  Signature or verification mode.
   * @param key  The public or private key.
   * @param parameters  Algorithm parameters, which might be <code>null</code>.
   * @return  A signature or verification engine.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   */
  public Signature getSignature(AlgorithmID signatureAlgorithm, int mode,
    Key key, AlgorithmParameterSpec parameters) throws InvalidKeyException,
    NoSuchAlgorithmException {

    Signature sig = null;

    if (providerName_ != null) {

      // we have a provider, try this first
      try {
        sig = signatureAlgorithm.getSignatureInstance(providerName_);
      } catch (Exception ex) {
        // will try default provider
        sig = null;
      } /* catch */

    } /* if */

    if (sig == null) {
      sig = signatureAlgorithm.getSignatureInstance();
    } /* if */

    // Any other mode value returns an uninitialised engine; a key of the wrong kind for the mode
    // fails with ClassCastException.
    if (mode == SIGNATURE_SIGN) {
      sig.initSign((PrivateKey) key, getSecureRandom());
    } else if (mode == SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    } /* else */

    // Parameters are applied after initSign or initVerify.
    if (parameters != null) {
      SecurityProvider.setSignatureParameters(sig, parameters);
    } /* if */

    return sig;

  } /* getSignature */


  /**
   * Get a signature or verification object.
   * 
   * @param algorithm  A signature algorithm string.
   * @param mode  Signature or verification mode.
   * @param key  The public or private key.
   * @return  The signature object.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   */
  public Signature getSignature(String algorithm, int mode, Key key)
    throws NoSuchAlgorithmException, InvalidKeyException {

    return getSignature(algorithm, mode, key, null);

  } /* getSignature */


  /**
   * Get a signature or verification object.
   * 
   * @param algorithm  A signature algorithm string.
   * @param mode  Signature or verification mode.
   * @param key  The public or private key.
   * @param parameters  Algorithm parameters, which might be <code>null</code>.
   * @return  The signature object.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the asymmetric or symmetric key length
   *   is not supported.
   */
  public Signature getSignature(String algorithm, int mode, Key key,
    AlgorithmParameterSpec parameters) throws NoSuchAlgorithmException,
    InvalidKeyException {

    Signature sig = null;

    if (providerName_ != null) {

      // we have a provider, try this first
      try {
        sig = Signature.getInstance(algorithm, providerName_);
      } catch (Exception ex) {
        // will try default provider
        sig = null;
      } /* catch */

    } /* if */

    if (sig == null) {
      sig = Signature.getInstance(algorithm);
    } /* if */

    if (mode == SIGNATURE_SIGN) {
      sig.initSign((PrivateKey) key, getSecureRandom());
    } else if (mode == SIGNATURE_VERIFY) {
      sig.initVerify((PublicKey) key);
    } /* else */

    if (parameters != null) {
      SecurityProvider.setSignatureParameters(sig, parameters);
    } /* if */

    return sig;

  } /* getSignature */


  static Class algorithmParameterSpecClass;
  static Class signatureClass;
  static Class algorithmParametersClass;

  /**
   * Read the parameters of a signature object, using reflection where
   * <code>Signature.getParameters()</code> is available.
   */
  public static AlgorithmParameters getSignatureParameters(Signature sig) {

    AlgorithmParameters params = null;
    boolean jmode2 = false;

    String javaVersion = (String) System.getProperties().get("java.version");

    try {

      if (javaVersion != null) {

        // Plain string comparison of the version property: "1.8" and "11" both compare at or above
        // "1.2" because the first characters are "1" and then '.' or '1'; only the reflective path
        // is tried when this holds, and any failure falls through to the older string-keyed setter
        // below.
        if (javaVersion.compareTo("1.2") >= 0) {

          try {

            Class[] paramClass = new Class[] {
              algorithmParametersClass != null ? algorithmParametersClass :
                (algorithmParametersClass = classForName(
                  "java.security.AlgorithmParameters")) };

            Class jclass = signatureClass != null ? signatureClass :
              (signatureClass = classForName("java.security.Signature"));
            // getParameters is looked up reflectively so this class still loads and runs where the
            // method does not exist; jmode2 is set only when the call returned without throwing,
            // even if it returned null.
            java.lang.reflect.Method m = jclass.getDeclaredMethod("getParameters", 
              null);
            Object p = m.invoke(sig, null);
            params = (java.security.AlgorithmParameters) p;
            jmode2 = true;
    
          } catch (Throwable ignore) {}

        } /* if */

      } /* if */

    } catch (Throwable ex) {}


    // Fallback for runtimes without getParameters: the deprecated string-keyed getParameter is
    // asked with an empty name, and every failure there is swallowed so callers simply see null.
    if (!jmode2) {

      Object par = null;

      try {
        par = sig.getParameter("");
      } catch (Throwable ignore) {}

      if (par != null && params instanceof AlgorithmParameters) {
        params = (AlgorithmParameters) par;
      } /* if */

    } /* if */

    return params;

  } /* getSignatureParameters */


  // true for "RSA"; with allowRaw also for names ending in "/RSA"
  static boolean isRsaAlgorithm(String algorithm, boolean allowRaw) {
    
    // With allowRaw false only the exact name "RSA" counts; with allowRaw true names ending in
    // "/RSA" count too.
    boolean isRsa = algorithm.equals(IMPLEMENTATION_NAME_RSA);
    if (!allowRaw || isRsa) return isRsa;
    return algorithm.endsWith("/RSA");
  } /* isRsaAlgorithm */
  

  /**
   * Set a new secure random.
   * 
   * @param secureRandom  The new secure random generator.
   */
  public void setSecureRandom(SecureRandom secureRandom) {

    random_ = secureRandom;

  } /* setSecureRandom */


  /**
   * Set a new default security provider.
   * 
   * @param provider  The default security provider.
   */
  public static void setSecurityProvider(SecurityProvider provider) {

    SecurityProvider.defaultProvider = provider;

  } /* setSecurityProvider */


  /**
   * Set the parameters of a signature object, using reflection where
   * <code>Signature.setParameter(AlgorithmParameterSpec)</code> is available.
   */
  public static void setSignatureParameters(Signature sig, AlgorithmParameterSpec paramSpec) {
    
    boolean jmode2 = false;
    String javaVersion = (String) System.getProperties().get("java.version");

    try {
      if (javaVersion != null) {

        // Same version test as in getSignatureParameters; with the reflective
        // setParameter(AlgorithmParameterSpec) call succeeding, jmode2 suppresses the deprecated
        // fallback.
        if (javaVersion.compareTo("1.2") >= 0) {

          try {
            
            Class[] paramClass = new Class[] {
              algorithmParameterSpecClass != null ? algorithmParameterSpecClass :
                (algorithmParameterSpecClass = classForName(
                  "java.security.spec.AlgorithmParameterSpec")) };

            Class jclass = signatureClass != null ? signatureClass :
              (signatureClass = classForName("java.security.Signature"));
            java.lang.reflect.Method m = jclass.getDeclaredMethod("setParameter", 
              paramClass);
            
            m.invoke(sig, new Object[]{paramSpec});
            jmode2 = true;

          } catch (Throwable ignore) {}

        } /* if */

      } /* if */

    } catch (Throwable ex) {}

    // Deprecated string-keyed setter: tried first with an empty name, then with null, because
    // engines differ in which key they accept; an exception from the second attempt propagates to
    // the caller.
    if (!jmode2) {
      try {
        sig.setParameter("", paramSpec);
      } catch (Throwable ignore) {
        sig.setParameter(null, paramSpec);
      } /* catch */

    } /* if */
  
  } /* setSignatureParameters */


  /**
   * Unwrap a secret key.
   * 
   * @param wrappedKeyValue  The wrapped key.
   * @param wrappingAlgorithm  The wrapping algorithm.
   * @param unwrappingKey  The unwrapping key.
   * @param unwrappingParameters  The algorithm parameters or
   *   <code>null</code>.
   * @param requiredKeyAlgorithm  Algorithm ID of the unwrapped key or
   *   <code>null</code>.
   * 
   * @return  The unwrapped symmetric key.
   */
  public SecretKey unwrapKey(byte[] wrappedKeyValue, 
    AlgorithmID wrappingAlgorithm, Key unwrappingKey, 
    AlgorithmParameters unwrappingParameters, String requiredKeyAlgorithm)
    throws NoSuchAlgorithmException, InvalidKeyException,
      InvalidAlgorithmParameterException {

    // Unwrap is always requested as a secret key, so the cast holds for what Cipher.unwrap returns
    // with SECRET_KEY.
    return (SecretKey) getCipher(wrappingAlgorithm, SecurityProvider.CIPHER_UNWRAP,
      unwrappingKey, unwrappingParameters).unwrap(wrappedKeyValue,
      requiredKeyAlgorithm, Cipher.SECRET_KEY);

  } /* unwrapKey */


  /**
   * Verify a signature from a given hash value.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param digestAlgorithm  The digest algorithm.
   * @param key  The public key of the signer.
   * @param hashValue  The hash value to be verified.
   * @param sig  The signature.
   * @return  <code>true</code> if the signature is valid.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception SignatureException  If an error occurs while verifying the
   *   signature.
   */
  public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm,
    AlgorithmID digestAlgorithm, PublicKey key, byte[] hashValue, byte[] sig)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    byte[] signerHash = null;
    boolean signerVerify = false;

    String jceSigAlg = signatureAlgorithm.getImplementationName();

    if (isRsaAlgorithm(jceSigAlg, true)) {

      try {
        // RSA verification decrypts the signature with the public key to recover the DER
        // DigestInfo; any failure, including a padding error, becomes a SignatureException.
        Cipher cipher = getCipher(ALG_CIPHER_RSA_VERIFY, 
          Cipher.DECRYPT_MODE, key, (AlgorithmParameters) null);
        signerHash = cipher.doFinal(sig);
      } catch (Exception ex) {
        throw new SignatureException("Cannot verify RSA signature: " +
          ex.toString());
      } /* catch */

      DigestInfo info = null;
      try {
        info = new DigestInfo(signerHash);
      } catch (CodingException ce) {
        throw new SignatureException("Error decoding DigestInfo: " + ce.toString());
      } /* catch */

      // The digest algorithm named inside the signature must match digestAlgorithm, otherwise
      // verification fails even if the bytes match.
      if (!info.checkDigestAlgorithm(digestAlgorithm)) {
        throw new SignatureException("Digest algorithm mismatch!");
      } /* if */

      // Comparison is byte for byte over the whole digest; a hash of a different length never
      // matches.
      signerVerify = CryptoUtils.equalsBlock(hashValue, info.getDigest());

    } else if (jceSigAlg.equals(IMPLEMENTATION_NAME_RSA_PSS)) {

      Signature sSig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWRSAPSS, 
        Cipher.DECRYPT_MODE, key);
      AlgorithmParameterSpec params = null;
      try {
        params = getAlgorithmParameterSpec(signatureAlgorithm);
        if (params != null) {
          SecurityProvider.setSignatureParameters(sSig, params);
        } /* if */
      } catch (InvalidParameterSpecException ex) {
        throw new NoSuchAlgorithmException("Error getting PSS parameters" +
          " from algorithm ID: " + ex.toString());
      }
      sSig.update(hashValue);
      signerVerify = sSig.verify(sig);

    } else if (jceSigAlg.equals(SecurityProvider.IMPLEMENTATION_NAME_DSA) ||
      jceSigAlg.equals("SHA/DSA") ||
      jceSigAlg.equals("SHA224withDSA") ||
      jceSigAlg.equals("SHA256withDSA") ||
      jceSigAlg.equals("SHA384withDSA") ||
      jceSigAlg.equals("SHA512withDSA") ||
      jceSigAlg.equals("DSA")) {

      Signature sSig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWDSA,
        Cipher.DECRYPT_MODE, key);
      sSig.update(hashValue);
      signerVerify = sSig.verify(sig);

    } else if (jceSigAlg.indexOf("ECDSA") != -1) {

      Signature sSig;
      if (jceSigAlg.indexOf("ECDSAPlain") == -1) {
        sSig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA,
          Cipher.DECRYPT_MODE, key);
      } else {
        sSig = getSignature(SecurityProvider.ALG_SIGNATURE_RAWECDSA_PLAIN,
          Cipher.DECRYPT_MODE, key);
      } /* else */
      sSig.update(hashValue);
      signerVerify = sSig.verify(sig);

    } else {
      throw new NoSuchAlgorithmException("Algorithm " +
        signatureAlgorithm.getAlgorithm().getName() + " not supported!");
    } /* else */

    return signerVerify;

  } /* verifySignatureFromHash */


  /**
   * Verify a signature from the signed attributes.
   * 
   * @param signatureAlgorithm  The signature algorithm.
   * @param digestAlgorithm  The digest algorithm.
   * @param key  The public key of the signer.
   * @param signedAttr  The signed attributes.
   * @param sig  The signature.
   * @return  <code>true</code> if the signature is valid.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key length is not supported.
   * @exception SignatureException  If an error occurs while verifying the
   *   signature.
   */
  public boolean verifySignatureFromSignedAttributes(
    AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
    PublicKey key, byte[] signedAttr, byte[] sig)
    throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

    String jceSigAlg = signatureAlgorithm.getImplementationName();

    // RSA verification computes the hash of the attributes with digestAlgorithm and delegates,
    // mirroring the signing side.
    if (SecurityProvider.isRsaAlgorithm(jceSigAlg, true)) {

      byte[] messageDigest = getHash(digestAlgorithm, signedAttr);
      return verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, key,
        messageDigest, sig);

    } /* if */

    // No write-back of parameters on the verify side; the identifier is only read.
    Signature sSig = getSignature(signatureAlgorithm, Cipher.DECRYPT_MODE,
      key);
    AlgorithmParameterSpec params = null;
    try {
      params = getAlgorithmParameterSpec(signatureAlgorithm);
      if (params != null) {
        SecurityProvider.setSignatureParameters(sSig, params);
      } /* if */
    } catch (InvalidParameterSpecException ex) {
      throw new NoSuchAlgorithmException("Error getting parameters" +
        " from algorithm ID: " + ex.toString());
    }

    sSig.update(signedAttr);
    return sSig.verify(sig);

  } /* verifySignatureFromSignedAttributes */


  /**
   * Wrap a secret key.
   * 
   * @param secretKey  The symmetric key to be wrapped.
   * @param wrappingAlgorithm  The wrapping algorithm.
   * @param wrappingKey  The key for wrapping the secret key.
   * @param wrappingParameters  Algorithm parameters or <code>null</code>.
   * @return  The wrapped key.
   * @exception NoSuchAlgorithmException  If the algorithm is not supported.
   * @exception InvalidKeyException  If the key lengths are not supported.
   * @exception InvalidAlgorithmParameterException  If the algorithm parameters
   *   are invalid.
   * @exception IllegalBlockSizeException  If some key material is lost.
   * @exception BadPaddingException  If wrong padding is detected.
   */
  public byte[] wrapKey(SecretKey secretKey, AlgorithmID wrappingAlgorithm,
    Key wrappingKey, AlgorithmParameters wrappingParameters)
    throws NoSuchAlgorithmException, InvalidKeyException, 
    InvalidAlgorithmParameterException, IllegalBlockSizeException,
    BadPaddingException {

    // Wrapping through getCipher with CIPHER_WRAP stores the cipher's parameters in
    // wrappingAlgorithm as a side effect.
    return getCipher(wrappingAlgorithm, CIPHER_WRAP, wrappingKey, 
      wrappingParameters).wrap(secretKey);

  } /* wrapKey */


} /* SecurityProvider */
