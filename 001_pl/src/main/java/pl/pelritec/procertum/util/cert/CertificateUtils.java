package pl.pelritec.procertum.util.cert;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Odczyt certyfikatow i zamiana certyfikatow JCA na certyfikaty biblioteki IAIK.
 */
public class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * @return certyfikat IAIK o tym samym kodowaniu (ten sam obiekt, jesli juz jest certyfikatem IAIK)
     */
    public static iaik.x509.X509Certificate convert(X509Certificate cert) throws CertificateException {
        // Null passes through as null; an IAIK certificate is returned as the same object.
        if (null == cert || cert instanceof iaik.x509.X509Certificate) {
            return (iaik.x509.X509Certificate) cert;
        }
        // The DER encoding is parsed again, so the result is a separate object.
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }

    /**
     * @return certyfikaty IAIK w tej samej kolejnosci
     */
    public static iaik.x509.X509Certificate[] convert(X509Certificate[] certs) throws CertificateException {
        // A null array gives null, not an empty array; null elements stay null.
        if (null == certs) {
            return null;
        }
        iaik.x509.X509Certificate[] ret = new iaik.x509.X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            ret[i] = convert(certs[i]);
        }
        return ret;
    }

    /**
     * Zamienia certyfikaty (np. z magazynu) na pozycje listy wyboru certyfikatu, bez informacji o
     * karcie.
     *
     * @param certs kolekcja {@link X509Certificate}
     * @return pozycje listy wyboru
     */
    public static Collection<CertificateEntry> convert(Collection<?> certs) {
        // Every entry has no card information. CertificateException is rethrown as
        // IllegalArgumentException, so this method declares no checked exception.
        Collection<CertificateEntry> ret = new ArrayList<CertificateEntry>();
        if (null != certs) {
            for (Object cert : certs) {
                try {
                    ret.add(new CertificateEntry(convert((X509Certificate) cert), null));
                } catch (CertificateException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }
        return ret;
    }

    /**
     * Odczytuje certyfikat (DER lub PEM) ze strumienia.
     *
     * @return certyfikat lub null, gdy strumien jest pusty
     */
    public static iaik.x509.X509Certificate openCertificate(InputStream in) throws CertificateException, IOException {
        InputStream bin = new BufferedInputStream(in);
        // mark(1) suffices because only one byte is read before reset, which puts it back for the
        // factory.
        bin.mark(1);
        // An empty stream gives null instead of a factory exception.
        if (bin.read() < 0) {
            return null;
        }
        bin.reset();
        // Only the first certificate in the stream is read.
        return convert((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bin));
    }

    /**
     * Odczytuje certyfikat (DER lub PEM) z pliku; plik nieczytelny to IllegalArgumentException.
     */
    public static iaik.x509.X509Certificate openCertificate(String fileName) {
        // The file is closed even when parsing fails; both kinds of failure become
        // IllegalArgumentException carrying the file name.
        try (InputStream in = new FileInputStream(fileName)) {
            return openCertificate(in);
        } catch (CertificateException | IOException e) {
            throw new IllegalArgumentException("Nie można odczytać certyfikatu z pliku " + fileName, e);
        }
    }
}
