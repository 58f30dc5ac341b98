package pl.pelritec.procertum.util.pkcs11;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.PKCS11SecurityProvider;

public class PKCS11KeyStoreUtil {
	private static final Logger logger = LoggerFactory.getLogger(PKCS11KeyStoreUtil.class);

	/**
	 * Metoda zwracajaca wszystkie sloty z obecnym tokenem dla podanego modulu
	 * PKCS11
	 * 
	 * @param pkcs11Path
	 *            Sciezka do modulu PKCS11
	 * @return Tablice slotow, albo <b>null</b> jesli podczas wykonywania
	 *         metody wystapil blad
	 */
	public static Slot[] getSlots(String pkcs11Path) {
		Properties prop = new Properties();
		prop.setProperty("PKCS11_NATIVE_MODULE", pkcs11Path);

		Module module = IAIKPkcs11.getModule(prop);
		Slot[] slots = null;
		try {
			// true limits the list to slots with a token present. On TokenException the result
			// stays null.
			slots = module.getSlotList(true);
		} catch (TokenException e) {
			logger.error("", e);
		}
		return slots;
	}

	/**
	 * Metoda zwraca kolekcje wszystkich keystore'ow skonfigurowanych dla
	 * podanego modulu PKCS11
	 * 
	 * @param pkcs11Path
	 *            Sciezka do modulu PKCS11
	 * @param password
	 *            Haslo do keystore'ow
	 * @return Kolekcje keystore'ow; keystore'y, ktorych nie udalo sie
	 *         wczytac, sa pomijane
	 */
	public static Collection<KeyStore> getKeyStores(String pkcs11Path, String password) {
		Slot[] slots = getSlots(pkcs11Path);

		Collection<KeyStore> keyStores = new ArrayList<KeyStore>();

		// Keystores are loaded per slot. A slot that fails is logged and skipped, so the result
		// can hold fewer keystores than there are slots.
		for (int j = 0; j < slots.length; j++) {
			KeyStore myStore = null;
			try {
				// Each slot gets its own provider instance, bound to the slot through SLOT_ID.
				myStore = PKCS11KeyStoreUtil.getKeyStoreBySlotID((int) slots[j].getSlotID(), password.toCharArray(), pkcs11Path);
				keyStores.add(myStore);
			} catch (Exception e) {
				logger.error("", e);
			}
		}

		return keyStores;
	}

	/**
	 * Metoda rejestruje dostawce IAIK PKCS11 dla podanego modulu i zwraca
	 * wczytany keystore.
	 * 
	 * @param password
	 *            Haslo do keystore'a
	 * @param pkcs11Path
	 *            Sciezka do modulu PKCS11
	 * @return Wczytany keystore
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static KeyStore getKeyStore(char[] password, String pkcs11Path) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		Properties prop = new Properties();
		prop.setProperty("PKCS11_NATIVE_MODULE", pkcs11Path);
		prop.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
		prop.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
		prop.setProperty("SESSION_POOL_MAX_SIZE", "100");
		prop.setProperty("MULTI_THREAD_INIT", "false");
		IAIKPkcs11 iaikPKCS11Provider = new IAIKPkcs11(prop);
		// Inserted at position 2, so the provider at position 1 keeps precedence over it.
		Security.insertProviderAt(iaikPKCS11Provider, 2);

		Properties myProps = new Properties();
		iaikPKCS11Provider.setLoginManager(new DefaultLoginManager(myProps));

		KeyStore keyStore = iaikPKCS11Provider.getTokenManager().getKeyStore();
		// The keystore lives on the token, so no stream is passed. The password serves as the
		// token login.
		keyStore.load(null, password);

		// This replaces the process-wide IAIK CMS provider, so the keystore loaded last decides
		// which token CMS operations use.
		SecurityProvider.setSecurityProvider(new PKCS11SecurityProvider(iaikPKCS11Provider));

		return keyStore;
	}

	public static KeyStore getKeyStoreBySlotID(int slotID, char[] password, String pkcs11Path)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		Properties prop = new Properties();
		prop.setProperty("PKCS11_NATIVE_MODULE", pkcs11Path);
		prop.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
		prop.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
		prop.setProperty("SESSION_POOL_MAX_SIZE", "100");
		prop.setProperty("SLOT_ID", String.valueOf(slotID));
		// Unlike getKeyStore, the module is initialised for multithreaded use here.
		prop.setProperty("MULTI_THREAD_INIT", "true");
		IAIKPkcs11 iaikPKCS11Provider = new IAIKPkcs11(prop);
		Security.insertProviderAt(iaikPKCS11Provider, 2);
		KeyStore keyStore = iaikPKCS11Provider.getTokenManager().getKeyStore();
		keyStore.load(null, password);

		SecurityProvider.setSecurityProvider(new PKCS11SecurityProvider(iaikPKCS11Provider));
		return keyStore;
	}

}
