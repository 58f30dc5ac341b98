/*
 * Loads native PKCS #11 drivers once at construction, records which ones could be connected, and
 * then maps a card format and certificate type to the identifier of a connected driver. The
 * constructor runs in a fixed order. First the wrapper library, then the packaged drivers (chosen
 * by whether the QualifiedDriversFeature type resolves), then vendor drivers from fixed Windows
 * install folders and the macOS driver. connectDrivers then passes every name queued in
 * pkcs11Drivers to PKCS11Connector and puts each success into loadedDrivers. getDriver and
 * getLoadedDrivers only read loadedDrivers, and getCardType classifies a token by the prefix of
 * its model string.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.Pkcs11Utils;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.library.NativeLibraryUtil;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;

/**
 * Odpowiada za zarządzaniem sterownikami do kart.
 *
 */
@Singleton
public class DriversManager {

    /**
     * Prefixes matched against TokenInfo.getModel() in getCardType; a model only has to start with
     * one of these.
     */
    private static final String CARD_NAME_CERTUM_CRYPTO_CERTUM_3 = "cryptoCertum 3";
    private static final String CARD_NAME_OBERTHUR = "Cosmo v";
    private static final String CARD_NAME_GEMALTO = "ID Prime .NET";
    private static final String CARD_NAME_SIMPLY_SIGN = "SimplySign";

    /**
     * Driver names are library base names: loadDriver hands them to System.loadLibrary or appends
     * ".dll" to a folder path, and they are also the keys of loadedDrivers.
     */
    private static final String DRIVER_NAME_CRYPTO_CERTUM_PKCS11 = "cryptoCertumPKCS11";

    private static final String DRIVER_NAME_AETPKSS1 = "aetpkss1";
    private static final String DRIVER_NAME_CRYPTO_CERTUM3_PKCS_RGKP = "cryptoCertum3PKCS_rgkp";
    private static final String DRIVER_NAME_CRYPTO_CERTUM3_PKCS = "cryptoCertum3PKCS";
    private static final String DRIVER_NAME_OLD_SIMPLY_SIGN_OSX_PKCS = "cryptoCloudPKCS";
    private static final String DRIVER_NAME_SIMPLY_SIGN_OSX_PKCS = "SimplySignPKCS";

    /**
     * Holds the same name as the macOS constant above; this one is loaded by name on Windows,
     * while the macOS one is checked in pkcs11Drivers by getDriverName to tell which macOS library
     * loaded.
     */
    private static final String DRIVER_NAME_SIMPLY_SIGN_WINDOWS_PKCS = "SimplySignPKCS";


    private static final String DRIVER_NAME_CRYPTO3_PKCS = "crypto3PKCS";

    private static final String DRIVER_NAME_GEMALTO = "IDPrimePKCS11";
    private static final String DRIVER_NAME_GEMALTO_64 = "IDPrimePKCS1164";

    private static final String DRIVER_NAME_OBERTHUR = "OCSCryptoki";

    /**
     * connectDrivers compares driver names against the 32-bit name and connects that driver from a
     * resolved install folder instead of by name.
     */
    public static final String DRIVER_NAME_CRYPTOCARD = "CCPkiP11";
    public static final String DRIVER_NAME_CRYPTOCARD_64 = "CCP1164";

    private static final String DRIVER_NAME_CENCERT = "enigmap11";
    private static final String DRIVER_NAME_CENCERT_64 = "enigmap11-x64";

    private static final String DRIVER_NAME_EUROCERT = "cmP11";
    private static final String DRIVER_NAME_EUROCERT_64 = "cmP1164";

    private static final String PKCS_11_WRAPPER = "pkcs11wrapper";

    /**
     * Folder constants end with a backslash because loadDriver concatenates folder + name + ".dll"
     * with no separator.
     */
    private static final String DRIVER_PATH_GEMALTO = "c:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\";

    private static final String DRIVER_PATH_OBERTHUR = "c:\\Program Files (x86)\\Oberthur Technologies\\AWP\\DLLs\\";
    private static final String DRIVER_PATH_OBERTHUR_64 = "c:\\Program Files\\Oberthur Technologies\\AWP\\DLLs\\";

    private static final String DRIVER_PATH_CRYPTOCARD = "c:\\Program Files (x86)\\CryptoTech\\CryptoCard\\";
    private static final String DRIVER_PATH_CRYPTOCARD_64 = "c:\\Program Files\\CryptoTech\\CryptoCard\\";

    private static final String DRIVER_PATH_CENCERT = "c:\\Program Files (x86)\\ENCARD\\";
    private static final String DRIVER_PATH_CENCERT_64 = "c:\\Program Files\\ENCARD\\";

    private static final String DRIVER_PATH_EUROCERT = "c:\\Windows\\System32\\";

    private final Logger log = LoggerFactory.getLogger(DriversManager.class);
    /**
     * Ordered driver names for connectDrivers to try; getDriverName also reads it to see which
     * macOS library was queued.
     */
    private final List<String> pkcs11Drivers = new ArrayList<>();

    /**
     * Maps a driver name to the argument that succeeded with PKCS11Connector, which is the bare
     * name on Windows and otherwise a file path; getDriver returns these values.
     */
    private final Map<String, String> loadedDrivers = new HashMap<>();

    /**
     * Konstruktor. Ładuje i nawiązuje połączenie ze sterownikami.
     */
    @Inject
    public DriversManager() {
        // System.loadLibrary resolves bare names against java.library.path, so logging it first
        // shows where the loads below search.
        log.debug("Library path: {}", System.getProperty("java.library.path"));
        loadDrivers();
        // Must follow loadDrivers because it iterates the names loadDrivers queued; if nothing
        // connects, loadedDrivers stays empty and every getDriver call throws.
        connectDrivers();
    }

    /**
     * Ładuje sterowniki.
     */
    private void loadDrivers() {
        loadPKCS11Wrapper();
        loadPackagedDrivers();
        loadNotPackagedDrivers();
    }

    /**
     * Ładuje bibliotekę PKCS11Wrapper.
     */
    private void loadPKCS11Wrapper() {
        try {
            log.trace("Ładowanie sterownika: {}", PKCS_11_WRAPPER);
            // Only Exception is caught here, so an UnsatisfiedLinkError from this call, being an
            // Error, leaves the constructor.
            System.loadLibrary(PKCS_11_WRAPPER);
        } catch (Exception e) {
            log.error("Nie udało się załadować obsługi kart PKCS #11", e);
        }
    }

    /**
     * Ładuje sterowniki dołączone do CryptoAgenta.
     */
    private void loadPackagedDrivers() {
        List<String> packagedDrivers = getPackagedDrivers();
        for (String driver : packagedDrivers) {
            loadDriver(driver);
        }
    }

    /**
     * Zwraca listę sterowników dołączonych do CryptoAgenta.
     *
     * @return lista sterowników
     */
    private List<String> getPackagedDrivers() {
        List<String> packagedDrivers = new ArrayList<>();
        // With the marker type present, only the qualified 3.0 driver is packaged; without it, the
        // two non-qualified ones are packaged, plus the two 2.3-card drivers on 32-bit Windows.
        // Example: in qualified mode, getDriver(V_3_0, nonQualified) asks for the crypto3PKCS
        // name, which was never queued, so it throws IllegalStateException.
        if (shouldLoadQualifiedDrivers()) {
            packagedDrivers.add(DRIVER_NAME_CRYPTO_CERTUM3_PKCS_RGKP);
        } else {
            packagedDrivers.add(DRIVER_NAME_CRYPTO3_PKCS);
            packagedDrivers.add(DRIVER_NAME_CRYPTO_CERTUM3_PKCS);
            if (isWindowsX86()) {
                packagedDrivers.add(DRIVER_NAME_CRYPTO_CERTUM_PKCS11);
                packagedDrivers.add(DRIVER_NAME_AETPKSS1);
            }
        }
        return packagedDrivers;
    }

    private void loadDriver(String driver) {
        loadDriver(driver, null);
    }

    /**
     * A blank path means resolving the name through java.library.path; otherwise the library is
     * loaded from path + driver + ".dll". Failures, including UnsatisfiedLinkError, are only
     * logged so one missing driver does not stop the rest.
     */
    private void loadDriver(String driver, String path) {
        // Queued before the load attempt, so even a driver whose load fails is still tried by
        // connectDrivers, which may reach it by another route.
        pkcs11Drivers.add(driver);
        try {
            log.trace("Ładowanie sterownika: {}", driver);
            if (StringUtils.isBlank(path)) {
                System.loadLibrary(driver);
            } else {
                System.load(path + driver + ".dll");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            log.warn("Nie udało się pobrać sterownika " + driver);
            log.trace("Nie udało się pobrać sterownika " + driver, e);
        }
    }

    /**
     * These are attempted on every operating system; their folders are Windows paths, so elsewhere
     * the loads fail and are logged, but the names stay queued for connectDrivers.
     */
    private void loadNotPackagedDrivers() {
        loadGemaltoDriver();
        loadOberthurDriver();
        loadCryptoCardDriver();
        loadCenCertDriver();
        loadEurocertDriver();
        loadSimplySignDriver();
    }

    private void loadGemaltoDriver() {
        // 32-bit Windows picks the plain name and any other platform the 64 name; both load from
        // the same folder.
        String driver = isWindowsX86() ? DRIVER_NAME_GEMALTO : DRIVER_NAME_GEMALTO_64;
        loadDriver(driver, DRIVER_PATH_GEMALTO);
    }

    private void loadOberthurDriver() {
        // The library name is the same on both architectures; only the install folder depends on
        // isWindowsX86.
        String driverPath = isWindowsX86() ? DRIVER_PATH_OBERTHUR : DRIVER_PATH_OBERTHUR_64;
        loadDriver(DRIVER_NAME_OBERTHUR, driverPath);
    }

    private void loadCryptoCardDriver() {
        String driver = isWindowsX86() ? DRIVER_NAME_CRYPTOCARD : DRIVER_NAME_CRYPTOCARD_64;
        String driverPath = isWindowsX86() ? DRIVER_PATH_CRYPTOCARD : DRIVER_PATH_CRYPTOCARD_64;
        loadDriver(driver, driverPath);
    }

    private void loadCenCertDriver() {
        String driver = isWindowsX86() ? DRIVER_NAME_CENCERT : DRIVER_NAME_CENCERT_64;
        String driverPath = isWindowsX86() ? DRIVER_PATH_CENCERT : DRIVER_PATH_CENCERT_64;
        loadDriver(driver, driverPath);
    }

    private void loadEurocertDriver() {
        String driver = isWindowsX86() ? DRIVER_NAME_EUROCERT : DRIVER_NAME_EUROCERT_64;
        loadDriver(driver, DRIVER_PATH_EUROCERT);
    }

    private void loadSimplySignDriver() {
        // On macOS the current library is tried first and the older one only if that fails. A name
        // is queued only after a successful System.load, so at most one of the two is queued and a
        // double failure queues nothing.
        if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_MAC) {
            try {
                try {
                    System.load("/usr/local/lib/libSimplySignPKCS.dylib");
                    pkcs11Drivers.add(DRIVER_NAME_SIMPLY_SIGN_OSX_PKCS);
                } catch (UnsatisfiedLinkError e) {
                    System.load("/usr/local/lib/libcryptoCloudPKCS.dylib");
                    pkcs11Drivers.add(DRIVER_NAME_OLD_SIMPLY_SIGN_OSX_PKCS);
                }
                log.info("Wczytano sterownik SimplySign dla OS X");
            } catch (UnsatisfiedLinkError e) {
                log.warn("Nie udało się wczytać sterownika SimplySign dla OS X");
            } catch (Exception e) {
                log.warn("Nie udało się wczytać sterownika SimplySign dla OS X. Błąd: {}", e.getMessage());
                log.trace("", e);
            }
        } else if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows the name is loaded through loadDriver and therefore queued whatever the
            // outcome; other systems queue neither name.
            loadDriver(DRIVER_NAME_SIMPLY_SIGN_WINDOWS_PKCS);
        }
    }

    private boolean isWindowsX86() {
        // Reads os.arch of the running JVM: "x86" gives true, while "amd64" from a 64-bit JVM
        // gives false, so a 32-bit JVM on 64-bit Windows still counts as x86.
        return SystemUtils.IS_OS_WINDOWS && SystemUtils.OS_ARCH.contains("x86");
    }

    /**
     * Nawiązuje połączenie ze sterownikami.
     */
    private void connectDrivers() {
        // Cleared first so the map holds only the results of this pass.
        loadedDrivers.clear();
        for (String driver : pkcs11Drivers) {
            try {
                // Only the 32-bit name takes this route, so the 64 name goes through the generic
                // branch below; the continue skips the shared success log.
                if (driver.equalsIgnoreCase(DRIVER_NAME_CRYPTOCARD)) {
                    File cryptoCardSuitHome = Pkcs11Utils.getCryptoCardSuiteHome();
                    String driverPath = new File(cryptoCardSuitHome, "CCPkiP11.dll").getAbsolutePath();
                    PKCS11Connector.connectToPKCS11Module(driverPath);
                    loadedDrivers.put(driver, driverPath);
                    log.info("Załadowano sterownik " + driver + " z katalogu: " + driverPath);
                    continue;
                }

                // On Windows the bare name is passed and the native loader resolves it. Elsewhere
                // a path is sought through NativeLibraryUtil and then by name search, and a driver
                // with neither is skipped without reaching the failure fallback.
                if (SystemUtils.IS_OS_WINDOWS) {
                    PKCS11Connector.connectToPKCS11Module(driver);
                    loadedDrivers.put(driver, driver);
                } else {
                    Optional<File> libraryPath = NativeLibraryUtil.getLibraryPath(driver);
                    String path = libraryPath.map(File::toString).orElseGet(() -> pl.pelritec.util.SystemUtils.findLibraryPathByName(driver));
                    if (path == null) {
                        log.info("Nie znaleziono sterownika dla {}", driver);
                        continue;
                    }
                    PKCS11Connector.connectToPKCS11Module(path);
                    loadedDrivers.put(driver, path);
                    log.info("Odnaleziono sterownik {} w ścieżce: {}", driver, path);
                    log.info("Załadowano sterownik: {}", path);
                }

                log.info("Załadowano sterownik: {}", driver);
            } catch (Exception | UnsatisfiedLinkError e) {
                log.warn("Nie udało się załadować z systemu sterownika: {}. Przyczyna wystąpienia błędu: {}", driver, e.getMessage());
                log.trace("", e);

                log.info("Szukanie sterownika {} w java.library.path", driver);
                String path = pl.pelritec.util.SystemUtils.findLibraryPathByName(driver);
                if (path != null) {
                    try {
                        log.info("Odnaleziono sterownik {} w ścieżce: {}", driver, path);
                        PKCS11Connector.connectToPKCS11Module(path);
                        loadedDrivers.put(driver, path);
                        log.info("Załadowano sterownik: {}", path);
                    } catch (Exception | UnsatisfiedLinkError ex) {
                        log.warn("Nie udało się załadować sterownika: {}. Przyczyna wystąpienia błędu: {}", driver, e.getMessage());
                        log.trace("", e);
                    }
                } else {
                    log.info("Nie odnaleziono sterownika {} w java.library.path", driver);
                }
            }
        }
        log.debug("Załadowano następujące sterowniki: {}", loadedDrivers);
    }

    /**
     * Zwraca sterownik dla wskazanego formatu karty.
     *
     * @param cardType        {@link CertumCardType} Format karty
     * @param certificateType {@link CertificateType} Typ certyfikatu
     * @return nazwa sterownika
     */
    public String getDriver(CertumCardType cardType, CertificateType certificateType) {
        // Example: V_3_0 with qualified selects the RGKP name, and the returned value is that name
        // on Windows or its resolved file path elsewhere; a driver that never connected gives
        // IllegalStateException.
        Objects.requireNonNull(cardType);
        Objects.requireNonNull(certificateType);

        String driver = getDriverName(cardType, certificateType);
        if (loadedDrivers.containsKey(driver)) {
            return loadedDrivers.get(driver);
        } else {
            throw new IllegalStateException("Sterownik nie został odnaleziony w systemie użytkownika: " + driver);
        }
    }

    /**
     * Only V_2_3 and V_3_0 depend on the certificate type; the other formats ignore it, and any
     * other enum value throws IllegalArgumentException.
     */
    private String getDriverName(CertumCardType cardType, CertificateType certificateType) {
        switch (cardType) {
            case V_2_3:
                return getDriverVariant(certificateType, DRIVER_NAME_CRYPTO_CERTUM_PKCS11, DRIVER_NAME_AETPKSS1);
            case V_3_0:
                return getDriverVariant(certificateType, DRIVER_NAME_CRYPTO_CERTUM3_PKCS_RGKP, DRIVER_NAME_CRYPTO3_PKCS);
            case GEMALTO:
                // Must make the same architecture choice as when this driver was loaded, or the
                // key will not be in loadedDrivers.
                String driver = isWindowsX86() ? DRIVER_NAME_GEMALTO : DRIVER_NAME_GEMALTO_64;
                return driver;
            case OBERTHUR:
                return DRIVER_NAME_OBERTHUR;
            case SIMPLY_SIGN:
                if (SystemUtils.IS_OS_WINDOWS) {
                    return DRIVER_NAME_SIMPLY_SIGN_WINDOWS_PKCS;
                } else {
                    // On macOS the current name is chosen if it was queued, else the older one. On
                    // other non-Windows systems neither is queued, so getDriver then throws.
                    return pkcs11Drivers.contains(DRIVER_NAME_SIMPLY_SIGN_OSX_PKCS) ? DRIVER_NAME_SIMPLY_SIGN_OSX_PKCS : DRIVER_NAME_OLD_SIMPLY_SIGN_OSX_PKCS;
                }
            default:
                throw new IllegalArgumentException("Nieobsługiwany format karty CertumCardType=" + cardType + ", CertificateType=" + certificateType);
        }
    }

    private String getDriverVariant(CertificateType certificateType, String qualifiedDriver, String nonQualifiedDriver) {
        // Chooses between the two names the caller supplies for this card format.
        switch (certificateType) {
            case qualified:
                return qualifiedDriver;
            case nonQualified:
                return nonQualifiedDriver;
            default:
                throw new IllegalArgumentException("Nieobsługiwany typ certyfikatu: " + certificateType);
        }
    }

    /**
     * Zwraca listę załadowanych sterowników.
     *
     * @return lista załadowanych sterowników
     */
    public String[] getLoadedDrivers() {
        // Returns the connected identifiers (names or paths) rather than the keys, in HashMap
        // order, which is unspecified.
        Collection<String> values = loadedDrivers.values();
        return values.toArray(new String[values.size()]);
    }

    /**
     * Odczytuje typ karty na podstawie informacji o tokenie.
     *
     * @param tokenInfo informacje o tokenie.
     * @return typ karty
     * @throws UnsupportedCardException w przypadku, gdy karta nie jest jedną z obsługiwanych: Certum Standard, Certum Simply Sign, Gemalto, Oberthur.
     */
    public CertumCardType getCardType(TokenInfo tokenInfo) throws UnsupportedCardException {
        // Prefixes are tried in a fixed order and the first match wins, so a model beginning
        // "cryptoCertum 3" yields V_3_0. No prefix here yields V_2_3; unmatched models are logged
        // with the manufacturer and rejected.
        String model = tokenInfo.getModel();

        if (model.startsWith(CARD_NAME_OBERTHUR)) {
            return CertumCardType.OBERTHUR;
        } else if (model.startsWith(CARD_NAME_GEMALTO)) {
            return CertumCardType.GEMALTO;
        } else if (model.startsWith(CARD_NAME_CERTUM_CRYPTO_CERTUM_3)) {
            return CertumCardType.V_3_0;
        } else if (model.startsWith(CARD_NAME_SIMPLY_SIGN)) {
            return CertumCardType.SIMPLY_SIGN;
        }

        log.error("Nieobsługiwany typ karty: Model={}, ManufacturerID={}", model, tokenInfo.getManufacturerID());
        throw new UnsupportedCardException("Nieobsługiwany typ karty: Model=" + model + ", ManufacturerID=" + tokenInfo.getManufacturerID());
    }

    private boolean shouldLoadQualifiedDrivers() {
        try {
            // The marker type is looked up by name only. Resolving it gives true, while a missing
            // class or a linkage failure gives false, so its presence on the classpath alone picks
            // the packaged driver set.
            Class.forName("pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.QualifiedDriversFeature");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
