package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.provider.ECCProvider;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is an extension of the <code>IaikProvider</code> 
 * class and represents an IAIK ECC security provider. 
 * ECC - Elliptic Curve Cryptography - is included by installing
 * an <code>ECCProvider</code>.
 */
public class IaikEccProvider extends iaik.cms.IaikProvider {

  
  /**
   * ECKA-EG key agreement with X9.63 key derivation, based on SHA256.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.3", "ECKA-EG", "ECDH");

  /**
   * ECKA-EG key agreement with X9.63 key derivation, based on SHA384.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.4", "ECKA-EG", "ECDH");

  /**
   * ECKA-EG key agreement with X9.63 key derivation, based on SHA512.
   */
  public static final AlgorithmID ecka_eg_X963KDF_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.5.1.1.5", "ECKA-EG", "ECDH");

  
  /**
   * Create a new IAIK ECC provider.
   */
  public IaikEccProvider() { 
    // The ECC provider is put at the first position only when it is absent. The second lookup
    // confirms that it is really installed before anything depends on it.
    if (Security.getProvider("IAIK_ECC") == null) {
      Security.insertProviderAt(new ECCProvider(), 1);
    }
    if (Security.getProvider("IAIK_ECC") == null) {
      String error = "Could not add ECC provider! IAIK-ECC crypto provider not installed!";
      System.err.println(error);
      // The constructor cannot throw checked exceptions, so a missing provider stops construction
      // with an unchecked exception.
      throw new RuntimeException(error);
    }
  }


  /**
   * Implements key derivation function defined in ANSI X9.63.
   * 
   * @param sharedSecret
   *          the shared secret itself, aka "Z". Value must not be null.
   * @param keyDataLen
   *          the length in octets of the keying material to be generated.
   *          Value must not be negative.
   * @param sharedInfo
   *          the optional shared information. May be null.
   * @param digestAlgorithm
   *          the digest algorithm to be used, e.g. SHA-1 or SHA-256.
   * @param digestLen
   *          the length (in bytes) of output of the digest algorithm.
   * @return the keying material of the given length in octets
   * @exception NullPointerException
   *              if sharedSecret is null.
   * @exception IllegalArgumentException
   *              if keyDataLen is a negative number.
   * @exception NoSuchAlgorithmException,
   *              if the algorithm is not available.
   */
  private byte[] x963Kdf(byte[] sharedSecret,
                         int keyDataLen,
                         byte[] sharedInfo,
                         String digestAlgorithm,
                         int digestLen)
      throws NoSuchAlgorithmException {
    if (sharedSecret == null) {
      throw new NullPointerException("Shared secret (Z) must not be null.");
    }
    if (keyDataLen < 0) {
      throw new IllegalArgumentException("Keydatalen must not be negative.");
    }

    int sharedSecretLen = sharedSecret.length;
    int sharedInfoLen = 0;
    if (sharedInfo != null) {
      sharedInfoLen = sharedInfo.length;
    }

    // Ceiling division gives the number of digest blocks needed. For example, keyDataLen 16 with
    // digestLen 32 gives 1 block, cut down to 16 bytes at the end. keyDataLen 40 with digestLen 32
    // gives 2 blocks (64 bytes). keyDataLen 0 gives no blocks and an empty result. digestLen must
    // be positive and must not exceed the real output length of the digest, or the copy below
    // fails.
    int iterations = (keyDataLen + digestLen - 1) / digestLen;

    byte[] resultBuffer = new byte[iterations * digestLen];

    // build counter inputs
    byte[] counterInput = new byte[sharedSecretLen + 4 + sharedInfoLen];
    System.arraycopy(sharedSecret, 0, counterInput, 0, sharedSecretLen);
    // counter starts with 1
    counterInput[sharedSecretLen + 3] = (byte) 0x01;
    if (sharedInfo != null) {
      System.arraycopy(sharedInfo, 0, counterInput, sharedSecretLen + 4, sharedInfo.length);
    }

    MessageDigest md = getMessageDigest(digestAlgorithm);

    // key derivation
    for (int i = 0; i < iterations; i++) {
      // digest() resets the MessageDigest, so each block hashes only the current counterInput.
      System.arraycopy(md.digest(counterInput), 0, resultBuffer, digestLen * i,
          digestLen);
      // Advances the 4-byte big-endian counter that sits just after Z. The next block then hashes
      // Z || counter+1 || SharedInfo.
      incrementCounter(counterInput, sharedSecretLen, 4);
    }
    // The derived material and Z-bearing buffers are wiped once they have been copied out.
    CriticalObject.destroy(counterInput);

    // adjust size of result buffer to keyDataLen
    byte[] result = new byte[keyDataLen];
    System.arraycopy(resultBuffer, 0, result, 0, keyDataLen);
    CriticalObject.destroy(resultBuffer);
    return result;
  }
  
  
  public byte[] calculateSharedSecret(AlgorithmID keyAgreementAlgorithm,
                                   Key privateKey,
                                   Key publicKey,
                                   AlgorithmParameterSpec algorithmParameterSpec)
                                                                                                                                                                                                              throws InvalidKeyException,
                                                                                                                                                                                                              InvalidAlgorithmParameterException,
                                                                                                                                                                                                              NoSuchAlgorithmException {
    byte[] sharedSecret = null;
    // An ECCPublicKey holds only the encoded point. The point is rebuilt on the curve of the
    // private key's domain parameters so that the key agreement gets a complete ECPublicKey.
    if (publicKey instanceof ECCPublicKey) {
      if (!(privateKey instanceof ECPrivateKey)) {
        throw new InvalidKeyException("Private key not an ECPrivateKey!");
      }

      try {
        ECDSAParams params = ((ECPrivateKey) privateKey).getParameter();
        if (params == null) {
          throw new InvalidKeyException("Missing parameters in Private!");
        }
        ECPoint pp = new ECPoint(((ECCPublicKey) publicKey).getPublicKeyBytes(), params.getG()
            .getCurve());
        publicKey = new ECPublicKey(params, pp);
      } catch (ECCException e) {
        throw new InvalidKeyException(e.toString());
      }

      // An IAIK_ECC implementation is preferred. If there is none, the call falls back to any
      // installed provider.
      KeyAgreement ka = keyAgreementAlgorithm.getKeyAgreementInstance("IAIK_ECC");
      if (ka == null) {
        ka = keyAgreementAlgorithm.getKeyAgreementInstance();
      }

      if (algorithmParameterSpec != null) {
        ka.init(privateKey, algorithmParameterSpec, getSecureRandom());
      } else {
        ka.init(privateKey, getSecureRandom());
      }

      ka.doPhase(publicKey, true);
      sharedSecret = ka.generateSecret();
    } else {
      sharedSecret = super.calculateSharedSecret(keyAgreementAlgorithm, privateKey, publicKey, algorithmParameterSpec); 
    } 
    return sharedSecret;
  }
  


  public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey)
      throws InvalidParameterException {
    if (privateKey instanceof ECPrivateKey && publicKey instanceof ECPublicKey) {
      ECDSAParameter params = (ECDSAParameter)((ECPrivateKey) privateKey).getParameter();
      ECDSAParameter publicKeyParams = (ECDSAParameter)((ECPublicKey) publicKey).getParameter();
      // The parameters are compared only when both keys carry them. If either side lacks them, the
      // check passes.
      if (params != null && publicKeyParams != null) {
        if (!params.equals(publicKeyParams)) {
          throw new InvalidParameterException("Different domain parameters for ECDH!");
        }
      }
    } else {
      super.checkDomainParameters(privateKey, publicKey);
    }
  }

  
  
  /**
   * Builds the SharedInfo data used as input for the X9.63 key derivation.
   * 
   * @param keyEncryptionAlgorithm
   *          the AlgotrithmID of the key encryption algorithm. Must not be
   *          null, as it is mandatory for ECDH.
   * @param ukm
   *          The optional user keying materal.
   * @param keyEncLen
   *          The length in bits of the wrapped CEK.
   * @return the DER-encoded SharedInfo data, ready for forther use in X.963 key
   *         derivation.
   */
  private static byte[] buildSharedInfo(AlgorithmID keyEncryptionAlgorithm, byte[] ukm, int keyEncLen) {
    if (keyEncryptionAlgorithm == null) {
      throw new NullPointerException("Cannot create SharedInfo. Key encryption algorithm must not be null.");
    }
    if (keyEncLen < 0) {
      throw new IllegalArgumentException("Cannot create SharedInfo. Kek length must not be negative.");
    }
    AlgorithmID nullParamsCopy = null;

    SEQUENCE sharedInfo = new SEQUENCE();
    AlgorithmID keAlgCopy = (AlgorithmID) keyEncryptionAlgorithm.clone();
    ASN1Object algParam = keyEncryptionAlgorithm.getParameter();
    AlgorithmID keConversionAlgorithm;
    // The conversion algorithm's identifier must carry an explicit NULL parameter. A clone is
    // changed so that the caller's AlgorithmID is left as it was. If the identifier already has
    // NULL, it is used directly.
    if (algParam != null && algParam.isA(ASN.NULL)) {
      keConversionAlgorithm = keyEncryptionAlgorithm;
    } else {
      // set NULL parameter
      keConversionAlgorithm = (AlgorithmID) keyEncryptionAlgorithm.clone();
      keConversionAlgorithm.setParameter(new NULL());
    }

    sharedInfo.addComponent(keConversionAlgorithm.toASN1Object());
    // UKM is included as [0] only when given. A null ukm leaves the element out rather than
    // encoding an empty string.
    if (ukm != null) {
      sharedInfo.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm))); // [0] EXPLICIT OCTET
                                                                       // STRING OPTIONAL
    }

    // key encryption key length
    byte[] kerKeyLenBytes = new byte[4];
    // keyEncLen is in bits and is written as a 4-byte value. For example, a 128-bit key encryption
    // key gives the value 128.
    CryptoUtils.spreadIntsToBytes(new int[]{keyEncLen}, 0, kerKeyLenBytes, 0, 1);
    sharedInfo.addComponent(new CON_SPEC(2, new OCTET_STRING(kerKeyLenBytes))); // [2] EXPLICIT
                                                                             // OCTET
                                                                             // STRING

    return DerCoder.encode(sharedInfo);
  }
  

  
  public SecretKey createSharedKeyEncryptionKey(AlgorithmID keConversionAlgorithm,
                                                PrivateKey originatorKey,
                                                PublicKey recipientKey,
                                                AlgorithmID keyEncryptionAlgorithm,
                                                int keyEncLen,
                                                byte[] ukm,
                                                String keyAlg) throws NoSuchAlgorithmException, InvalidKeyException,InvalidAlgorithmParameterException {
    // check supported algorithms
    AlgorithmID nullParamsCopy = null;
    SecretKey key = null;
    // SHA-1 with a 20-byte digest is the default for the sha1kdf schemes, which no branch below
    // overrides.
    String hashAlgorithm = "SHA-1";
    int digestLen = 20;
    // we need to use X.963 KDF
    if (keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme) || 
        keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme) ||
        keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme) ||
        keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme) || 
        keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA256) || 
        keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA384) ||
        keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
      // choose appropriate hash algorithm
      if (keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha256kdf_scheme)) {
        hashAlgorithm = "SHA-256";
        digestLen = 32;
      } else if (keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
        hashAlgorithm = "SHA-256";
        digestLen = 32;
      } else if (keConversionAlgorithm.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha384kdf_scheme)) {
        hashAlgorithm = "SHA-384";
        digestLen = 48;
      } else if (keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA256)) {
        hashAlgorithm = "SHA-256";
        digestLen = 32;
      } else if (keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA384)) {
        hashAlgorithm = "SHA-384";
        digestLen = 48;
      } else if (keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA512)) {
        hashAlgorithm = "SHA-512";
        digestLen = 64;
      }

      // X963 KDF
      byte[] zz = calculateSharedSecret(keConversionAlgorithm, originatorKey, recipientKey, null);
      
      // build sharedInfo, not for the ECKA-EG algorithms
      byte[] sharedInfo = null;
      // The ECKA-EG schemes derive the key from Z alone, with no SharedInfo.
      if (!(keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA256)) &&
          !(keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA384)) &&
          !(keConversionAlgorithm.equals(ecka_eg_X963KDF_SHA512)) ) {
        sharedInfo = buildSharedInfo(keyEncryptionAlgorithm, ukm, keyEncLen);
      }
      
      // generate and adjust key data
      byte[] keyBytes = x963Kdf(zz, keyEncLen / 8, sharedInfo, hashAlgorithm, digestLen);
      
      // create key
      SecretKeySpec secretKeySpec = null;
      // Only InvalidKeySpecException falls back to the plain SecretKeySpec. A missing
      // SecretKeyFactory for keyAlg still throws NoSuchAlgorithmException.
      try {
        secretKeySpec = new SecretKeySpec(keyBytes, keyAlg);
        key = SecretKeyFactory.getInstance(keyAlg).generateSecret(secretKeySpec);
      } catch(InvalidKeySpecException ex) {
        key = secretKeySpec;
      }

    } else {
      // other key agreement algorithms
      key = super.createSharedKeyEncryptionKey(keConversionAlgorithm, 
          originatorKey, recipientKey, keyEncryptionAlgorithm, keyEncLen, ukm, keyAlg);
    }
    
    return key;
  }
  
  
  
  public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlgorithm,
                                          PublicKey recipientKey) throws NoSuchAlgorithmException,
                                          InvalidKeyException, InvalidAlgorithmParameterException {
    KeyPair keyPair = null;

    if (recipientKey instanceof ECPublicKey) {
      ECDSAKeyPairGeneratorImpl keyPairGenerator = null;
      try {
        // The cast relies on IAIK_ECC returning its own ECDSA generator. The ephemeral pair is
        // created on the recipient's domain parameters so that both sides share a curve.
        keyPairGenerator = (ECDSAKeyPairGeneratorImpl) (Object) KeyPairGenerator.getInstance("ECDSA", "IAIK_ECC");
      } catch (NoSuchProviderException ex) {
        // A missing provider is reported as NoSuchAlgorithmException to match this method's
        // declared exceptions.
        throw new NoSuchAlgorithmException("Cannot get ECDH KeyPairGenerator: No such provider: IAIK_ECC");
      }
      keyPairGenerator.initialize(((ECPublicKey) recipientKey).getParameter(), getSecureRandom());
      keyPair = keyPairGenerator.generateKeyPair();
    } else { 
      keyPair = super.generateKeyAgreementKeyPair(keyAgreementAlgorithm, recipientKey);
    }
    return keyPair;
  }
  
  
  /**
   * Convert the ECDH originator public key to its ASN.1 representation.
   * If the keyInfo is for another algorithm, delegation is used to to 
   * the super class.
   * 
   * @param publicKey the originator public key as ECC public key.
   * @return the ASN.1 representation, which looks like
   *         <pre>
   *         OriginatorPublicKey ::= SEQUENCE {
   *            algorithm  AlgorithmIdentifier,
   *            publicKey  BIT STRING
   *         }
   *         </pre> 
   * @throws CMSException
   *           if someting goes wrong during transformation.
   */
  public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
    Object keyInfo = null;
    if (publicKey instanceof ECPublicKey) {
      // Only the public point W is encoded. The domain parameters are not written here.
      keyInfo = new ECCPublicKey(((ECPublicKey) publicKey).getW()).toASN1Object();
    } else {
      keyInfo = super.getASN1OriginatorPublicKey(publicKey);
    }
    return (ASN1Object)keyInfo;
  }


  public int getKeyLength(PrivateKey privateKey) {
    int keyLength = -1;
    if (privateKey instanceof ECPrivateKey) {
      // This is the bit length of the group order R, not of the key value. For example, a curve
      // with a 256-bit order gives 256.
      keyLength = ((ECPrivateKey) privateKey).getParameter().getR().bitLength();
    } else {
      keyLength = super.getKeyLength(privateKey);
    }
    return keyLength; 
  }
  
  
  public int getKeyLength(PublicKey publicKey) {
    int keyLength = -1;
    if (publicKey instanceof ECPublicKey) {
      keyLength = ((ECPublicKey) publicKey).getParameter().getR().bitLength();
    } else {
      keyLength = super.getKeyLength(publicKey);
    }
    return keyLength; 
  }

  

  public PublicKey getOriginatorPublicKey(ASN1Object originatorKey) throws CMSException {
    PublicKey publicKey = null;
    // check for ECC originator
    try {
      // Any failure while parsing as ECC, including Errors, is taken to mean the key is not ECC,
      // and the superclass handles it.
      publicKey = new ECCPublicKey(originatorKey);
    } catch (Throwable ex) {
      // not an ECC key
      publicKey = super.getOriginatorPublicKey(originatorKey);
    }
    return publicKey;
  }



  /**
   * Increments the indicated number of bytes in a buffer, spreading the carry bit
   * to the right through all bytes.
   * @param buffer the buffer to increment.
   * @param offset the offset in the buffer.
   * @param length the number of bytes to increment.
   */
  private static void incrementCounter(byte[] buffer, int offset, int length) {
   // The last byte is the least significant, so the carry moves toward lower indices. For example,
   // 00 00 00 FF becomes 00 00 01 00. All FF wraps around to all zero.
   for (int i = offset + length -1; i >= offset; i--) {
    // The loop stops as soon as a byte does not wrap to zero, so only the bytes that carry are
    // touched.
    if( ++buffer[i] != 0 ) { 
      break;
    }
   }
  }

  
}
