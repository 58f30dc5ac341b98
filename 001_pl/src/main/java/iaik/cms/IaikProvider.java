/*
 * Specializes the CMS security provider for the IAIK JCE: the constructor registers that JCE if it
 * is absent and records its version, and each overridden operation handles the algorithms it knows
 * before handing every other case to the superclass. The handled cases are raw RSA PKCS#1 v1.5
 * signing over a hash, RSASSA-PSS with parameters derived from the digest algorithm, ESDH and SSDH
 * key agreement, PBKDF2 key derivation, HMAC and two-key triple-DES key generation, and the
 * two-pass PWRI-KEK key wrap. Several methods write derived parameters back into the AlgorithmID
 * they were given, so callers see the updated encoding after the call. The recorded provider
 * version chooses the RSA verification path, and wrapKey and unwrapKey share one block layout
 * built and checked with the three-byte xorMask.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs1.RSASSAPkcs1v15ParameterSpec;
import iaik.security.cipher.CAST128ParameterSpec;
import iaik.security.cipher.PBEKey;
import iaik.security.cipher.PBEKeyBMP;
import iaik.security.dh.DHKeyPairGenerator;
import iaik.security.dh.ESDHKEKParameterSpec;
import iaik.security.dh.ESDHKeyPairGenerator;
import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPrivateKey;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.security.spec.PBEKeyAndParameterSpec;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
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
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IaikProvider extends SecurityProvider {

    /**
     * Provider algorithm name for a bare RSA signature over caller-supplied data;
     * calculateSignatureFromHash feeds it a DER DigestInfo.
     */
    public static final String ALG_SIGNATURE_RAWRSA = "RawRSA";

    /**
     * Provider algorithm name that takes the hash together with a digest algorithm spec; it is
     * used for verification only when the IAIK JCE reports version 4.0 or later.
     */
    public static final String ALG_SIGNATURE_RAWRSASSA_PKCS1_V15 = "RawRSASSA-PKCS1-v1_5";
    /**
     * Shared by wrapKey and unwrapKey: the three check bytes after the length byte are this mask
     * XORed with the first three key bytes, and its first element also masks the length byte to an
     * unsigned value.
     */
    private static final byte[] xorMask = new byte[]{(byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF};
    /**
     * Read only by the constructor; when false, providerVersion is never set and stays 0, which
     * sends RSA hash verification to the superclass path.
     */
    private static boolean versionCheckEnabled = true;
    /**
     * Shared by all instances; createCipher asks it for ciphers by transformation and optional
     * provider name.
     */
    private static CipherFactory cipherFactory = CipherFactory.getInstance();
    /**
     * Parameter-spec classes loaded through loadClass on first use by getAlgorithmParameterSpec
     * and setIv, then reused from these fields.
     */
    static Class rsaPssParameterSpecClass;
    static Class cast128ParameterSpecClass;
    static Class rc2ParameterSpecClass;
    static Class rc5ParameterSpecClass;
    /**
     * Version reported by the installed IAIK provider, set only while the version check is
     * enabled; verifySignatureFromHash compares it against 4.0.
     */
    private double providerVersion;

    /**
     * Constructing an instance may register the IAIK JCE with the global security framework as a
     * side effect.
     */
    public IaikProvider() {
        super("IAIK");
        // need IAIK JCE to access RawRSASSA-PKCS1-v1_5 signature scheme
        // in verifySignatureFromHash() method

        Provider iaik = null;
        // Registers the IAIK JCE only when no provider of that name exists, so an already
        // installed one is left where it is.
        if (Security.getProvider("IAIK") == null) {
            IAIK.addAsJDK14Provider(false);

        }
        iaik = Security.getProvider("IAIK");
        // If registration did not take effect, construction fails at once instead of leaving an
        // instance whose IAIK lookups would fail later.
        if (iaik == null) {
            String message = "Could not add IAIK provider!";
            System.err.println(message);
            throw new RuntimeException(message);
        }

        if (versionCheckEnabled) {
            providerVersion = iaik.getVersion();
            // The threshold sits just below 3.1 so that a reported 3.1 passes despite
            // floating-point representation; older versions only produce a warning, not an error.
            if (providerVersion < 3.0999d ) {
                System.err.println();
                System.err.println("WARNING: This version of IAIK-CMS should only be used with IAIK JCE");
                System.err.println("WARNING: version 3.1 and later! You are using IAIK JCE " + providerVersion + ".");
                System.err.println();
            }
        }
    }

    /**
     * For RSA PKCS#1 v1.5 the hash is wrapped into a DER DigestInfo with the digest algorithm and
     * signed with the raw RSA primitive, so the digest algorithm identifier is bound into the
     * signature value. A PSS algorithm without parameters first gets parameters derived from the
     * digest algorithm; everything else goes to the superclass.
     */
    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                             PrivateKey signingKey, byte[] hash) throws NoSuchAlgorithmException,
                                                 InvalidKeyException, SignatureException {

        byte[] sigValue = null;

        String sigAlgName = signatureAlgorithm.getImplementationName();

        if (SecurityProvider.isRsaAlgorithm(sigAlgName, true)) {
            // RawRSA is applied to the DER encoded DigestInfo over the hash value
            DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);

            byte[] digestInfoDer = digestInfo.toByteArray();

            Signature signature = getSignature(ALG_SIGNATURE_RAWRSA, 1, signingKey);

            signature.update(digestInfoDer);
            sigValue = signature.sign();

        } else if (sigAlgName.equals("RSASSA-PSS") && signatureAlgorithm.getParameter() == null) {
                // Sets parameters on the caller's AlgorithmID in place, unlike the verify methods
                // which clone first, so the derived PSS parameters stay on the identifier the
                // caller later encodes.
                signatureAlgorithm.setAlgorithmParameters(
                    IaikProvider.createPssParameters(digestAlgorithm));
                sigValue = super.calculateSignatureFromHash(signatureAlgorithm,
                        digestAlgorithm, signingKey, hash);
        } else {
            // let super class handle this
            sigValue = super.calculateSignatureFromHash(signatureAlgorithm,
                    digestAlgorithm, signingKey, hash);
        }

        return sigValue;
    }

    /**
     * Same PSS parameter defaulting as calculateSignatureFromHash, applied before the superclass
     * signs the signed attributes; here the identifier is matched with equals against the PSS
     * AlgorithmID rather than by implementation name.
     */
    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                         PrivateKey signingKey, byte[] contentDigest) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss) && signatureAlgorithm.getParameter() == null) {
            signatureAlgorithm.setAlgorithmParameters(
                    IaikProvider.createPssParameters(digestAlgorithm));
        }
        return super.calculateSignatureFromSignedAttributes(signatureAlgorithm,
                digestAlgorithm, signingKey, contentDigest);
    }

    @Override
    public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey)
            throws InvalidParameterException {
        // For ESDH the two parameter sets are compared directly, and the check passes when either
        // key carries none. Both keys are cast to the IAIK ESDH types, so an ESDH private key must
        // be paired with an ESDH public key.
        if (privateKey.getAlgorithm().equalsIgnoreCase("ESDH")) {
            ESDHParameterSpec privateKeySpec = (ESDHParameterSpec) ((ESDHPrivateKey) privateKey).getParams();
            ESDHParameterSpec publicKeySpec = (ESDHParameterSpec) ((ESDHPublicKey) publicKey).getParams();

            if (privateKeySpec != null && publicKeySpec != null
                    && !privateKeySpec.equals(publicKeySpec))
                throw new InvalidParameterException("Different domain parameters for ESDH!");
        } else {
            super.checkDomainParameters(privateKey, publicKey);
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so the lazy class-cache expressions
     * in getAlgorithmParameterSpec and setIv can call it inline without a try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * The hash and MGF1 use the same digest, and the salt length equals the digest output length,
     * falling back to 20 bytes when that length is reported as 0; for example SHA-256 yields MGF1
     * over SHA-256 with a 32-byte salt. A null digest gives the default RSAPssParameterSpec, and
     * any failure is reported as NoSuchAlgorithmException.
     */
    private static AlgorithmParameters createPssParameters(AlgorithmID digestAlg)
            throws NoSuchAlgorithmException {
        AlgorithmParameters result = null;

        RSAPssParameterSpec paramSpec;
        if (digestAlg == null) {
            paramSpec = new RSAPssParameterSpec();
        } else {
            // The shared mgf1 constant is cloned so setting its digest parameter does not change
            // it for other users.
            AlgorithmID mgfAlg = (AlgorithmID) AlgorithmID.mgf1.clone();
            mgfAlg.setParameter(digestAlg.toASN1Object());
            int saltLength = Util.getDigestLength(digestAlg);
            if (saltLength == 0) {
                saltLength = 20;
            }

            paramSpec = new RSAPssParameterSpec(digestAlg, mgfAlg, saltLength);
            // One digest engine instance is attached to both the PSS spec and the MGF1 spec, so
            // both hash with the IAIK implementation.
            MessageDigest digestEngine = digestAlg.getMessageDigestInstance("IAIK");
            paramSpec.setHashEngine(digestEngine);

            MaskGenerationAlgorithm mgfAlgImpl = mgfAlg.getMaskGenerationAlgorithmInstance("IAIK");
            MGF1ParameterSpec mgf1SpecParam = new MGF1ParameterSpec(digestAlg);
            mgf1SpecParam.setHashEngine(digestEngine);
            try {
                mgfAlgImpl.setParameters(mgf1SpecParam);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new NoSuchAlgorithmException("Cannot init PSS params: " + iape.toString());
            }
            paramSpec.setMGFEngine(mgfAlgImpl);
        }

        try {
            // A missing IAIK provider is reported as an unavailable algorithm, matching the
            // method's declared exception.
            result = AlgorithmParameters.getInstance("RSASSA-PSS", "IAIK");
            result.init(paramSpec);
        } catch (NoSuchProviderException nspe) {
            throw new NoSuchAlgorithmException("RSA-PSS implementation of provider IAIK not available!");
        } catch (InvalidParameterSpecException ipse) {
            throw new NoSuchAlgorithmException("Cannot init PSS params: " + ipse.toString());
        }

        return result;
    }

    /**
     * Derives the key-encryption key from the sender's private key and the receiver's public key.
     * The KEK spec carries the wrap algorithm OID, its length and the user keying material as
     * party A info, so both sides reach the same secret only with the same three values. Agreement
     * algorithms other than ESDH and SSDH are rejected before any key is used.
     */
    @Override
    public SecretKey createSharedKeyEncryptionKey(AlgorithmID keyEncryptionAlg, PrivateKey senderPrivKey,
                                                  PublicKey receiverPubKey, AlgorithmID kekEncryptionAlg, int kekLength, byte[] userKeyMaterial, String kekAlgName)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {

        ESDHKEKParameterSpec paramSpec;
        if (keyEncryptionAlg.equals(AlgorithmID.esdhKeyAgreement) || keyEncryptionAlg.equals(AlgorithmID.ssdhKeyAgreement)) {
            paramSpec = new ESDHKEKParameterSpec(kekEncryptionAlg.getAlgorithm(), kekLength);
            paramSpec.setPartyAInfo(userKeyMaterial);
        } else {
            throw new NoSuchAlgorithmException("Key Agreement method " + keyEncryptionAlg.getAlgorithm().getName() + " not supported!");
        }

        SecretKey kek = null;
        KeyAgreement keyAgreement;

        if (keyEncryptionAlg.equals(AlgorithmID.ssdhKeyAgreement)) {
            // key agreement is done with the ESDH implementation
            AlgorithmID kaAlgId = (AlgorithmID) AlgorithmID.esdhKeyAgreement.clone();
            // SSDH runs on the ESDH engine: a clone of the ESDH identifier takes over the SSDH
            // parameters, and whatever parameter the clone holds after getKeyAgreement is copied
            // back so the caller's identifier reflects it.
            kaAlgId.setParameter(keyEncryptionAlg.getParameter());

            keyAgreement = getKeyAgreement(kaAlgId, senderPrivKey, paramSpec);
            if (kaAlgId.getParameter() != null) {
                keyEncryptionAlg.setParameter(kaAlgId.getParameter());
            }
        } else {
            keyAgreement = getKeyAgreement(keyEncryptionAlg, senderPrivKey, paramSpec);
        }
        // One phase with the receiver's public key completes the two-party agreement;
        // generateSecret then returns the KEK under the requested algorithm name.
        keyAgreement.doPhase(receiverPubKey, true);
        kek = keyAgreement.generateSecret(kekAlgName);
        return kek;
    }

    /**
     * RSA-encrypted keys are decrypted with PKCS#1 v1.5 padding and returned as a key of the
     * requested algorithm; parameter and block-size failures are reported as InvalidKeyException
     * so callers see one exception type for an unusable encrypted key. Other algorithms go to the
     * superclass.
     */
    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptAlgorithm,
                                PrivateKey decryptionKey, String keyAlgorithm) throws NoSuchAlgorithmException,
                                    InvalidKeyException, NoSuchPaddingException, BadPaddingException {

        Key key = null;
        if (isRsaAlgorithm(keyEncryptAlgorithm.getImplementationName(), false)) {
            byte[] decryptedKey = null;
            try {
                Cipher cipher = getCipher("RSA/ECB/PKCS1Padding/Decrypt", Cipher.DECRYPT_MODE, decryptionKey, (AlgorithmParameters) null);
                decryptedKey = cipher.doFinal(encryptedKey);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new InvalidKeyException("Invalid parameters: " + iape.getMessage());
            } catch (IllegalBlockSizeException ibse) {
                throw new InvalidKeyException("Illegal block size: " + ibse.getMessage());
            }
            key = new iaik.security.cipher.SecretKey(decryptedKey, keyAlgorithm);
        } else {
            key = super.decryptKey(encryptedKey, keyEncryptAlgorithm, decryptionKey, keyAlgorithm);
        }
        return (SecretKey) key;
    }

    /**
     * Handles PBKDF2 only; for any other function, or when no parameters can be built, result
     * stays null and the superclass is asked. Parameters come from the explicit spec if given,
     * else from the DER parameters on the AlgorithmID, else from a fresh random salt with
     * defaults.
     */
    @Override
    public Key deriveKey(char[] password, AlgorithmID keyDerivationFunction, AlgorithmParameterSpec keyDerivationSpec)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        Key result = null;

        if (keyDerivationFunction == null) {
            throw new NullPointerException("Cannot derive key with null key derivation function!");
        }

        String alg = keyDerivationFunction.getImplementationName();
        if (alg != null && alg.equalsIgnoreCase("PBKDF2")) {
            PBEKeyAndParameterSpec params = null;
            ASN1Object derFnParams = keyDerivationFunction.getParameter();
            // Defaults of a 32-byte key, 1000 iterations and a 16-byte salt apply wherever the
            // encoding or a PBEParameterSpec leaves a value open.
            int defaultKeyLength = 32; // in bytes
            int defaultIterationCount = 1000;
            int defaultSaltLength = 16; // in bytes

            if (keyDerivationSpec == null) {
                if (derFnParams != null) {
                    // spec is within alg id
                    try {
                        int i=0;
                        int nrComp = derFnParams.countComponents();
                        // build PBKDF2 params
                        byte[] salt = (byte[]) derFnParams.getComponentAt(i++).getValue();
                        // Components are read by position: salt first, iteration count second,
                        // then at most two optional ones; the component count is checked after
                        // these two reads.
                        int iterationCount = ((BigInteger) (derFnParams.getComponentAt(i++).getValue())).intValue();
                        int keyLengthInBytes = defaultKeyLength; // null keyLength sets
                        // default keyLength
                        if (nrComp > 4) {
                            throw new InvalidAlgorithmParameterException("Invalid PBKDF2 parameter encoding: Too many ("+nrComp+") components. Maximum 4 allowed!");
                        }

                        // Each optional component is classified by its tag: an INTEGER sets the
                        // key length and a SEQUENCE is read as the PRF AlgorithmID. For example,
                        // salt, 2048, 16 and HMAC-SHA1 yield a 16-byte key after 2048 iterations.
                        for (; i<nrComp;i++) {
                            ASN1Object derElement = derFnParams.getComponentAt(i);
                            // either the key length or the prf AlgorithmID
                            if (derElement.isA(ASN.INTEGER)) {
                                keyLengthInBytes = ((BigInteger)derElement.getValue()).intValue();
                            } else if (derElement.isA(ASN.SEQUENCE)) {
                                AlgorithmID prf = new AlgorithmID(derElement);
                                // only HMAC-SHA1 is supported
                                ObjectID prfAlg = prf.getAlgorithm();
                                if (prfAlg.equals(AlgorithmID.hMAC_SHA1.getAlgorithm()) || prfAlg.equals(AlgorithmID.hMAC_SHA1.getAlgorithm())) {
                                    // ok
                                } else {
                                    // Any PRF other than HMAC-SHA1 is rejected; this exception is
                                    // caught below and re-wrapped with the encoding message.
                                    throw new InvalidAlgorithmParameterException("Prf algorithm " + prfAlg.getName() + " not supported for PBKDF2!");
                                }
                            }
                        }
                        params = new PBEKeyAndParameterSpec(UTF8String.getUTF8EncodingFromCharArray(password),
                                salt, iterationCount, keyLengthInBytes);
                    } catch (Exception ce) {
                        // Every failure while reading the encoding, including casts of unexpected
                        // component types and the explicit rejections above, surfaces as an
                        // InvalidAlgorithmParameterException with this prefix.
                        throw new InvalidAlgorithmParameterException(
                                "Invalid PBKDF2 parameter encoding: "
                                        + ce.toString());
                    }

                } else {
                    // random salt and default iteration count
                    try {
                        // Without a spec or encoded parameters, a random 16-byte salt from
                        // getSecureRandom is paired with 1000 iterations and a 32-byte key.
                        byte[] salt = new byte[defaultSaltLength];
                        getSecureRandom().nextBytes(salt);
                        params = new PBEKeyAndParameterSpec(UTF8String.getUTF8EncodingFromCharArray(password),
                                salt, defaultIterationCount, defaultKeyLength);
                    } catch (Exception ce) {
                        throw new InvalidAlgorithmParameterException("Error encoding password: " + ce.toString());
                    }

                }

            } else {
                // spec has been given -> use this
                if (keyDerivationSpec instanceof PBEKeyAndParameterSpec) {
                    // A PBEKeyAndParameterSpec is taken as given, including the password it holds.
                    params = (PBEKeyAndParameterSpec) keyDerivationSpec;
                } else if (keyDerivationSpec instanceof PBEParameterSpec) {
                    // convert to PBKDF2 params
                    PBEParameterSpec pbeParams = (PBEParameterSpec) keyDerivationSpec;

                    byte[] salt = pbeParams.getSalt();
                    int iterationCount = pbeParams.getIterationCount();
                    // A PBEParameterSpec has no key length, so the 32-byte default is used; spec
                    // types other than these two leave params null and end in the superclass.
                    int keyLengthInBytes = defaultKeyLength; // null keyLength sets default keyLength
                    try {
                        params = new PBEKeyAndParameterSpec(UTF8String.getUTF8EncodingFromCharArray(password),
                                salt, iterationCount, keyLengthInBytes);
                    } catch (Exception ce) {
                        throw new InvalidAlgorithmParameterException("Error encoding password: "
                                + ce.toString());
                    }
                }
                // When the AlgorithmID had no parameters, the ones used are encoded as SEQUENCE {
                // salt, iterations, key length } and stored on it, so the identifier carries what
                // a recipient needs to derive the same key.
                if (derFnParams == null && params != null) {
                    // create ASN.1 from keyDerivationSpec
                    try {
                        derFnParams = new SEQUENCE();
                        derFnParams.addComponent(new OCTET_STRING(params.getSalt()));
                        derFnParams.addComponent(new INTEGER(params.getIterationCount()));
                        derFnParams.addComponent(new INTEGER(params.getDerivedKeyLength()));
                        keyDerivationFunction.setParameter(derFnParams);
                    } catch (Exception ce) {
                        throw new InvalidAlgorithmParameterException("Cannot build ASN.1 parameters: "
                                + ce.toString());
                    }

                }
            }

            if (params != null) {
                // generate key
                result = this.getKeyGenerator(keyDerivationFunction, params).generateKey();
            }
        }

        if (result == null) {
            // cannot do then we try super
            result = super.deriveKey(password, keyDerivationFunction,
                    keyDerivationSpec);
        }

        return result;
    }

    /**
     * HMAC algorithms, detected by a case-insensitive HMAC substring in the implementation name,
     * are generated locally with generateHmacKey; if that throws NoSuchAlgorithmException the
     * superclass generator is used instead.
     */
    @Override
    public SecretKey generateKey(AlgorithmID keyEncryptionAlgorithm, int keyLength)
            throws NoSuchAlgorithmException {

        SecretKey result = null;

        if (keyEncryptionAlgorithm.getImplementationName()
                .toUpperCase(Locale.US).indexOf("HMAC") != -1) {
            try {
                result = generateHmacKey(keyEncryptionAlgorithm, keyLength);
            } catch (NoSuchAlgorithmException nsae) {
                //then try to do it over the Mac-interface
            }
        }

        if (result == null) {
            //either it's not a HMAC-Key, or try generating HMAC-keys throwed
            //an exception
            result = super.generateKey(keyEncryptionAlgorithm, keyLength);
        }

        // A 16-byte triple-DES key is expanded to 24 bytes as K1 K2 K1: key bytes 0..15 are
        // followed by bytes 0..7 again. Keys of other lengths are returned unchanged.
        String keyAlgName = ((Key) result).getAlgorithm();
        if (keyAlgName != null) {
            keyAlgName = keyAlgName.toUpperCase(Locale.US);
            if (keyAlgName.equals("DESEDE") || keyAlgName.equals("3DES")) {
                // repeat first 8 bytes
                byte[] keyMaterial = result.getEncoded();
                if (keyMaterial.length == 16) {
                    // two-key triple DES given
                    byte[] threeKeys = new byte[24];
                    System.arraycopy(keyMaterial, 0, threeKeys, 0, 16);
                    System.arraycopy(keyMaterial, 0, threeKeys, 16, 8); // copy left key material for third DES-Key
                    result = new SecretKeySpec(threeKeys, "DESede");
                    // Only the temporary copy returned by getEncoded is cleared here.
                    CryptoUtils.zeroBlock(keyMaterial);
                }
            }
        }

        return result;
    }

    /**
     * The generator is initialised with the peer public key's own domain parameters, so the new
     * key pair lies in the peer's group and can be combined with the peer's key. ESDH and plain DH
     * peer keys are supported; any other key type ends in NoSuchAlgorithmException.
     */
    @Override
    public KeyPair generateKeyAgreementKeyPair(AlgorithmID keyAgreementAlg, PublicKey peerPublicKey)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        String peerAlg = peerPublicKey.getAlgorithm();
        KeyPairGenerator kpg = null;

        if (peerPublicKey instanceof ESDHPublicKey) {
            try {
                kpg = getKeyPairGenerator(keyAgreementAlg);
                // The generator's algorithm name must match the peer key's algorithm, ignoring
                // case.
                if (!peerAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
                    throw new InvalidKeyException("Public key of other party does not match do key agreement algorithm!");
                }
            } catch (NoSuchAlgorithmException nsae) {
                // For SSDH without its own generator the ESDH generator is used; if that lookup
                // also fails, the original exception is rethrown.
                if (keyAgreementAlg.equals(AlgorithmID.ssdhKeyAgreement)) {
                    // fall back to esdh
                    try {
                        kpg = getKeyPairGenerator(AlgorithmID.esdhKeyAgreement);
                    } catch (Exception e) {
                        // rethrow original exception
                        throw nsae;
                    }
                }
            }

            ESDHKeyPairGenerator esdhKpg = (ESDHKeyPairGenerator) kpg;
            esdhKpg.initialize(((ESDHPublicKey) peerPublicKey).getParams(), getSecureRandom());
            return esdhKpg.generateKeyPair();
        } else if (peerPublicKey instanceof DHPublicKey) {
            kpg = getKeyPairGenerator(keyAgreementAlg);
            if (!peerAlg.equalsIgnoreCase(kpg.getAlgorithm())) {
                throw new InvalidKeyException("Public key of other party does not match do key agreement algorithm!");
            }
            DHKeyPairGenerator dhKpg = (DHKeyPairGenerator) kpg;
            dhKpg.initialize(((DHPublicKey)peerPublicKey).getParams(), getSecureRandom());
            return dhKpg.generateKeyPair();
        }

        throw new NoSuchAlgorithmException("No implementation for algorithm " + keyAgreementAlg.getAlgorithm().getName());
    }

    /**
     * A positive keyLength is taken as the byte count. Otherwise the first group of listed names
     * gets 64 bytes and the SHA-384 and SHA-512 names get 128, the block sizes of those hash
     * functions; unlisted names fall back to the Mac's output length. If no length is found,
     * NoSuchAlgorithmException lets generateKey try the superclass.
     */
    private SecretKey generateHmacKey(AlgorithmID keyEncryptionAlgorithm,
                                      int keyLength)
            throws NoSuchAlgorithmException {
        SecretKey result = null;
        String hmacAlg = keyEncryptionAlgorithm.getImplementationName();
        int keyByteLength = keyLength;
        if (keyByteLength <= 0) {
            // try to determine key length of hmac algorithm
            String upperAlg = hmacAlg.toUpperCase(Locale.US);

            if (upperAlg.equals("HMAC/SHA") || upperAlg.equals("HMAC/SHA1") ||
                    upperAlg.equals("HMAC/SHA-1") || upperAlg.equals("HMMACSHA") ||
                    upperAlg.equals("HMMACSHA1") || upperAlg.equals("HMAC/SHA256") ||
                    upperAlg.equals("HMMACSHA256") || upperAlg.equals("HMAC/SHA224") ||
                    upperAlg.equals("HMMACSHA224") || upperAlg.equals("HMAC/MD5") ||
                    upperAlg.equals("HMACMD5") || upperAlg.equals("HMAC/RIPEMD128") ||
                    upperAlg.equals("HMACRIPEMD128") || upperAlg.equals("HMAC/RIPEMD160") ||
                    upperAlg.equals("HMACRIPEMD160")) {
                keyByteLength = 64;
            } else if (upperAlg.equals("HMAC/SHA384") || upperAlg.equals("HMMACSHA384") ||
                    upperAlg.equals("HMAC/SHA512") || upperAlg.equals("HMMACSHA512")) {
                keyByteLength = 128;
            }
        }

        if (keyByteLength <= 0) {
            // try to use Mac itself to determine length
            try {
                // The Mac is looked up without key or parameters only to read its length; key and
                // parameter failures are ignored and leave the length at 0 for the check below.
                keyByteLength = getMac(hmacAlg, null, null).getMacLength();
            } catch (InvalidKeyException ike) {
                // ignored
            } catch (InvalidAlgorithmParameterException iape) {
                // ignored
            }
        }

        if (keyByteLength <= 0) {
            throw new NoSuchAlgorithmException("No key generator available for MAC algorithm " + hmacAlg);
        }

        byte[] keybytes = new byte[keyByteLength];
        getSecureRandom().nextBytes(keybytes);
        result = new SecretKeySpec(keybytes, hmacAlg);
        return result;
    }

    /**
     * An ESDH originator key is encoded as SEQUENCE { ESDH AlgorithmID, BIT STRING }, the bit
     * string holding the DER INTEGER of the public value y. Other key types go to the superclass.
     */
    @Override
    public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey)
            throws CMSException {
        ASN1Object originatorPublicKey = null;

        if (publicKey instanceof ESDHPublicKey) {
            try {
                ESDHPublicKey key = (ESDHPublicKey) publicKey;
                originatorPublicKey = new SEQUENCE();

                AlgorithmID dhID = (AlgorithmID) AlgorithmID.esdh.clone();
                originatorPublicKey.addComponent(dhID.toASN1Object(false));

                // ASN.1 encode public key
                ASN1 keyBytes = new ASN1(new INTEGER(key.getY()));
                originatorPublicKey.addComponent(new BIT_STRING(
                        keyBytes.toByteArray()));
            } catch (CodingException ce) {
                // Encoding failures are reported as CMSException.
                throw new CMSException(ce.toString());
            }
        } else {
            originatorPublicKey = super.getASN1OriginatorPublicKey(publicKey);
        }

        return originatorPublicKey;
    }

    /**
     * PSS identifiers that carry parameters are decoded into an RSAPssParameterSpec through the
     * RSASSA-PSS AlgorithmParameters; PSS without parameters and all other algorithms are left to
     * the superclass.
     */
    @Override
    public AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID alg)
            throws InvalidParameterSpecException {
        AlgorithmParameterSpec parameterSpec = null;

        if (alg.equals(CMSAlgorithmID.rsassaPss) && alg.getParameter() != null) {
            try {
                AlgorithmParameters algParams = getAlgorithmParameters(alg, "RSASSA-PSS");
                parameterSpec = algParams.getParameterSpec((rsaPssParameterSpecClass != null)
                        ? rsaPssParameterSpecClass
                        : (rsaPssParameterSpecClass = loadClass("iaik.pkcs.pkcs1.RSAPssParameterSpec")));
            } catch (NoSuchAlgorithmException nsae) {
                throw new InvalidParameterSpecException("No AlgorithmParameters implementation available for RSASSA-PSS");
            }
        } else {
            parameterSpec = super.getAlgorithmParameterSpec(alg);
        }

        return parameterSpec;
    }

    /**
     * Tries the provider named in providerName_ first and swallows every failure there, then
     * searches all installed providers; in that second search only a missing padding is reported,
     * as NoSuchAlgorithmException.
     */
    @Override
    Cipher createCipher(String algorithm, String provider) throws NoSuchAlgorithmException {
        Cipher result = null;
        if (providerName_ != null) {
            try {
                result = cipherFactory.getCipher(algorithm, providerName_);
            } catch (Exception ex) {
                //whatever exception may occur, we will just try the default provider
            }
        }
        if (result == null) {
            try {
                result = cipherFactory.getCipher(algorithm, null); //we will search all
            } catch (NoSuchPaddingException nspe) {
                throw new NoSuchAlgorithmException(nspe.toString());
            } catch (NoSuchProviderException ex2) {
                // ignored, no provider is named
            }
        }

        return result;
    }

    /**
     * Returns an unpadded transformation, because wrapKey pads the input to whole blocks itself
     * and unwrapKey strips it by its length byte. For example DESede/CBC/PKCS5Padding becomes
     * DESede/CBC/NoPadding, a name already ending in NoPadding is kept, and a name without a slash
     * is rejected.
     */
    private static String getKekCipherName(AlgorithmID kekAlg)
            throws NoSuchAlgorithmException {
        String result = kekAlg.getImplementationName();
        if (result == null) {
            throw new NoSuchAlgorithmException();
        }

        if (result.indexOf("/") != -1) {
            // with mode and padding info
            if (result.toUpperCase(Locale.US).endsWith("NOPADDING")) {
                // we use it as is
            } else {
                // append NoPadding
                StringTokenizer st = new StringTokenizer(result, "/");
                // Only the algorithm and mode tokens are kept; the original padding token is
                // replaced.
                String algName = st.nextToken();
                String modeName = "";
                if (st.hasMoreTokens()) {
                    modeName = st.nextToken();
                }
                result = algName + "/" + modeName + "/" + "NoPadding";
            }

        } else {
            // no mode
            throw new NoSuchAlgorithmException("Cannot get kek encryption engine without mode/padding specification.");
        }
        return result;
    }

    /**
     * The password-based schemes named here get IAIK key objects built from the password
     * characters, the two SHA-based schemes sharing one key type; every other scheme is left to
     * the superclass.
     */
    @Override
    public Key getPBEKey(char[] password, AlgorithmID keyEncryptionAlgorithm)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        Key key = null;
        if (keyEncryptionAlgorithm.equals(AlgorithmID.pbeWithMD5AndDES_CBC)) {
            key = new PBEKey(password);
        } else if (keyEncryptionAlgorithm
                .equals(AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC)
                || keyEncryptionAlgorithm.equals(AlgorithmID.pbeWithSHAAnd40BitRC2_CBC)) {
            key = new PBEKeyBMP(password);
        } else {
            key = super.getPBEKey(password, keyEncryptionAlgorithm);
        }
        return key;
    }


    /**
     * Returns the configured random source or the IAIK default; the default is fetched on each
     * call and not stored in random_.
     */
    @Override
    public SecureRandom getSecureRandom() {
        SecureRandom result = this.random_;
        if (result == null) {
            result = SecRandom.getDefault();
        }
        return result;
    }

    /**
     * Builds the spec for restarting a cipher with a new IV while keeping the algorithm's other
     * settings: CAST128 keeps its key length, RC2 its effective key bits, RC5 its version, rounds
     * and word size. Any other algorithm, null params or a null decoded spec yields a plain
     * IvParameterSpec; unwrapKey uses this for its intermediate IVs.
     */
    public AlgorithmParameterSpec setIv(AlgorithmParameters params, byte[] iv)
            throws InvalidParameterSpecException {
        AlgorithmParameterSpec result = null;
        // Working on a copy keeps later changes to the caller's array, such as zeroing, away from
        // the returned spec.
        iv = (byte[]) iv.clone(); // work on a copy of the iv
        if (params != null) {
            String name = params.getAlgorithm().toUpperCase(Locale.US);
            if (name.equals("CAST128") || name.equals("CAST5")) {
                CAST128ParameterSpec cast128Spec = (CAST128ParameterSpec) params
                        .getParameterSpec((cast128ParameterSpecClass != null)
                                ? cast128ParameterSpecClass
                                : (cast128ParameterSpecClass =
                                loadClass("iaik.security.cipher.CAST128ParameterSpec")));
                if (cast128Spec != null) {
                    result = new CAST128ParameterSpec(cast128Spec.getKeyLength(), iv);
                }
            } else if (name.equals("RC2")) {
                RC2ParameterSpec rc2Spec = (RC2ParameterSpec) params
                        .getParameterSpec((rc2ParameterSpecClass != null)
                                ? rc2ParameterSpecClass
                                : (rc2ParameterSpecClass =
                                loadClass("javax.crypto.spec.RC2ParameterSpec")));
                if (rc2Spec != null) {
                    result = new RC2ParameterSpec(rc2Spec.getEffectiveKeyBits(), iv);
                }
            } else if (name.equals("RC5")) {
                RC5ParameterSpec rc5Spec = (RC5ParameterSpec) params
                        .getParameterSpec((rc5ParameterSpecClass != null)
                                ? rc5ParameterSpecClass
                                : (rc5ParameterSpecClass =
                                loadClass("javax.crypto.spec.RC5ParameterSpec")));
                if (rc5Spec != null) {
                    result = new RC5ParameterSpec(rc5Spec.getVersion(),
                            rc5Spec.getRounds(), rc5Spec.getWordSize(), iv);
                }
            } else {
                result = new IvParameterSpec(iv);
            }
        }

        if (result == null) {
            result = new IvParameterSpec(iv);
        }
        return result;
    }

    /**
     * Sets the algorithm name of the given key to the raw implementation name of
     * the given algorithm, if the key is of type iaik.security.cipher.SecretKey and
     * its algorithm name is null or "RAW".
     *
     * @param key the key
     * @param wrappingAlg the algorithm supplying the raw implementation name
     * @return the key
     */
    static Key applyRawAlgorithm(Key key, AlgorithmID wrappingAlg) {
        // The key is changed in place and the same object is returned, so the callers in wrapKey
        // and unwrapKey can ignore the return value. Keys of other classes, or with an algorithm
        // name already set, pass through, and a failed raw-name lookup is ignored.
        if (key != null) {
            String algname = key.getAlgorithm();
            if ((algname == null || algname.equalsIgnoreCase("RAW")) &&
                    (key instanceof iaik.security.cipher.SecretKey)) {
                try {
                    String rawName = wrappingAlg.getRawImplementationName();
                    if (rawName != null) {
                        ((iaik.security.cipher.SecretKey)key).setAlgorithm(rawName);
                    }
                } catch (Exception ignore) {
                    // leave unchanged
                }
            }
        }

        return key;
    }

    /**
     * Affects only instances constructed afterwards and applies to the whole process because the
     * flag is static; with the check off, RSA hash verification takes the superclass path.
     */
    public static void turnOffIAIKProviderVersionCheck() {
      versionCheckEnabled = false;
    }

    /**
     * The identifier's parameter is itself the KEK encryption AlgorithmID; the wrapped data is
     * decrypted in two passes and then checked by its length byte and check bytes. Algorithms
     * other than PWRI-KEK go to the superclass.
     */
    @Override
    public SecretKey unwrapKey(byte[] key, AlgorithmID keyEncryptAlg, Key unwrappingKey,
                               AlgorithmParameters params, String algName) throws NoSuchAlgorithmException, InvalidKeyException,
                                   InvalidAlgorithmParameterException {
        SecretKey result = null;
        if (keyEncryptAlg == null) {
            throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
        }
        String algorithm = keyEncryptAlg.getImplementationName();
        if (algorithm != null && algorithm.equalsIgnoreCase("PWRI-KEK")) {
            ASN1Object derParams = keyEncryptAlg.getParameter();
            if (derParams == null) {
                throw new InvalidAlgorithmParameterException("Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
            }
            AlgorithmParameters kekParams = null;
            Cipher cipher = null;
            AlgorithmID kekEncryptAlg = null;
            try {
                kekEncryptAlg = new AlgorithmID(derParams);
                String kekAlg =  getKekCipherName(kekEncryptAlg);
                if (unwrappingKey != null) {
                    applyRawAlgorithm(unwrappingKey, kekEncryptAlg);
                }

                kekParams = getAlgorithmParameters(kekEncryptAlg);
                // The cipher is only looked up here; it is initialised three times below with
                // different IVs.
                cipher = getCipher(kekAlg, 0, (Key) null, (AlgorithmParameters) null);
            } catch (CodingException ce) {
                throw new InvalidAlgorithmParameterException("Invalid parameter encoding: " + ce.getMessage());
            } catch (NoSuchAlgorithmException ce) {
                throw new NoSuchAlgorithmException("No implementation available for kek encryption algorithm " +
                        kekEncryptAlg.getAlgorithm().getName() + ". " + ce.getMessage());
            }

            int blockSize = cipher.getBlockSize();
            byte[] iv = new byte[blockSize];
            // The IV extraction below needs at least two cipher blocks; with an 8-byte block, 16
            // bytes is the shortest accepted input.
            if (key.length < 2 * blockSize) {
                throw new InvalidKeyException("Wrapped key too short!");
            }
            // With the second-to-last block as IV, decrypting the last block alone recovers, in
            // CBC mode, the last block of wrapKey's first pass, which served as the chaining value
            // of its second pass.
            System.arraycopy(key, key.length - 2 * blockSize, iv, 0, blockSize);
            byte[] decryptedKey = null;

            try {
                cipher.init(Cipher.DECRYPT_MODE, unwrappingKey, setIv(kekParams, iv));
                byte[] inter1 = cipher.doFinal(key, key.length - blockSize, blockSize);

                // Using that recovered block as IV, all earlier blocks decrypt back to the rest of
                // the first-pass output.
                cipher.init(Cipher.DECRYPT_MODE, unwrappingKey, setIv(kekParams, inter1));
                byte[] inter2 = cipher.doFinal(key, 0, key.length - blockSize);
                // inter3 reassembles the whole first-pass output in order, which the final
                // decryption with the KEK's own parameters turns back into the padded key block.
                byte[] inter3 = new byte[inter2.length + inter1.length];
                System.arraycopy(inter2, 0, inter3, 0, inter2.length);
                System.arraycopy(inter1, 0, inter3, inter2.length, inter1.length);
                // Intermediate buffers are cleared once they are copied into inter3.
                CryptoUtils.zeroBlock(inter1);
                CryptoUtils.zeroBlock(inter2);

                cipher.init(Cipher.DECRYPT_MODE, unwrappingKey, kekParams);
                decryptedKey = cipher.doFinal(inter3);
                CryptoUtils.zeroBlock(inter3);
            } catch (BadPaddingException bpe) {
                throw new InvalidKeyException("Cannot unwrap key: " + bpe.toString());
            } catch (IllegalBlockSizeException ibse) {
                throw new InvalidKeyException("Cannot unwrap key: " + ibse.toString());
            } catch (InvalidParameterSpecException ise) {
                throw new InvalidAlgorithmParameterException("Cannot set iv for kek algorithm " + kekEncryptAlg.getAlgorithm().getName());
            }

            // now check key data
            // first extract cek len count
            int lenCount = decryptedKey[0] & xorMask[0];
            // The first decrypted byte, masked to 0..255, is the key length and may not exceed the
            // bytes after the 4-byte header; with 24 decrypted bytes a count of 16 passes and 21
            // fails.
            if (lenCount > decryptedKey.length - 4) {
                throw new InvalidKeyException("Key Unwrap error: one byte cek len count ("+lenCount+") to great!");
            }

            byte[] negCekMask = new byte[3];
            // Recomputes mask XOR check bytes and compares the result with the first three key
            // bytes; a mismatch, as from a wrong KEK or altered data, is reported as
            // InvalidKeyException.
            CryptoUtils.xorBlock(xorMask, 0, decryptedKey, 1, negCekMask, 0, 3);

            if (!CryptoUtils.equalsBlock(negCekMask, 0, decryptedKey, 4, negCekMask.length)) {
                throw new InvalidKeyException("Key Unwrap error: invalid key check value!");
            }

            // The key is copied from offset 4 with the recorded length; the random padding after
            // it is dropped.
            byte[] unwrappedKey = new byte[lenCount];
            System.arraycopy(decryptedKey, 4, unwrappedKey, 0, lenCount);
            result = new iaik.security.cipher.SecretKey(unwrappedKey, algName);

            // Working buffers are cleared once the key object has been created.
            CryptoUtils.zeroBlock(unwrappedKey);
            CryptoUtils.zeroBlock(decryptedKey);
            CryptoUtils.zeroBlock(negCekMask);
        } else {
            result = super.unwrapKey(key, keyEncryptAlg, unwrappingKey,
                    params, algName);
        }
        return result;
    }

    /**
     * RSA PKCS#1 v1.5 verification over a precomputed hash uses the RawRSASSA-PKCS1-v1_5 signature
     * with the digest algorithm as parameter when the IAIK JCE is 4.0 or later, and the superclass
     * otherwise. PSS without parameters gets derived parameters on a clone, so the caller's
     * identifier stays unchanged.
     */
    @Override
    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                           PublicKey verificationKey, byte[] hash, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        boolean valid = false;

        String sigAlgName = signatureAlgorithm.getImplementationName();

        if (SecurityProvider.isRsaAlgorithm(sigAlgName, true)) {
            if (providerVersion >= 4.0d) {
                // we can use the signature algorithm RawRSASSA-PKCS1-v1_5
                String providerSigAlgName = ALG_SIGNATURE_RAWRSASSA_PKCS1_V15;
                Signature signature_ = getSignature(providerSigAlgName, 2,
                        verificationKey,
                        new RSASSAPkcs1v15ParameterSpec(digestAlgorithm));
                signature_.update(hash);
                try {
                    valid = signature_.verify(signature);
                } catch (SignatureException se) {
                    // A signature the engine cannot process at all, as opposed to one that merely
                    // fails to match, is reported as InvalidSignatureValueException.
                    throw new InvalidSignatureValueException(se.getMessage());
                }
            } else {
                // let super class handle this
                valid = super.verifySignatureFromHash(signatureAlgorithm,
                        digestAlgorithm, verificationKey, hash, signature);
            }
        } else {
            if (sigAlgName.equals("RSASSA-PSS") &&
                    signatureAlgorithm.getParameter() == null) {
                AlgorithmParameters params =
                        createPssParameters(digestAlgorithm);
                signatureAlgorithm = (AlgorithmID) signatureAlgorithm.clone();
                signatureAlgorithm.setAlgorithmParameters(params);
            }
            valid = super.verifySignatureFromHash(signatureAlgorithm,
                    digestAlgorithm, verificationKey, hash, signature);
        }

        return valid;
    }

    /**
     * Same PSS defaulting on a clone as verifySignatureFromHash, before the superclass verifies
     * over the signed attributes.
     */
    @Override
    public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                       PublicKey verificationKey, byte[] contentDigest, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        if (signatureAlgorithm.equals(CMSAlgorithmID.rsassaPss) &&
                signatureAlgorithm.getParameter() == null) {
            AlgorithmParameters params =
                    createPssParameters(digestAlgorithm);
            signatureAlgorithm = (AlgorithmID) signatureAlgorithm.clone();
            signatureAlgorithm.setAlgorithmParameters(params);
        }

        return super.verifySignatureFromSignedAttributes(signatureAlgorithm,
                digestAlgorithm, verificationKey, contentDigest, signature);
    }

    /**
     * Encrypts a block of length byte, three check bytes, key and random padding twice in a row
     * with the KEK cipher. If the KEK identifier had no parameters, the IV chosen by the cipher is
     * written into it and the outer identifier's parameter is replaced, so the result can be
     * unwrapped from the encoded identifier alone. Other algorithms go to the superclass.
     */
    @Override
    public byte[] wrapKey(SecretKey keyToWrap, AlgorithmID keyEncryptionAlgorithm,
                          Key wrappingKey, AlgorithmParameters keyEncryptParams) throws NoSuchAlgorithmException,
                              InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
                              BadPaddingException {

        byte[] result = null;
        if (keyEncryptionAlgorithm == null) {
            throw new NullPointerException("Cannot wrap key with null key encryption algorithm!");
        }
        String algorithm = keyEncryptionAlgorithm.getImplementationName();
        if (algorithm != null && algorithm.equalsIgnoreCase("PWRI-KEK")) {
            ASN1Object derParams = keyEncryptionAlgorithm.getParameter();
            if (derParams == null) {
                throw new InvalidAlgorithmParameterException("Cannot wrap key with PWRI_WRAP! Missing kek encryption algorihtmID parameter!");
            }
            Cipher cipher = null;
            AlgorithmID kekEncryptAlg = null;
            AlgorithmParameters kekParams = null;
            try {
                kekEncryptAlg = new AlgorithmID(derParams);
                String kekAlg =  getKekCipherName(kekEncryptAlg);
                kekParams = getAlgorithmParameters(kekEncryptAlg);
                if (wrappingKey != null) {
                    applyRawAlgorithm(wrappingKey, kekEncryptAlg);
                }

                cipher = getCipher(kekAlg, Cipher.ENCRYPT_MODE, wrappingKey, kekParams);
            } catch (CodingException ce) {
                throw new InvalidAlgorithmParameterException("Invalid parameter encoding: " + ce.getMessage());
            } catch (NoSuchAlgorithmException ce) {
                throw new NoSuchAlgorithmException("No implementation available for kek encryption algorithm " +
                        kekEncryptAlg.getAlgorithm().getName() + ". " + ce.getMessage());
            }

            // Block layout: byte 0 holds the length, bytes 1..3 the check bytes, the key starts at
            // byte 4, and random bytes fill up to a whole number of blocks, never fewer than two.
            int blockSize = cipher.getBlockSize();
            byte[] tobeWrappedKeyValue = keyToWrap.getEncoded();
            byte[] inputBytes = null;
            // inputBytes must be at least twice the cipher blocksize
            int inputLength = 4 + tobeWrappedKeyValue.length;
            // Rounds up to a block boundary, adding a full block when already aligned: a 16-byte
            // key with 8-byte blocks gives 20, then 24 with 4 padding bytes, while a 20-byte key
            // gives 24, then 32.
            inputLength += blockSize - (inputLength % blockSize);
            if (inputLength < 2 * blockSize) {
                inputLength = 2 * blockSize;
            }

            // The length occupies a single byte, so keys must be at most 255 bytes long.
            inputBytes = new byte[inputLength];

            // set cek len count
            inputBytes[0] = (byte) tobeWrappedKeyValue.length;
            // calculate and set key check value
            CryptoUtils.xorBlock(xorMask, 0, tobeWrappedKeyValue, 0, inputBytes, 1, 3);
            // place key material
            System.arraycopy(tobeWrappedKeyValue, 0, inputBytes, 4, tobeWrappedKeyValue.length);
            // Only the contents of the encoded copy are cleared; its length still sizes the
            // padding below.
            CryptoUtils.zeroBlock(tobeWrappedKeyValue);

            // generate random padding
            SecureRandom rand = this.getSecureRandom();
            byte[] padding = new byte[inputBytes.length - tobeWrappedKeyValue.length - 4];
            rand.nextBytes(padding);
            System.arraycopy(padding, 0, inputBytes, 4 + tobeWrappedKeyValue.length, padding.length);
            CryptoUtils.zeroBlock(padding);

            // now encrypt input
            byte[] inter2 = cipher.update(inputBytes);
            // The IV is read after initialisation, when the cipher may have generated one; it is
            // stored as the cipher's AlgorithmParameters or, failing that, as an OCTET STRING
            // around the raw IV.
            if (kekParams == null) {
                // check if parameters have been created by the cipher
                AlgorithmParameters tempIv = cipher.getParameters();
                if (tempIv != null) {
                    // create derparams
                    kekEncryptAlg.setAlgorithmParameters(tempIv);
                    // patch DER params
                    keyEncryptionAlgorithm.setParameter(kekEncryptAlg.toASN1Object());
                } else {
                    // check if iv is set explicitly
                    byte[] tempIv2 = cipher.getIV();
                    if (tempIv2 != null) {
                        // wrap to OCTET STRING
                        kekEncryptAlg.setParameter(new OCTET_STRING(tempIv2));
                        // patch DER params
                        keyEncryptionAlgorithm.setParameter(kekEncryptAlg.toASN1Object());

                    }
                }
            }
            // The second pass encrypts the first-pass output with the same cipher state, without
            // reinitialising, so in CBC mode it is chained from the last first-pass block;
            // unwrapKey depends on exactly this to recover that block first.
            result = cipher.doFinal(inter2);
            CryptoUtils.zeroBlock(inter2);
        } else {
            result = super.wrapKey(keyToWrap, keyEncryptionAlgorithm,
                    wrappingKey, keyEncryptParams);
        }
        return result;
    }
}
