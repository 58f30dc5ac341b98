package pl.pelritec.procertum.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Sprawdzanie statusu certyfikatu w serwisie OCSP.
 */
public interface UniOCSP {

    /**
     * Status certyfikatu podany przez serwis OCSP.
     */
    enum CertStatus {
        /**
         * Callers must handle UNKNOWN as a separate result, not only GOOD and REVOKED.
         */
        GOOD, REVOKED, UNKNOWN
    }

    /**
     * Status certyfikatu w serwisie OCSP wskazanym w certyfikacie (lub w ustawieniach).
     */
    CertStatus getOCSPStatus(X509Certificate cert, Date validationTime) throws CertificateException, UnknownHostException, IOException, PKIException;

    /**
     * Variant of the X509Certificate method that takes the certificate as encoded bytes; it also
     * declares UniOCSPException.
     */
    CertStatus getOCSPStatus(byte[] certBytes, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Status certyfikatu w serwisie OCSP o podanym adresie.
     */
    CertStatus getOCSPStatus(X509Certificate cert, String ocspUrl, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Variant of the ocspUrl method that takes the certificate as encoded bytes.
     */
    CertStatus getOCSPStatus(byte[] certBytes, String ocspUrl, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Jak {@link #getOCSPStatus(X509Certificate, Date)}; otrzymana odpowiedz OCSP jest zapisywana do outputStream.
     */
    CertStatus getOCSPStatus(X509Certificate cert, Date validationTime, OutputStream outputStream) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Adds a cautionDate to the outputStream variant.
     */
    CertStatus getOCSPStatus(X509Certificate cert, Date validationTime, Date cautionDate, OutputStream outputStream) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Status certyfikatu ustalony wylacznie na podstawie podanych danych (certyfikatow, list CRL,
     * odpowiedzi OCSP), bez laczenia z serwisem.
     */
    CertStatus getOCSPStatusOnGivenData(X509Certificate cert, Date validationTime, Date startDate, Date cautionDate,
        EnuRevReq endCertRevReq, EnuRevReq caRevReq, List<X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses)
        throws CertificateException, NoSuchAlgorithmException, PKIException;

    /**
     * Status certyfikatu z serwisu OCSP; dane uzyte do weryfikacji odpowiedzi sa dopisywane do
     * podanych list.
     */
    CertStatus getOCSPStatusExt(X509Certificate cert, Date validationTime, Date cautionDate, EnuRevReq endCertRevReq,
        EnuRevReq caRevReq, List<X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses)
        throws CertificateException, NoSuchAlgorithmException, PKIException, UnknownHostException, IOException;
}
