package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;

/**
 * Jednolity interfejs dostarczający
 * procedury weryfikacji certyfikatu
 * i ścieżki certyfikacji
 */
public interface UniX509 {

    /**
     * Weryfikacja podpisu na certyfikacie
     * 
     * @param cert certyfikat
     * @param validation_time
     */
    public void verifyCertificateSignature(X509Certificate cert, Date validation_time) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, IOException, UniX509StatusException, PKIException;

    /**
     * Weryfikacja certyfikatu w relacji do
     * listy powodów unieważnienia i
     * protokołu OCSP
     *
     * @param cert certyfikat
     */
    public void verifyCertificate(X509Certificate cert, EnuRevReq revreq, Date validation_time, Date ref_date) throws InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniX509StatusException, UniX509Exception, UniOCSPException, UniCRLException, PKIException;

    /**
     * Weryfikacja Ścieżki Certyfikacji
     *
     * @param cert certyfikat, dla którego weryfikowana jest ścieżka certyfikacji
     */
    public void verifyCertificationPath(X509Certificate cert, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
    /**
     * Weryfikacja Ścieżki Certyfikacji
     *
     * @param cert certyfikat, dla którego weryfikowana jest ścieżka certyfikacji
     * @param additionalCertificates Dodatkowe certyfikaty
     * @param additionalCrls         Dodatkowe listy CRL
     * @param additionalOcspResps    Dodatkowe odpowiedzi OCSP
     */
    public void verifyCertificationPath(X509Certificate cert, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrls, List<Collection<byte[]>> additionalOcspResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
    /**
     * Checks an already-built path; crl_revreq and ocsp_revreq set separately whether CRL and OCSP
     * revocation data are required.
     */
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date) throws InvalidKeyException, CertificateException, NoSuchProviderException, NoSuchAlgorithmException, IOException, PKIException;
    /**
     * Same as the previous method, with extra CRLs and OCSP responses supplied as lists of
     * collections.
     */
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, List<Collection<X509CRL>> crl_entries, List<Collection<byte[]>> ocsp_resp_entries) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException;
    /**
     * Also accepts extra certificates that may help complete the path.
     */
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrlsEntries, List<Collection<byte[]>> additionalOcspResps) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException;
    /**
     * Weryfikacja ścieżki certyfikacji na podstawie podanych danych
     *
     * @param cert certyfikat, dla którego weryfikowana jest ścieżka certyfikacji
     * @param additionalCertificates Dodatkowe certyfikaty
     * @param additionalCrls         Dodatkowe listy CRL
     * @param additionalOcspResps    Dodatkowe odpowiedzi OCSP
     */
    public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, Date certCreationDate, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrls, List<Collection<byte[]>> additionalOcspResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
    /**
     * Path variant: the check relies on the supplied certificates, CRLs and OCSP responses, with
     * certCreationDate as an extra reference time.
     */
    public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, Date certCreationDate, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrlsEntries, List<Collection<byte[]>> additionalOcspResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
    /**
     * Weryfikacja ścieżki certyfikacji na podstawie podanych danych
     *
     * @param cert      certyfikat, dla którego weryfikowana jest ścieżka certyfikacji
     * @param certs     Dodatkowe certyfikaty
     * @param crls      Dodatkowe listy CRL
     * @param oscpResps Dodatkowe odpowiedzi OCSP
     */
    public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, Date certCreationDate, Collection<X509Certificate> certs, Collection<X509CRL> crls, Collection<byte[]> oscpResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
    /**
     * Same check, with flat collections instead of lists of collections.
     */
    public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, Date certCreationDate, Collection<X509Certificate> certs, Collection<X509CRL> crls, Collection<byte[]> oscpResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;

   /**
     * Weryfikacja ścieżki certyfikacji
     *
     * @param cert certyfikat, dla którego weryfikowana jest ścieżka certyfikacji
     * @param additionalCertificates Dodatkowe certyfikaty
     * @param additionalCrls         Dodatkowe listy CRL
     * @param additionalOcspResps    Dodatkowe odpowiedzi OCSP
     */
    public void verifyCertificationPathExt(X509Certificate cert, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrls, List<Collection<byte[]>> additionalOcspResps) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;
   /**
     * Weryfikacja Ścieżki Certyfikacji
     *
     * @param certPath ścieżka certyfikacji
     * @param additionalCertificates Dodatkowe certyfikaty
     * @param additionalCrls         Dodatkowe listy CRL
     * @param additionalOcspResps    Dodatkowe odpowiedzi OCSP
     */
    public void verifyCertificationPathExt(CertificationPath certPath, EnuRevReq crl_revreq, EnuRevReq ocsp_revreq, Date validation_time, Date ref_date, List<X509Certificate> additionalCertificates, List<Collection<X509CRL>> additionalCrls, List<Collection<byte[]>> additionalOcspResps) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException;
}
