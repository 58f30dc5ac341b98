package pl.pelritec.procertum.internal;

import java.util.Properties;

/**
 * Wspolne ustawienia biblioteki, wspoldzielone przez wszystkie obiekty propercji.
 * Wlasciwosc systemowa JVM o tej samej nazwie ma pierwszenstwo przed wartoscia zapisana tutaj,
 * dzieki czemu ustawienia mozna zmieniac w czasie dzialania przez {@link System#setProperty}.
 */
public class CommonProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Created when the class loads, so the defaults below exist before any caller reads them.
     */
    private static final CommonProperties instance = new CommonProperties();

    private CommonProperties() {
        // Odczytywana bez wartosci domyslnej; pusta oznacza pozycje providera domyslna dla UniPkcs11.
        setProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition", "");
        // Katalogi zapisu pobranych odpowiedzi TSA, OCSP i list CRL; pusty wylacza zapis.
        setProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir", "");
        setProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", "");
        setProperty("pl.pelritec.procertum.util.downloadedCRLDir", "");
        // Czytana bez wartosci domyslnej przez CertificateUsage; kontrola uzycia certyfikatu TSA wlaczona.
        setProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck", "false");
    }

    /**
     * @return jedyna instancja ustawien wspolnych
     */
    public static CommonProperties getInstance() {
        return instance;
    }

    @Override
    public String getProperty(String key) {
        // Only getProperty sees system properties; get, keySet and stored entries do not. For
        // example, -Dpl.pelritec.procertum.tst.digestAlg=SHA512 wins over a file value of SHA256.
        String value = System.getProperty(key);
        return null != value ? value : super.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // Goes through the overridden lookup, so system properties apply here as well. The default
        // is used only when the key is set nowhere; a stored empty string is returned as is.
        String value = getProperty(key);
        return null != value ? value : defaultValue;
    }
}
