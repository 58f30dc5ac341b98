/*
 * Extends the IAIK CMS provider so that signing, signature lookup and key decryption run in the
 * provider that owns the private key. PKCS#11 token keys use their token's IAIK PKCS#11 provider,
 * the SunMSCAPI RSA key class uses SunMSCAPI, and keys whose class or a superclass is named
 * CryptoAPIPrivateKey use the provider named by cryptoApiBridgeName. Ownership is decided on each
 * call by instanceof checks or by hasAncestorNamed, and all other keys go to the inherited
 * IaikProvider methods. Verifying from a hash adds up to two raw RSA retries with different
 * DigestInfo encodings when the inherited check fails.
 */
package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InvalidSignatureValueException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a provider being an facade for security provided
 */
public class UniSecurityProvider extends IaikProvider {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(UniSecurityProvider.class);

    /**
     * Provider name.
     */
    private static final String providerName = "Pelritec CMS Security Provider";
    /**
     * JCA provider name that each CryptoAPI branch below uses to look up its Signature or Cipher
     * engine.
     */
    private static final String cryptoApiBridgeName = "MicrosoftCryptoAPIBridge";

    public String getProviderName() {
        return providerName;
    }

    public UniSecurityProvider() {
        super();
    }

    /**
     * Signs a hash that has already been computed. For a PKCS#11 key, the token provider's raw
     * engines are used so the hash is not digested again. RSA needs the hash wrapped in a
     * DigestInfo first, while DSA and ECDSA sign it as is. Other keys use the inherited
     * implementation.
     */
    public byte[] calculateSignatureFromHash(AlgorithmID signAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signKey, byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] signatureValue;
        if (signKey instanceof IAIKPKCS11PrivateKey) {
            // The engine is looked up by the name of the provider instance behind this key's token
            // manager, not by a fixed name.
            IAIKPkcs11 pkcs11 = ((IAIKPKCS11PrivateKey) signKey).getTokenManager().getProvider();
            String implementationSignName = signAlgorithm.getImplementationName();

            byte data[];
            Signature signature;
            try {
                if (implementationSignName.equals("RSA")) {
                    // RawRSA/PKCS1 only pads and signs the bytes it is given, so the DigestInfo
                    // encoding of digest algorithm plus hash has to be built here.
                    DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);
                    data = digestInfo.toByteArray();
                    signature = Signature.getInstance("RawRSA/PKCS1", pkcs11.getName());
                } else if (implementationSignName.equals("DSA")) {
                    data = hash;
                    signature = Signature.getInstance("RawDSA", pkcs11.getName());
                } else if (implementationSignName.equals("ECDSA")) {
                    data = hash;
                    signature = Signature.getInstance("RawECDSA", pkcs11.getName());
                } else {
                    // An implementation name other than RSA, DSA or ECDSA is rejected for a
                    // PKCS#11 key; it does not fall back to the inherited code.
                    throw new NoSuchAlgorithmException(
                            "Unable to calculate signature with signature algorithm: " + implementationSignName);
                }
            } catch (NoSuchProviderException nspe) {
                // Lookup by name fails when the token's provider is not registered with the JCA.
                // This is reported as NoSuchAlgorithmException to fit the declared exceptions.
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + nspe);
            }

            signature.initSign(signKey);
            signature.update(data);
            signatureValue = signature.sign();

        } else {
            signatureValue = super.calculateSignatureFromHash(signAlgorithm, digestAlgorithm, signKey, hash);
        }

        return signatureValue;
    }

    /**
     * Signs the encoded signed attributes themselves, not a hash of them. For CryptoAPI keys, the
     * combined algorithm chosen below digests the data inside the bridge provider. For example,
     * implementation names RSA and SHA256 select SHA256withRSA. Other keys use the inherited
     * implementation.
     */
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signKey, byte[] attribute)
            throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {

        byte[] signatureValue;
        // Starts as null only to satisfy definite assignment. Every path that reaches initSign has
        // set both variables, and every other path throws.
        Signature signature = null; //NOSONAR
        byte[] data = null; //NOSONAR

        if (hasAncestorNamed(signKey.getClass(), "be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey")) {
            String implSignName = signAlgorithm.getImplementationName();
            String implDigestName = digestAlgorithm.getImplementationName();

            try {
                // For RSA, the digest names SHA and SHA1 both map to SHA1withRSA. SHA256, SHA384,
                // SHA512, MD5 and MD2 map to the matching name, and any other digest throws.
                if (implSignName.equals("RSA")) {
                    //RSA
                    if ((implDigestName.equals("SHA")) || (implDigestName.equals("SHA1"))) {
                        signature = Signature.getInstance("SHA1withRSA", cryptoApiBridgeName);
                        data = attribute;
                    } else if (implDigestName.equals("SHA256")) {
                        data = attribute;
                        signature = Signature.getInstance("SHA256withRSA", cryptoApiBridgeName);
                    } else if (implDigestName.equals("SHA384")) {
                        data = attribute;
                        signature = Signature.getInstance("SHA384withRSA", cryptoApiBridgeName);
                    } else if (implDigestName.equals("SHA512")) {
                        data = attribute;
                        signature = Signature.getInstance("SHA512withRSA", cryptoApiBridgeName);
                    } else if (implDigestName.equals("MD5")) {
                        data = attribute;
                        signature = Signature.getInstance("MD5withRSA", cryptoApiBridgeName);
                    } else if (implDigestName.equals("MD2")) {
                        data = attribute;
                        signature = Signature.getInstance("MD2withRSA", cryptoApiBridgeName);
                    } else {
                        throw new NoSuchAlgorithmException(
                                "Unable to calculate RSA signature with signature algorithm: " + implSignName +
                                        ", digest algorithm: " + implDigestName +
                                        "and key: " + signKey.getClass());
                    }
                } else if (implSignName.equals("DSA")) {
                    // DSA
                    if (implDigestName.equals("SHA")) {
                        // SHA1
                        signature = Signature.getInstance("SHA1withDSA", cryptoApiBridgeName);
                        data = attribute;
                    } else if (implDigestName.equals("MD5")) {
                        // MD5
                        signature = Signature.getInstance("MD5withDSA", cryptoApiBridgeName);
                        data = attribute;
                    } else if (implDigestName.equals("MD2")) {
                        // MD2
                        signature = Signature.getInstance("MD2withDSA", cryptoApiBridgeName);
                        data = attribute;
                    } else {
                        throw new NoSuchAlgorithmException(
                                "Unable to calculate DSA signature with signature algorithm: " + implSignName +
                                        ", digest algorithm: " + implDigestName +
                                        "and key: " + signKey.getClass());
                    }
                } else {
                    // For CryptoAPI keys, signature algorithms other than RSA and DSA end here
                    // with an exception instead of being passed to the inherited code.
                    throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " +
                            implSignName + " and diggest algorithm: " + implDigestName +
                            "and key: " + signKey.getClass());
                }
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly", nspe);
            }

            //calculate a signature value over the specified data
            signature.initSign(signKey);
            signature.update(data);
            signatureValue = signature.sign();

        } else {
            signatureValue = super.calculateSignatureFromSignedAttributes(
                    signAlgorithm, digestAlgorithm, signKey, attribute);
        }

        return signatureValue;
    }

    /**
     * Routes by key owner in a fixed order: PKCS#11 key, then the exact SunMSCAPI RSA private key
     * class name, then any class whose chain includes CryptoAPIPrivateKey, and otherwise the
     * inherited lookup. The only rewrite of algName is SHAwithRSA to SHA1withRSA, and it happens
     * only in the SunMSCAPI and bridge branches.
     */
    public Signature getSignature(String algName, int operationMode, Key key)
            throws InvalidKeyException,
            NoSuchAlgorithmException {

        Signature signature;

        if (key instanceof IAIKPKCS11Key) {
            // a key of the PKCS#11 provider
            IAIKPkcs11 pkcs11 = ((IAIKPKCS11Key) key).getTokenManager().getProvider();

            try {
                // No alias rewriting happens for PKCS#11 keys, so algName must be a name that the
                // token's provider already knows.
                signature = Signature.getInstance(algName, pkcs11.getName());
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException("PKCS#11 Provider has not been installed correctly " + nspe.toString());
            }

            // 1 = sign, 2 = verify
            if (operationMode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (operationMode == 2) {
                signature.initVerify((PublicKey) key);
            }

        } else if (key.getClass().getName().equals("sun.security.mscapi.RSAPrivateKey")) {

            try {
                if (algName.equalsIgnoreCase("SHAwithRSA")) {
                    signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
                } else {
                    signature = Signature.getInstance(algName, "SunMSCAPI");
                }
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException(nspe);
            }

            if (operationMode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (operationMode == 2) {
                signature.initVerify((PublicKey) key);
            }
        } else if (hasAncestorNamed(key.getClass(), "be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey")) {

            // Unlike the SunMSCAPI branch, this one also matches subclasses of the key class,
            // because hasAncestorNamed walks the superclass chain.
            try {
                if (algName.equalsIgnoreCase("SHAwithRSA")) {
                    signature = Signature.getInstance("SHA1withRSA", cryptoApiBridgeName);
                } else {
                    signature = Signature.getInstance(algName, cryptoApiBridgeName);

                }
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException(nspe);
            }

            if (operationMode == 1) {
                signature.initSign((PrivateKey) key);
            } else if (operationMode == 2) {
                signature.initVerify((PublicKey) key);
            }
        } else {
            signature = super.getSignature(algName, operationMode, key);
        }

        return signature;
    }

    /**
     * Walks the superclass chain starting at clazz itself and compares exact class names;
     * interfaces are not examined. For example, a class extending CryptoAPIPrivateKey fails the
     * first comparison, recurses into its superclass and returns true. A chain that reaches
     * Object, whose superclass is null, returns false. Matching by name needs no compile-time
     * reference to the checked class.
     */
    private boolean hasAncestorNamed(Class<?> clazz, String name) {
        if (clazz.getName().equals(name)) {
            return true;
        }

        Class<?> parent = clazz.getSuperclass();
        if (parent != null) {
            return hasAncestorNamed(parent, name);
        }

        return false;
    }

    public Signature getSignature(AlgorithmID algID, int operationMode, Key key)
            throws NoSuchAlgorithmException,
            InvalidKeyException {
        // Reduces the AlgorithmID to its implementation name, so both overloads share the key
        // routing of the String version.
        return getSignature(algID.getImplementationName(), operationMode, key);
    }

    /**
     * Recovers a content-encryption key with the recipient's private key and returns the decrypted
     * bytes as an IAIK SecretKey labelled with keyAlg. PKCS#11 keys use the cipher named by algID,
     * CryptoAPI keys always use RSA whatever algID says, and other keys go to the inherited
     * implementation.
     */
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID algID, PrivateKey decryptKey, String keyAlg)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
        String implName = algID.getImplementationName();
        SecretKey sk;

        if (decryptKey instanceof IAIKPKCS11PrivateKey) {
            IAIKPkcs11 pkcs11 = ((IAIKPKCS11PrivateKey) decryptKey).getTokenManager().getProvider();

            try {
                // get a Cipher object for this algorithm
                Cipher cipher = Cipher.getInstance(implName, pkcs11.getName());
                // initialize the cipher and specify the operation
                cipher.init(Cipher.DECRYPT_MODE, decryptKey, (AlgorithmParameterSpec) null,
                        (SecureRandom) null);
                // do the decryption operation
                byte[] keyData = cipher.doFinal(encryptedKey);
                // The decrypted bytes are used unchanged as key material, labelled with the
                // caller's keyAlg.
                sk = new iaik.security.cipher.SecretKey(keyData, keyAlg);
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly: "
                        + nspe);
            } catch (InvalidAlgorithmParameterException iape) {
                // InvalidAlgorithmParameterException and IllegalBlockSizeException are folded into
                // NoSuchAlgorithmException. BadPaddingException and NoSuchPaddingException, which
                // the method declares, propagate unchanged.
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + iape);
            } catch (IllegalBlockSizeException ibse) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ibse);
            }
        } else if (hasAncestorNamed(decryptKey.getClass(), "be.brarivex.cryptoapi.provider.CryptoAPIPrivateKey")) {
            // a key of the CryptoAPI provider
            try {
                // get a Cipher object for this algorithm
                Cipher cipher = Cipher.getInstance("RSA", cryptoApiBridgeName);
                // initialize the cipher and specify the operation
                cipher.init(Cipher.DECRYPT_MODE, decryptKey, (AlgorithmParameterSpec) null,
                        (SecureRandom) null);
                // do the decryption operation
                byte[] keyData = cipher.doFinal(encryptedKey);
                sk = new iaik.security.cipher.SecretKey(keyData, keyAlg);
            } catch (NoSuchProviderException nspe) {
                throw new NoSuchAlgorithmException("The CryptoAPI provider has not been installed correctly: " + nspe);
            } catch (InvalidAlgorithmParameterException iape) {
                throw new NoSuchAlgorithmException("Error initializing the cipher: " + iape);
            } catch (IllegalBlockSizeException ibse) {
                throw new NoSuchAlgorithmException("Error during cipher operation: " + ibse);
            }
        } else {
            sk = super.decryptKey(encryptedKey, algID, decryptKey, keyAlg);
        }

        return sk;
    }


    /**
     * Checks a signature over a precomputed hash in up to three attempts, each run only while the
     * earlier ones gave false. First comes the inherited check. Then, for RSA only, two raw RSA
     * checks rebuild the DigestInfo from the hash: once with absent digest parameters encoded as
     * an explicit NULL, and once with them omitted. A signature made with either DigestInfo
     * encoding can therefore still verify.
     */
    public boolean verifySignatureFromHash(
            AlgorithmID sigAlgo,
            AlgorithmID digestAlgo,
            PublicKey verKey,
            byte[] hash,
            byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        boolean retVal = false;

        //Pierwsza weryfikacja zwykła
        try {
            // An InvalidSignatureValueException from the inherited check is only logged, leaving
            // retVal false so the raw RSA retries still run. Any other exception propagates and
            // skips the retries.
            retVal = super.verifySignatureFromHash(sigAlgo, digestAlgo, verKey, hash, signature);
        } catch (InvalidSignatureValueException e) //NOSONAR NOPMD
        {
            log.error("B\u0142\u0105d podczas weryfikacji integralno\u015bci podpisu", e);
        }

        // Druga werfikacja z DigestAlgorithm2
        if (!retVal) {
            // Only RSA is retried: the implementation name RSA itself, or any name ending in /RSA,
            // qualifies.
            if ("RSA".equals(sigAlgo.getImplementationName()) ||
                    sigAlgo.getImplementationName().endsWith("/RSA")) {

                // A clone is changed instead of digestAlgo, so the caller's AlgorithmID keeps its
                // own encoding settings.
                AlgorithmID digestAlgoID2 = (AlgorithmID) (digestAlgo.clone());

                // If digestAlgo has no parameters, they are written as an explicit ASN.1 NULL.
                // Existing parameters are kept as they are.
                digestAlgoID2.encodeAbsentParametersAsNull(
                        digestAlgo.getParameter() == null);

                DigestInfo digestInfo = new DigestInfo(digestAlgoID2, hash);

                byte[] digestInfoBytes = digestInfo.toByteArray();

                // Mode 2 initialises verification. The engine comes from getSignature, so the same
                // key checks as above decide which provider verifies the raw DigestInfo bytes.
                Signature sig = getSignature("RawRSA", 2, verKey);
                sig.update(digestInfoBytes);
                try {
                    retVal = sig.verify(signature);
                } catch (SignatureException se) {
                    // A SignatureException from verify is rethrown as
                    // InvalidSignatureValueException, which ends the method without trying the
                    // third encoding.
                    throw new InvalidSignatureValueException(se.getMessage());
                }
            }
        }

        // Trzecia werfikacja z DigestAlgorithm2 - bez Params
        if (!retVal) {
            if ("RSA".equals(sigAlgo.getImplementationName()) || sigAlgo.getImplementationName().endsWith("/RSA")) {
                AlgorithmID digestAlgoID2 = (AlgorithmID) (digestAlgo.clone());

                // Parameters are removed and absent parameters are not written at all. This gives
                // the DigestInfo form without a NULL, the counterpart of the second attempt.
                digestAlgoID2.setAlgorithmParameters(null);
                digestAlgoID2.encodeAbsentParametersAsNull(false);

                DigestInfo digestInfo = new DigestInfo(digestAlgoID2, hash);
                byte[] digestInfoBytes = digestInfo.toByteArray();

                Signature sig = getSignature("RawRSA", 2, verKey);
                sig.update(digestInfoBytes);
                try {
                    retVal = sig.verify(signature);
                } catch (SignatureException se) {
                    throw new InvalidSignatureValueException(se.getMessage());
                }
            }
        }

        // True if any attempt verified the signature. False if all attempts that ran failed,
        // including the case of a non-RSA algorithm whose inherited check failed.
        return retVal;
    }
}
