package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.DESParameterSpec;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.DHKeyExchange;

/**
 * ASN.1 encrypted value: up to five optional context-tagged fields ([0] intendedAlg to [4]
 * valueHint) followed by the mandatory encValue BIT STRING.
 */
public class EncryptedValue implements ASN1Type {

	private AlgorithmID intendedAlg;
	private AlgorithmID symmAlg;
	private BIT_STRING encSymmKey;
	private AlgorithmID keyAlg;
	private OCTET_STRING valueHint;
	private BIT_STRING encValue;

	public EncryptedValue() {
	}

	public EncryptedValue(BIT_STRING encValue) {
		this.encValue = encValue;
	}

	public EncryptedValue(ASN1Object encryptedValue) throws CodingException {
		decode(encryptedValue);
	}

	public void setIntendedAlg(AlgorithmID intendedAlg) {
		this.intendedAlg = intendedAlg;
	}

	public AlgorithmID getIntendedAlg() {
		return this.intendedAlg;
	}

	public void setSymmAlg(AlgorithmID symmAlg) {
		this.symmAlg = symmAlg;
	}

	public AlgorithmID getSymmAlg() {
		return this.symmAlg;
	}

	public void setEncSymmKey(BIT_STRING encSymmKey) {
		this.encSymmKey = encSymmKey;
	}

	public BIT_STRING getEncSymmKey() {
		return this.encSymmKey;
	}

	public void setKeyAlg(AlgorithmID keyAlg) {
		this.keyAlg = keyAlg;
	}

	public AlgorithmID getKeyAlg() {
		return this.keyAlg;
	}

	public void setValueHint(OCTET_STRING valueHint) {
		this.valueHint = valueHint;
	}

	public OCTET_STRING getValueHint() {
		return this.valueHint;
	}

	public BIT_STRING getEncValue() {
		return this.encValue;
	}

	/**
	 * Fields are written in ascending tag order, each only when set, and encValue always last.
	 * decode relies on this order, so it must not change.
	 */
	public ASN1Object toASN1Object() throws CodingException {

		SEQUENCE sequence = new SEQUENCE();
		if (intendedAlg != null) {
			// The last argument true makes the tag implicit, replacing the inner SEQUENCE tag.
			// That is why decode has to force the original type back.
			sequence.addComponent(new CON_SPEC(0, intendedAlg.toASN1Object(),
					true));
		}
		if (symmAlg != null) {
			sequence.addComponent(new CON_SPEC(1, symmAlg.toASN1Object(), true));
		}
		if (encSymmKey != null) {
			sequence.addComponent(new CON_SPEC(2,
					encSymmKey, true));
		}
		if (keyAlg != null) {
			sequence.addComponent(new CON_SPEC(3, keyAlg.toASN1Object(), true));
		}
		if (valueHint != null) {
			sequence.addComponent(new CON_SPEC(4,
					valueHint, true));
		}
		sequence.addComponent(encValue);
		return sequence;
	}

	/**
	 * Decodes by position. Each optional field is taken only if the component at the current index
	 * is a CON_SPEC with the expected tag; otherwise the index stays put and the next tag is
	 * tried. Whatever component follows the last matched field is read as encValue.
	 */
	public void decode(ASN1Object encryptedValue) throws CodingException {

		int i = 0;
		int size = encryptedValue.countComponents();

		if ((i < size)
				&& (encryptedValue.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) encryptedValue.getComponentAt(i);
			if (cs.getAsnType().getTag() == 0) {
				// Implicit tagging drops the inner type, so SEQUENCE is forced back before the
				// value can be parsed as an AlgorithmID.
				cs.forceImplicitlyTagged(ASN.SEQUENCE);
				intendedAlg = new AlgorithmID(
						(ASN1Object) cs.getValue());
				i++;
			}
		}

		if ((i < size)
				&& (encryptedValue.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) encryptedValue.getComponentAt(i);
			if (cs.getAsnType().getTag() == 1) {
				cs.forceImplicitlyTagged(ASN.SEQUENCE);
				symmAlg = new AlgorithmID((ASN1Object) cs.getValue());
				i++;
			}
		}

		if ((i < size)
				&& (encryptedValue.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) encryptedValue.getComponentAt(i);
			if (cs.getAsnType().getTag() == 2) {
				// The same applies here, with BIT STRING as the forced type.
				cs.forceImplicitlyTagged(ASN.BIT_STRING);
				encSymmKey = (BIT_STRING) cs.getValue();
				i++;
			}
		}

		if ((i < size)
				&& (encryptedValue.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) encryptedValue.getComponentAt(i);
			if (cs.getAsnType().getTag() == 3) {
				cs.forceImplicitlyTagged(ASN.SEQUENCE);
				keyAlg = new AlgorithmID((ASN1Object) cs.getValue());
				i++;
			}
		}

		if ((i < size)
				&& (encryptedValue.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) encryptedValue.getComponentAt(i);
			if (cs.getAsnType().getTag() == 4) {
				cs.forceImplicitlyTagged(ASN.OCTET_STRING);
				valueHint = (OCTET_STRING) cs.getValue();
				i++;
			}
		}

		// The remaining component is cast directly, so anything other than a BIT STRING here ends
		// in a ClassCastException.
		encValue = (BIT_STRING) encryptedValue.getComponentAt(i);
	}

	public String toString() {
		StringBuffer sbIntendedAlg = new StringBuffer("\nintendedAlg: ");
		if (intendedAlg != null) {
			sbIntendedAlg.append(getIntendedAlg().toString());
		}

		StringBuffer sbSymmAlg = new StringBuffer("\nsymmAlg: ");
		if (symmAlg != null) {
			sbSymmAlg.append(getSymmAlg().toString());
		}

		StringBuffer sbEncSymmKey = new StringBuffer("\nencSymmKey: ");
		if (encSymmKey != null) {
			sbEncSymmKey.append(getEncSymmKey().getBinaryString());
		}

		StringBuffer sbKeyAlg = new StringBuffer("\nkeyAlg: ");
		if (keyAlg != null) {
			sbKeyAlg.append(getKeyAlg().toString());
		}

		StringBuffer sbValueHint = new StringBuffer("\nvalueHint: ");
		if (valueHint != null) {
			try {
				byte[] bytes = getValueHint().getWholeValue();
				sbValueHint.append(bytes.length + " bytes=" + Util.toString(bytes));
			} catch (IOException ex) {
				// The IOException becomes unchecked so that toString keeps its plain signature.
				throw new RuntimeException(ex.toString());
			}
		}

		StringBuffer sbEncValue = new StringBuffer("\nencValue: ");
		if (encValue != null) {
			sbEncValue.append(getEncValue().getBinaryString());
		}

		String string = sbIntendedAlg.toString() + sbSymmAlg.toString()
				+ sbEncSymmKey.toString() + sbKeyAlg.toString() + sbValueHint
				+ sbEncValue.toString();
		return string;
	}
	

	
	/**Returns a decrypted private key.
	 * 
	 * @param key the private key.
	 * 
	 * @return decrypted private key.
	 * 
	 * @throws CodingException if something goes wrong during an ASN.1 decoding.
	 * 
	 * @throws NoSuchAlgorithmException if an unknown algorithm is requested.
	 * 
	 * @throws NoSuchPaddingException if an unknown padding is requested.
	 * 
	 * @throws InvalidKeyException if a wrong key is passed as a parameter.
	 * 
	 * @throws IllegalBlockSizeException if encrypted value has illegal length.
	 * 
	 * @throws BadPaddingException if invalid padding in encrypted value.
	 * 
	 * @throws NoSuchProviderException if provider "IAIK" not installed
	 * 
	 * @throws InvalidAlgorithmParameterException if the IV parameter is invalid. */
	public BIT_STRING getDecryptedValue(Key key) throws CodingException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchProviderException,
			InvalidAlgorithmParameterException {

		// This path needs a wrapped symmetric key. The Diffie-Hellman variant below only needs
		// symmAlg.
		if ((symmAlg != null) && (encSymmKey != null)) {

			// Only RSA key transport combined with 3DES-CBC is handled; every other combination
			// raises CodingException.
			if ((keyAlg.equals(AlgorithmID.rsa) || keyAlg
					.equals(AlgorithmID.rsaEncryption))
					&& symmAlg.equals(AlgorithmID.des_EDE3_CBC)) {

				// RSA for asymmetrical algorithm, 3DES for symmetrical
				// algorithm
				
				Cipher asymmCipher = Cipher.getInstance(
						keyAlg.getImplementationName(), "IAIK");
				asymmCipher.init(Cipher.DECRYPT_MODE, key);

				// get symmetrical key (encSymmKey is a BIT_STRING )
				byte[] encSymmKeyBytes = (byte[]) encSymmKey.getValue();
				// RSA decryption returns the raw 3DES key bytes that setEncryptedValue wrapped
				// with the recipient's public key.
				byte[] symmKeyRaw = asymmCipher
						.doFinal((byte[]) encSymmKey.getValue());
				SecretKey symmKey = new SecretKey(symmKeyRaw, symmAlg
						.getImplementationName());
				// get symmetrical Cipher
				Cipher symmCipher = Cipher.getInstance(symmAlg
						.getImplementationName(), "IAIK");
				// get IV from the algorithm parameter
				OCTET_STRING symmAlgParam =
					(OCTET_STRING) symmAlg.getParameter(); 
				// The CBC IV is read from the OCTET STRING parameter of symmAlg, the same place
				// setEncryptedValue stores it.
				byte[] ivParam = (byte[]) symmAlgParam.getValue();
				// get IV as a parameterSpec
				DESParameterSpec paramSpec = new DESParameterSpec(null,
						null, ivParam);
				symmCipher.init(Cipher.DECRYPT_MODE, symmKey,
						paramSpec);
				return new BIT_STRING(symmCipher.doFinal((byte[]) encValue
						.getValue()));				
				
			} else {
				throw new CodingException("Algorithm not supported.");
			}
		} else {
			throw new CodingException("symmALg and/or encSymmKey is empty");
		}
	}	
	
	
	/**Sets a decrypted private key in the form of an encrypted value.
	 * 
	 * @param decValue the private key.
	 * @param key the public key used for encryption.
	 * 
	 * @throws NoSuchAlgorithmException if an unknown algorithm is requested.
	 * 
	 * @throws NoSuchPaddingException if an unknown padding is requested.
	 * 
	 * @throws InvalidKeyException if a wrong key is passed as a parameter.
	 * 
	 * @throws IllegalBlockSizeException if encrypted value has illegal length.
	 * 
	 * @throws BadPaddingException if invalid padding in encrypted value.
	 * 
	 * @throws NoSuchProviderException if provider "IAIK" not installed */
	public void setEncryptedValue(BIT_STRING decValue, Key key) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, 
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NoSuchProviderException {	
			
		// A fresh random 3DES key is made on every call. It can be recovered only through
		// encSymmKey.
		KeyGenerator desKeyGenerator = 
			KeyGenerator.getInstance("3DES", "IAIK");
		SecretKey desKey = (SecretKey) desKeyGenerator.generateKey();
		// encrypt using 3DES using random generated key
		Cipher symmCipher = Cipher.getInstance("3DES/CBC", "IAIK");
		// No IV is supplied, so the cipher chooses one. It is read back with getIV below and
		// stored in symmAlg; without it the value could not be decrypted.
		symmCipher.init(Cipher.ENCRYPT_MODE, desKey);
		// apply block formatting
		byte[] formatedDecValue = blockFormatting((byte[]) decValue.getValue(), 
			symmCipher.getBlockSize(), true);
		encValue = 
			new BIT_STRING(symmCipher.doFinal(formatedDecValue));		
		// encrypt 3DES key using RSA with user public key
		Cipher asymmCipher = 
			Cipher.getInstance("RSA/ECB/PKCS1Padding", "IAIK");
		asymmCipher.init(Cipher.ENCRYPT_MODE, key);
		// The encoded 3DES key bytes are wrapped with RSA PKCS#1 under the caller's public key.
		byte[] encSymmKeyBytes = asymmCipher.doFinal(desKey.getEncoded());
		encSymmKey = new BIT_STRING(encSymmKeyBytes);
		// store parameters
		AlgorithmID tripleDes = 
			new AlgorithmID(AlgorithmID.des_EDE3_CBC.getAlgorithm());
		tripleDes.setParameter(new OCTET_STRING(symmCipher.getIV()));
		setSymmAlg(tripleDes);	
		// rsa is one of the two keyAlg values that getDecryptedValue(Key) accepts.
		setKeyAlg(AlgorithmID.rsa);
	}


	/**Returns a decrypted private key.
	 * 
	 * @param dHPublicKey the Diffie-Hellman public key.
	 * @param dHPrivateKey the Diffie-Hellman private key.
	 * 
	 * @return decrypted private key.
	 * 
	 * @throws CodingException if something goes wrong during an ASN.1 decoding.
	 * 
	 * @throws NoSuchAlgorithmException if an unknown algorithm is requested.
	 * 
	 * @throws NoSuchPaddingException if an unknown padding is requested.
	 * 
	 * @throws InvalidKeyException if a wrong key is passed as a parameter.
	 * 
	 * @throws IllegalBlockSizeException if encrypted value has illegal length.
	 * 
	 * @throws BadPaddingException if invalid padding in encrypted value.*/
	public BIT_STRING getDecryptedValue(Key dHPublicKey, Key dHPrivateKey) 
		throws CodingException, CryptoManagerException, 
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		// No encSymmKey is needed here because the symmetric key is derived again from the
		// Diffie-Hellman key pair.
		if (symmAlg != null) {
			// generate symmetrical DH key
			byte[] symmKey = 
				DHKeyExchange.generateSymmetricalKey(dHPublicKey, dHPrivateKey);
				
			// generate symmetrical Cipher object
			Cipher symmCipher = null;
			try {
				symmCipher = 
					Cipher.getInstance(symmAlg.getAlgorithm().getName(), "IAIK");
			} catch (NoSuchProviderException ex) {
				// Without the IAIK provider this method returns null instead of throwing, so
				// callers must check for null.
				ex.printStackTrace();
				return null;
			}
			// DH SecretKey too long for key parameter of init method
			// get approximate number of bytes by blocksize of encryption
			// algorithm
			byte[] symmKey1 = new byte[symmCipher.getBlockSize()];
			// The trial key starts as the first block-size bytes of the shared secret, for example
			// 8 bytes for a cipher with 8-byte blocks.
			System.arraycopy(symmKey, 0, symmKey1, 0, symmKey1.length);
			
			// if the key is rejected, lengthen symmKey1 by one byte
			while (true) {			
				SecretKey symmSK = 
					new SecretKey(symmKey1, symmAlg.getAlgorithm().getName());
				try {
					symmCipher.init(Cipher.DECRYPT_MODE, symmSK);
				} catch (InvalidKeyException ex) {
					symmKey1 = new byte[symmKey1.length + 1];
					System.arraycopy(symmKey, 0, symmKey1, 0, symmKey1.length);
					// Widening only continues while the prefix is still shorter than the shared
					// secret.
					if (symmKey1.length < symmKey.length) {
						continue;
					}
				}

				// decrypt encrypted value
				byte[] decValue = symmCipher.doFinal((byte[]) encValue.getValue());

				// remove block formatting
				return new BIT_STRING(blockFormatting(decValue, 
					symmCipher.getBlockSize(), false)); 
			}

		} else {
			throw new CodingException("symmALg is empty");
		}
	}	
	
	
	/**Sets a decrypted private key in the form of encrypted value.
	 * The encrypted value will be generated using symmetrical key,
	 * derived from a Diffie-Hellman key agreement.
	 * @param privateKey the private key.
	 * @param symmAlg the algorithm used for symmetrical encryption.
	 * @param dHPublicKey the Diffie-Hellman public key.
	 * @param dHPrivateKey the Diffie-Hellman private key.
	 * @throws NoSuchAlgorithmException if an unknown algorithm is requested.
	 * @throws NoSuchPaddingException if an unknown padding is requested.
	 * @throws InvalidKeyException if a wrong key is passed as a parameter.
	 * @throws IllegalBlockSizeException if encrypted value has illegal length.
	 * @throws BadPaddingException if invalid padding in encrypted value.
	 */
	public void setEncryptedValue(BIT_STRING privateKey, 
			AlgorithmID symmAlg, Key dHPublicKey, Key dHPrivateKey) 
		throws CryptoManagerException, NoSuchAlgorithmException, 
			NoSuchPaddingException, InvalidKeyException, 
			IllegalBlockSizeException, BadPaddingException {

		// generate symmetrical DH key
		byte[] symmKey =
			DHKeyExchange.generateSymmetricalKey(dHPublicKey, dHPrivateKey);
			
		// generate symmetrical Cipher object
		Cipher symmCipher = null;
		try {
			symmCipher = 
				Cipher.getInstance(symmAlg.getAlgorithm().getName(), "IAIK");
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			// Without the IAIK provider this method returns quietly and leaves encValue and the
			// algorithm fields unchanged.
			return;
		}
		
		// DH SecretKey too long for key parameter of init method
		// get approximate number of bytes by blocksize of encryption
		// algorithm
		byte[] symmKey1 = new byte[symmCipher.getBlockSize()];
		System.arraycopy(symmKey, 0, symmKey1, 0, symmKey1.length);

		// if the key is rejected, lengthen symmKey1 by one byte
		while (true) {			
			// The key length must be found exactly as getDecryptedValue(Key, Key) finds it, or the
			// two sides would use different keys.
			SecretKey symmSK = 
				new SecretKey(symmKey1, symmAlg.getAlgorithm().getName());
			try {
				symmCipher.init(Cipher.ENCRYPT_MODE, symmSK);
			} catch (InvalidKeyException ex) {
				symmKey1 = new byte[symmKey1.length + 1];
				System.arraycopy(symmKey, 0, symmKey1, 0, symmKey1.length);
				if (symmKey1.length < symmKey.length) {
					continue;
				}
			}

			// encrypt the private key
			encValue = 
				new BIT_STRING(symmCipher.doFinal(blockFormatting((byte[]) privateKey.getValue(), 
						symmCipher.getBlockSize(), true)));
						
			// store parameters
			setSymmAlg(symmAlg);	
			// dhKeyAgreement records that no encSymmKey is carried; the reader derives the key
			// from its own Diffie-Hellman pair.
			setKeyAlg(AlgorithmID.dhKeyAgreement);
			
			return;
		}
		
	}


	/**Adds or removes block formatting */
	private byte[] blockFormatting(byte[] value, int blockSize, 
			boolean encryption) {
		if (encryption) {
			int index = (value.length % blockSize);
			if (index == 0) {
				index = blockSize;
			} else {
				index = blockSize - index;
			}
			byte[] paddedValue = new byte[value.length + index];
			// copy old value
			System.arraycopy(value, 0, paddedValue, 0, value.length);
			for (int i = value.length; i < paddedValue.length; i++) {
				paddedValue[i] = (byte)index;
			}
			return paddedValue;
		} else {
			// The value must not be empty. The last byte is read as a signed count, so 16 bytes
			// ending in 3 give 13 bytes.
			int index = value.length - value[value.length - 1];
			// A last byte of 0x80 or above is negative, which pushes index past the length, so
			// null is returned. A last byte of 0 returns the value whole.
			if (index > 0 && index <= value.length) {
				byte[] unpaddedValue = new byte[index];
				System.arraycopy(value, 0, unpaddedValue, 0, unpaddedValue.length);
				return unpaddedValue;
			} else {
				return null;
			}
		}
	}

}
