package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obsługa kart dostępnych przez kilka sterowników PKCS#11 jednocześnie; każdy sterownik obsługuje
 * osobna instancja {@link UniPkcs11}.
 *
 */
public class MultiDriverUniPkcs11 {

	private static final Logger log = LoggerFactory.getLogger(MultiDriverUniPkcs11.class);

	private final String[] drivers;

	/** Whether the UniPkcs11 instances are kept between calls instead of being finalized after each. */
	private boolean cachePkcs11Instances = false;

	/**
	 * Keeps drivers in first-use order. Filled only while caching is on, and emptied by finalize.
	 */
	private final Map<String, UniPkcs11> instances = new LinkedHashMap<String, UniPkcs11>();

	public MultiDriverUniPkcs11(String[] drivers) {
		// Copied, so later changes to the caller's array do not change the driver list.
		this.drivers = drivers.clone();
	}

	public void setCachePkcs11Instances(boolean cachePkcs11Instances) {
		this.cachePkcs11Instances = cachePkcs11Instances;
	}

	private synchronized UniPkcs11 getInstance(String driver) throws IOException, TokenException {
		UniPkcs11 instance = instances.get(driver);
		if (instance == null) {
			instance = UniPkcs11.getInstance(driver);
			// When caching is off, each call gets a new instance, and release finalizes it
			// afterwards.
			if (cachePkcs11Instances) {
				instances.put(driver, instance);
			}
		}
		return instance;
	}

	private void release(String driver, UniPkcs11 instance) {
		// Checks the flag at release time, so changing it between calls changes what happens to
		// instances already handed out.
		if (!cachePkcs11Instances) {
			try {
				instance.finalize(null);
			} catch (TokenException e) {
				log.warn("Błąd podczas zamykania sterownika {}", driver, e);
			}
		}
	}

	/**
	 * Certyfikaty ze wszystkich kart wszystkich sterowników; sterownik, który zgłosi błąd, jest
	 * pomijany.
	 */
	public List<CertificateEntry> getCertificatesExt() throws CertificateException, IOException, TokenException {
		List<CertificateEntry> result = new ArrayList<CertificateEntry>();
		for (String driver : drivers) {
			UniPkcs11 instance = null;
			// A failing driver is logged and skipped, so the result may be empty even when every
			// driver fails.
			try {
				instance = getInstance(driver);
				result.addAll(instance.getCertificatesExt());
			} catch (Exception e) {
				log.warn("Nie udało się odczytać certyfikatów ze sterownika {}: {}", driver, e.getMessage());
				log.trace("", e);
			} finally {
				if (instance != null) {
					release(driver, instance);
				}
			}
		}
		return result;
	}

	/**
	 * Klucz prywatny odpowiadający certyfikatowi z pierwszej karty, na której go znaleziono.
	 *
	 * @return klucz prywatny albo <code>null</code>, gdy żadna karta go nie zawiera
	 */
	public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws Exception {
		Exception failure = null;
		for (String driver : drivers) {
			// Unlike getCertificatesExt, a failure to create an instance is thrown at once and
			// ends the search.
			UniPkcs11 instance = getInstance(driver);
			try {
				PrivateKey key = instance.getPrivateKey(cert, pin);
				if (key != null) {
					return key;
				}
			} catch (Exception e) {
				log.warn("Błąd podczas wyszukiwania klucza prywatnego w sterowniku {}", driver, e);
				// Only the last error is kept. It is thrown only when no driver returned a key.
				failure = e;
			}
			release(driver, instance);
		}
		if (failure != null) {
			throw failure;
		}
		return null;
	}

	/**
	 * Zamyka wszystkie zapamiętane instancje sterowników.
	 */
	public synchronized void finalize(iaik.pkcs.pkcs11.objects.PKCS11Object key) {
		for (Map.Entry<String, UniPkcs11> e : instances.entrySet()) {
			try {
				// The same key object is passed to every cached instance.
				e.getValue().finalize(key);
			} catch (TokenException ex) {
				log.warn("Błąd podczas zamykania sterownika {}", e.getKey(), ex);
			}
		}
		// Later calls create new instances.
		instances.clear();
	}
}
