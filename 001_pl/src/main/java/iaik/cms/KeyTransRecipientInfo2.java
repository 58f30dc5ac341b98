package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Represents a recipient identifier together with the encrypted
 * content-encryption key.
 *
 */
class KeyTransRecipientInfo2 implements ASN1Type {

    /**
     * Flag to indicate if debug output should be produced to standard out.
     */
    private static boolean debugMode = false;

    static  {
	// The flag starts false, so this AND keeps debug output off regardless of DebugCMS.
	debugMode = DebugCMS.getDebugMode() && debugMode;
    }
    
    /**
     * The recipientIdentifier as specified in RFC 5652.
     */
    CertificateIdentifier recipientIdentifier;
    
    /**
     * The encrypted content-encryption key.
     */
    byte[] encryptedKey;


    /**
     * The public key.
     */
    PublicKey publicKey;
    
    /**
     * Create a new and empty instance.
     */
    public KeyTransRecipientInfo2() {
	// nothing to do
    }
    
    /**
     * Create an instance from the given ASN.1 encoding. 
     * @param encoded The ASN.1 encoded structure.
     * @throws CodingException if the ASN.1 object to decode is invalid.
     */
    public KeyTransRecipientInfo2(ASN1Object encoded) throws CodingException {
	decode(encoded);
    }

    /**
     * Create an instance by setting certificate identifier and public key. 
     * 
     * @param recipientIdentifier the recipientIdentifier as specified in RFC 5652
     * @param publicKey the public key used when creating the shared key encryption key
     */
    public KeyTransRecipientInfo2(CertificateIdentifier recipientIdentifier, PublicKey publicKey) {
	this.recipientIdentifier = recipientIdentifier;
	this.publicKey = publicKey;
    }

    /**
     * Create an instance from recipient identifier and encrypted key. 
     * 
     * @param recipientIdentifier the recipientIdentifier as specified in RFC 5652
     * @param encryptedKey the encrypted content-encryption key.
     */
    public KeyTransRecipientInfo2(CertificateIdentifier recipientIdentifier, byte[] encryptedKey) {
	this.recipientIdentifier = recipientIdentifier;
	this.encryptedKey = encryptedKey;
    }

    /**
     * The encoding is expected as a SEQUENCE of rid at index 0 and an encryptedKey OCTET STRING at
     * index 1; toASN1Object writes the same order.
     */
    public void decode(ASN1Object encoded) throws CodingException {
	// recipientIdentifier
	KeyAgreeRecipientIdentifier rid = new KeyAgreeRecipientIdentifier(encoded.getComponentAt(0));
	// Only the CertificateIdentifier inside the KeyAgreeRecipientIdentifier wrapper is kept;
	// toASN1Object wraps it again.
	recipientIdentifier = rid.getIdentifier();

	// encryptedKey
	encryptedKey = (byte[])encoded.getComponentAt(1).getValue();
    }

    
    
    /**
     * Unwrap the encrypted content encryption key.
     * 
     * @param keyEncAlg The keyEncryptionAlgorithm used to create the key encryption algorithm.
     * @param keyEncKeyAlg the algorithm id to be used for unwrapping the key, or null to take it from
     * 			  the parameters of keyEncAlg
     * @param privateKey The recipients private key for a key agreement, or shared key for symmetric wrapping.
     * @param originatorKey The originator's key for key agreement or null for a symmetric key.
     * @param keyEncAlgParams Additional parameters passed on when creating the shared key, or null.
     * @param kdf The initial algorithm name used for creating the shared key and for unwrapping, unless
     * 			  derived from the key wrap algorithm.
     * @param provider	A SecurityProvider to be used or null for the default SecurityProvider.                 
     * @throws CMSException If problems occur creating the content-encryption key.
     * @return the unwrapped content encryption key.
     */
    public SecretKey unwrapContentKey(AlgorithmID keyEncAlg, AlgorithmID keyEncKeyAlg, PrivateKey privateKey,  PublicKey originatorKey,  
		 			   byte[] keyEncAlgParams, String kdf, SecurityProvider provider) throws CMSException {

		SecurityProvider provider_ = provider;		    
		// A null provider falls back to the default SecurityProvider.
		if (provider_ == null)
			provider_ = SecurityProvider.getSecurityProvider();

	   	// -1 is passed on unchanged when the algorithm id is not one of the listed wrap
	   	// algorithms.
	   	int keyLength = -1; 
	   	String digestAlgorithmName = kdf;
		String symmetricRawAlgorithmName = kdf;
		AlgorithmID keyEncryptionKeyAlgID;
		AlgorithmParameters algorithmParams;

	    SecretKey keyEncryptionKey;

	    try {
		    // An explicit key wrap id takes precedence; otherwise it is read from the keyEncAlg
		    // parameter, which wrapContentKey writes there.
		    if (keyEncKeyAlg != null)
			    keyEncryptionKeyAlgID = keyEncKeyAlg;
		    else {
			    ASN1Object algParams = keyEncAlg.getParameter();
			    if (algParams != null)
				    keyEncryptionKeyAlgID = new AlgorithmID(algParams);
			    else
				    throw new CMSException("Missing key wrap algorithm id!");
		    }
			
		    // These parameters are read before the switch and are later passed to unwrapKey.
		    algorithmParams = provider_.getAlgorithmParameters(keyEncryptionKeyAlgID);
	
		    // select key length and algorithm names from the key wrap algorithm
		    if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_3DES_wrap)) {
			keyLength = 192;
			digestAlgorithmName = "3DES";
			symmetricRawAlgorithmName = "3DES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_rc2_wrap)) {
			keyLength = 128;
			digestAlgorithmName = "RC2";
			symmetricRawAlgorithmName = "RC2";
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_idea_wrap)) {
			keyLength = 128;
			digestAlgorithmName = "IDEA";
			symmetricRawAlgorithmName = "IDEA";
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_cast5_wrap)) {
				// key length may be given as INTEGER parameter
				keyLength = 128;
				// A CAST5 wrap id may carry its key length as an INTEGER parameter, for example
				// 80; without that parameter the length stays 128.
				ASN1Object childElm = keyEncryptionKeyAlgID.getParameter();
				if (childElm != null && childElm.isA(ASN.INTEGER)) 
					keyLength = ((BigInteger)childElm.getValue()).intValue();
		
				digestAlgorithmName = "CAST128";
				symmetricRawAlgorithmName = "CAST128";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes128_wrap)) {
			// For the AES and Camellia branches digestAlgorithmName keeps the kdf value; only the
			// raw cipher name is replaced.
			keyLength = 128;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes192_wrap)) {
			keyLength = 192;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes256_wrap)) {
			keyLength = 256;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
				keyLength = 128;
				symmetricRawAlgorithmName = "Camellia";
			}
			else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
				keyLength = 192;
				symmetricRawAlgorithmName = "Camellia";
			}
			else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
				keyLength = 256;
				symmetricRawAlgorithmName = "Camellia";
			}
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
			keyLength = 192;
			symmetricRawAlgorithmName = "3DES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
			keyLength = 128;
			symmetricRawAlgorithmName = "AES";
		    }
		    else {		
			// derive the names from an implementation name like "<cipher>Wrap<rest>"
			String keyEnKeyAlgName = keyEncryptionKeyAlgID.getRawImplementationName();
			// For a name like "XWrapY", the cipher is "X" and, when kdf is null or "RAW", the
			// digest becomes "Y". The length check always holds once index is not -1.
			int index = keyEnKeyAlgName.indexOf("Wrap");
			if (index != -1 && index < keyEnKeyAlgName.length()) {
				symmetricRawAlgorithmName = keyEnKeyAlgName.substring(0, index);
				if (kdf == null || kdf.equalsIgnoreCase("RAW")) {
					digestAlgorithmName = keyEnKeyAlgName.substring(index + 4);
				} 
			}	
		    }

		    // Any failure while resolving parameters or deriving the key, including a missing key
		    // wrap id, is rethrown as a CMSException carrying only the cause text.
		    keyEncryptionKey = provider_.createSharedKeyEncryptionKey(keyEncAlg, privateKey, originatorKey, 
				    			keyEncryptionKeyAlgID, keyLength, keyEncAlgParams, symmetricRawAlgorithmName);
	    } catch (Exception ex) {
		throw new CMSException("Error creating shared key encryption key: " + ex.toString());
	    }
	    
	    // Now unwrap the key
	    try {
		// Unwrapping needs the same wrap id and the same derived key that wrapContentKey used, so
		// both methods must map each id to the same key size and cipher name.
		return provider_.unwrapKey(encryptedKey,
				    		  keyEncryptionKeyAlgID,
				    		  keyEncryptionKey,
				    		  algorithmParams,
				    		  digestAlgorithmName);		
	    } catch (Exception ex) {
		throw new CMSException("Error unwrapping content encryption key: " + ex.toString());
	    }
	}
    
	
    /**
	 * Wrap the content encryption key using the given key encryption algorithm
     * and store it in this object.
     * 
     * @param contentEncKey The content-encryption key to be wrapped (encrypted).
     * @param keyEncAlg The keyEncryptionAlgorithm used to create the key encryption algorithm; its
     * 			  parameter is set to the key wrap algorithm id.
     * @param privateKey The originators private key for a key agreement, or null for symmetric keys.
     * @param keyEncKeyAlgID The key wrap algorithm id.
     * @param keyLength The key length to be used where the key wrap algorithm does not fix it.
     * @param keyEncAlgParams Additional parameters passed on when creating the shared key, or null.
     * @param provider The security provider to be used or null for the default one.
     * @throws CMSException If problems occur creating the content-encryption key.
     * @return the key encryption key used for wrapping.
     */
    public SecretKey wrapContentKey(SecretKey contentEncKey, AlgorithmID keyEncAlg, PrivateKey privateKey, AlgorithmID keyEncryptionKeyAlgID,
		                     int keyLength, byte[] keyEncAlgParams, SecurityProvider provider) throws CMSException {

		SecurityProvider provider_ = provider;
		if (provider_ == null)
			provider_ = SecurityProvider.getSecurityProvider();
		
		// "RAW" stays the cipher name when an unknown id has no "Wrap" in its implementation name.
		String symmetricRawAlgorithmName="RAW";
		int keySize = keyLength;
		AlgorithmParameters algorithmParams = null;
		
		SecretKey keyEncryptionKey;

		try {
		    if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_3DES_wrap)) {
			keySize = 192;
			symmetricRawAlgorithmName = "3DES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_rc2_wrap)) {
			// RC2 derives at least a 128-bit key, but the effective key bits parameter gets the
			// caller's keyLength, for example 40, even when that is below 128.
			if (keyLength < 128) keySize=128; else keySize=keyLength;
			symmetricRawAlgorithmName = "RC2";			
			// set effektive key bits of RC2 algorithm.
			INTEGER bits = new INTEGER(keyLength);

			// The RC2 parameters are stored on the wrap id and also passed to wrapKey, so they are
			// encoded in the output.
			algorithmParams = provider_.getAlgorithmParameters("RC2WrapRC2");
			algorithmParams.init(DerCoder.encode(bits));
			keyEncryptionKeyAlgID.setAlgorithmParameters(algorithmParams);
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_idea_wrap)) {
			keySize = 128;
			symmetricRawAlgorithmName = "IDEA";
		    }
		    else if (keyEncryptionKeyAlgID.equals(AlgorithmID.cms_cast5_wrap)) {
				// default key length if none given
				if (keySize < 0)
					keySize = 128;
				// store a non-default key length as INTEGER parameter of the key wrap id
				if (keySize != 128)
					keyEncryptionKeyAlgID.setParameter(new INTEGER(keySize));
		
				symmetricRawAlgorithmName = "CAST128";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes128_wrap)) {
			keySize = 128;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes192_wrap)) {
			keySize = 192;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_aes256_wrap)) {
			keySize = 256;
			symmetricRawAlgorithmName = "AES";
		    }
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia128_wrap)) {
				keySize = 128;
				symmetricRawAlgorithmName = "Camellia";
			}
			else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia192_wrap)) {
				keySize = 192;
				symmetricRawAlgorithmName = "Camellia";
			}
			else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_camellia256_wrap)) {
				keySize = 256;
				symmetricRawAlgorithmName = "Camellia";
			}
			else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
				keySize = 192;
				symmetricRawAlgorithmName = "3DES";
			}
		    else if (keyEncryptionKeyAlgID.equals(CMSAlgorithmID.cms_HMACwithAES_wrap)) {
				keySize = 128;
				symmetricRawAlgorithmName = "AES";
			}
			else {
				String keyEnKeyAlgName = keyEncryptionKeyAlgID.getRawImplementationName();
				int index = keyEnKeyAlgName.indexOf("Wrap");
				if (index != -1 && index < keyEnKeyAlgName.length())
					symmetricRawAlgorithmName = keyEnKeyAlgName.substring(0, index);		
		   	}

		    // The stored publicKey is the recipient's; it is null when the instance was created
		    // from ASN.1 or from an encrypted key.
		    keyEncryptionKey = provider_.createSharedKeyEncryptionKey(keyEncAlg, privateKey, publicKey, keyEncryptionKeyAlgID,
										keySize, keyEncAlgParams, symmetricRawAlgorithmName);
		} catch (Exception ex) {
		    throw new CMSException("Error creating shared key encryption key: " + ex.getMessage());
		}
		
		try {
		    // actually wrap the key

		    encryptedKey = provider_.wrapKey(contentEncKey, keyEncryptionKeyAlgID, keyEncryptionKey, algorithmParams);
		    // write new key wrap algorithmID to keyEncryptionAlgorithm
		    keyEncAlg.setParameter(keyEncryptionKeyAlgID.toASN1Object());

		    return keyEncryptionKey;
		} catch (Exception ex) {
		    throw new CMSException("Error wrapping content encryption key: " + ex.getMessage());
		}

    }

    
    /**
     * Get the encrypted key.
     * 
     * @return the encrypted key, or null if no encrypted key has been specified. 
     */
    public byte[] getEncryptedKey() {
	return encryptedKey;
    }

    /**
     * Get the recipient identifier as specified in RFC 5652.
     * 
     * @return the recipient identifier.
     */
    public CertificateIdentifier getRecipientIdentifier() {
	return recipientIdentifier;
    }

    /**
     * Check whether the given identifier equals the recipient identifier.
     * 
     * @param recipientId The identifier to compare with.
     * @return true if the identifiers are equal, false otherwise.
     */
    public boolean matchesIdentifier(CertificateIdentifier recipientId) {
	// This throws NullPointerException when no recipient identifier is set.
	return recipientIdentifier.equals(recipientId);
    }

    /**
     * Get this structure as ASN.1 object.
     * 
     * @return The SEQUENCE of recipient identifier and encrypted key.
     * @see iaik.asn1.ASN1Type#toASN1Object()
     */
    public ASN1Object toASN1Object() {

	ConstructedType kekRecipientInfo = new SEQUENCE();

	// rid
	kekRecipientInfo.addComponent(new KeyAgreeRecipientIdentifier(recipientIdentifier).toASN1Object());

	// A null encryptedKey, as after the (identifier, publicKey) constructor before wrapping, is
	// passed to OCTET_STRING unchanged.
	kekRecipientInfo.addComponent(new OCTET_STRING(encryptedKey));

	return kekRecipientInfo;
    }
    
    /**
     * Override java.lang.Object.
     * 
     * @return A string representation of this object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
	StringBuffer out = new StringBuffer();
	out.append("rid: " + recipientIdentifier + "\n");
	// Only the first 5 bytes of the key are printed.
	out.append("encryptedKey: " + 
		   (encryptedKey == null ? "not set" : Util.toString(encryptedKey, 0, 5)) + "...");

	return out.toString();
    }

}
