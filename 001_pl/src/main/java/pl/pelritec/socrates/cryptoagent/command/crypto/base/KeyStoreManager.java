package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.MultiDriverUniPkcs11;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;

/**
 * Bazowa klasa do komunikacji z bibliotekami PKCS#11.
 * 
 */
@Singleton
public class KeyStoreManager {

    private final Logger log = LoggerFactory.getLogger(KeyStoreManager.class);
    private final MultiDriverUniPkcs11 multiPkcs11;

    @Inject
    public KeyStoreManager(DriversManager driversManager) {
        // Only the drivers that DriversManager has already loaded are used; this class is a
        // singleton, so this happens once.
        multiPkcs11 = new MultiDriverUniPkcs11(driversManager.getLoadedDrivers());
        // Caching keeps PKCS#11 instances alive between calls instead of loading the library again
        // each time.
        multiPkcs11.setCachePkcs11Instances(true);
    }

    /**
     * Zwraca listę dostępnych certyfikatów.
     * 
     * @return lista certyfikatów do wyboru
     * @throws CertificateException
     *             certificate exception
     * @throws TokenException
     *             token exception
     * @throws IOException
     *             io exception
     */
    public List<CertificateEntry> getCertificateEntries() throws CertificateException, IOException, TokenException {
        // Copied into a new list so callers can change it without touching the multi-driver
        // result.
        List<CertificateEntry> certificates = new ArrayList<>(multiPkcs11.getCertificatesExt());

        certificates.forEach(entry -> log.info("Dostępny certyfikat: {}", CertificateInfoUtil.getSubjectFriendlyName(entry.getCertificate())));

        return certificates;
    }

    /**
     * Pobranie kluczy publicznych z przekazanego sterownika.
     * 
     * @param driver
     *            driver
     * @param cardSerialNumber
     *            serial number
     * @return lista
     * @throws IOException
     *             w przypadku błędów komunikacji
     * @throws TokenException
     *             w przypadku błędów komunikacji
     * @throws UniPkcs11Exception
     *             w przypadku błędów komunikacji
     */
    public List<PublicKey> getPublicKeys(String driver, String cardSerialNumber) throws IOException, TokenException, UniPkcs11Exception {
        UniPkcs11 singlePkcs11 = null;
        try {
            // A separate single-driver instance is used here, not the shared multi-driver one.
            singlePkcs11 = UniPkcs11.getInstance(driver);
            return singlePkcs11.getPublicKeys(cardSerialNumber);
        } finally {
            if (singlePkcs11 != null) {
                // Always finalized in finally, even when reading the keys throws, so the driver is
                // not left open.
                singlePkcs11.finalize(null);
            }
        }
    }

    /**
     * Tworzenie PrivateKey dla danego certyfikatu i pinu.
     * 
     * @param cert
     *            certyfikat
     * @param pin
     *            pin
     * @return prywatny klucz
     * @throws Exception
     *             w przypadku błędu pobierania klucza
     */
    public PrivateKey getPrivateKey(X509Certificate cert, char[] pin) throws Exception {
        log.debug("Pobieranie klucza prywatnego dla: {}", CertificateInfoUtil.getSubjectFriendlyName(cert));

        return multiPkcs11.getPrivateKey(cert, pin);
    }

    /**
     * Zamyka załadowane sterowniki PKCS#11.
     */
    public void finalizeDrivers() {
        // Closes every driver held by the shared instance; later calls on this manager use the
        // same instance.
        multiPkcs11.finalize(null);
    }
}
