package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.TokenKeyStore;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Operacje na kluczach karty wykonywane przez magazyn kluczy tokena.
 *
 */
class TokenKeyStoreUtils {

	private TokenKeyStoreUtils() {
	}

	/**
	 * Generuje na karcie parę kluczy RSA (e = 65537) o wspólnym, losowym CKA_ID, zapisywaną trwale na
	 * tokenie. Sesja musi być zalogowana; karty PKCS#11 nie znają osobnego kodu klucza, więc keyPin
	 * nie jest zapisywany.
	 */
	static KeyPair generateRSAKeyPair(TokenManager tm, Session s, int keySize, char[] keyPin) throws TokenException {
		// Both keys get the same CKA_ID, which links the public and private key on the token.
		byte[] id = new byte[20];
		new SecureRandom().nextBytes(id);
		// The hex of the id read as unsigned. Leading zero bytes drop out, so the label can be
		// shorter than 40 chars: an id starting 00 1f gives a label starting "1f".
		char[] label = new BigInteger(1, id).toString(16).toCharArray();

		RSAPublicKey publicTemplate = new RSAPublicKey();
		publicTemplate.getToken().setBooleanValue(Boolean.TRUE);
		publicTemplate.getPrivate().setBooleanValue(Boolean.FALSE);
		publicTemplate.getVerify().setBooleanValue(Boolean.TRUE);
		publicTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
		publicTemplate.getModulusBits().setLongValue(Long.valueOf(keySize));
		// Big-endian 65537.
		publicTemplate.getPublicExponent().setByteArrayValue(new byte[] { 1, 0, 1 });
		publicTemplate.getId().setByteArrayValue(id);
		publicTemplate.getLabel().setCharArrayValue(label);

		RSAPrivateKey privateTemplate = new RSAPrivateKey();
		privateTemplate.getToken().setBooleanValue(Boolean.TRUE);
		privateTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
		// Sensitive and non-extractable, so the private key value cannot be read off the card.
		privateTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
		privateTemplate.getExtractable().setBooleanValue(Boolean.FALSE);
		privateTemplate.getSign().setBooleanValue(Boolean.TRUE);
		privateTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
		privateTemplate.getId().setByteArrayValue(id);
		privateTemplate.getLabel().setCharArrayValue(label);

		iaik.pkcs.pkcs11.objects.KeyPair pair = s.generateKeyPair(new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN), publicTemplate, privateTemplate);
		return new KeyPair(IAIKPKCS11PublicKey.create(tm, pair.getPublicKey()), IAIKPKCS11PrivateKey.create(tm, pair.getPrivateKey()));
	}

	/**
	 * Zapisuje na karcie klucz prywatny wraz z certyfikatem, pod aliasem równym numerowi seryjnemu
	 * certyfikatu (szesnastkowo).
	 */
	static void addKeyAndCertificate(TokenKeyStore tks, PrivateKey key, X509Certificate certificate) throws KeyStoreException {
		// The password is null because access goes through the token session. For serial 255 the
		// alias is "ff".
		tks.setKeyEntry(certificate.getSerialNumber().toString(16), key, null, new Certificate[] { certificate });
	}
}
