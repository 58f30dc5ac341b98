package pl.pelritec.procertum.crl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Definicja weryfikatora certyfikatów.
 */
public interface UniCRL {
	
	/**
	 * Prefiks nazwy właściwości z adresami punktów dystrybucji list CRL.
	 */
	String CRL_DISTRIBUTION_POINT_PROPERTY_PREFIX = "pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy";
	
	/**
	 * Nazwa właściwości z listą wystawców, dla których dopuszczalny jest inny certyfikat podpisujący listę CRL.
	 */
	String DIFFERENT_CRL_SIGNER_CERT_ALLOWED_ISSUERS_PROPERTY = "pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers";
	
	/**
	 * Ręczne dodanie listy do repozytorium list CRL używanych do weryfikacji
	 * @param url
	 * @throws UniCRLException
	 * @throws MalformedURLException
	 */
	void addURL(String url) throws UniCRLException, MalformedURLException;


	/**
	 * Ręczne dodanie listy do repozytorium list CRL używanych do weryfikacji
	 * @param url
	 * @throws UniCRLException
	 * @throws MalformedURLException
	 */
	void loadCRL(String url) throws UniCRLException, MalformedURLException, IOException, CRLException;

	/**
	 * Ręczne odświeżenie list CRL.
	 * 
	 * @throws MalformedURLException
	 * @throws UniCRLException
	 */
	void refreshCRLs() throws UniCRLException, MalformedURLException;
	
	/**
	 * Weryfikacja pojedynczego certyfikatu na podstawie listy CRL spod podanego adresu.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param url
	 *            adres URL listy CRL
	 * @param date
	 *            data
	 * @return status certyfikatu
	 * @throws UniCRLException
	 * @throws MalformedURLException
	 * @throws CRLException 
	 * @throws CertificateException 
	 */
	CertStatus verifyCertificate(X509Certificate cert, String url, Date date) throws UniCRLException, MalformedURLException, CertificateException, CRLException;
	
	/**
	 * Weryfikacja pojedynczego certyfikatu.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param date
	 *            data
	 * @return status certyfikatu 
	 * @throws UniCRLException
	 * @throws CertificateException 
	 */
	CertStatus verifyCertificate(X509Certificate cert, Date date) throws CertificateException, UniCRLException;
	
	/**
	 * Weryfikacja pojedynczego certyfikatu z wykorzystaniem podanych list CRL.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param date
	 *            data
	 * @param crls
	 *            listy CRL
	 * @return status certyfikatu 
	 * @throws UniCRLException
	 * @throws MalformedURLException
	 * @throws CertificateException 
	 */
	CertStatus verifyCertificate(X509Certificate cert, Date date, Collection<X509CRL> crls) throws CertificateException, UniCRLException, MalformedURLException;
	
	/**
	 * Weryfikacja pojedynczego certyfikatu z wykorzystaniem podanych list CRL.
	 * 
	 * @param cert
	 *            weryfikowany certyfikat
	 * @param verifyDate
	 * 				data weryfikacji
	 * @param crlDate
	 *            data
	 * @param crls
	 *            listy CRL
	 * @return status certyfikatu 
	 * @throws UniCRLException
	 * @throws CertificateException 
	 */
	CertStatus verifyCertificate(X509Certificate cert, Date verifyDate, Date crlDate, Collection<X509CRL> crls) throws CertificateException, UniCRLException;
	
	/**
	 * Weryfikacja certyfikatu na zadanych danych (listy CRL oraz opcjonalne certyfikaty do weryfikacji podpisu pod CRL).
	 * 
	 * @param webcert
	 * @param vdt
	 * @param startDate
	 * @param crlidlist
	 * @param veridlist
	 * @param verificationcerts
	 * @param binarycrl_list
	 * @param cachedverificationcrl
	 * @return status certyfikatu
	 * @throws UniCRLException
	 * @throws CertificateException
	 */
	public CertStatus verifyCertificateExt(X509Certificate webcert, Date vdt, Date startDate, EnuRevReq crlidlist, EnuRevReq veridlist, List<X509Certificate> verificationcerts, List <Collection<X509CRL>> binarycrl_list, List <Collection<byte[]>> cachedverificationcrl) throws UniCRLException, CertificateException;

	/**
	 * Resetuje listę list CRL.
	 */
	void resetCRLs() throws MalformedURLException, UniCRLException;

	/**
	 * Unlike the other checks this one signals an unknown status with
	 * UniCRLStatusUNDETERMINEDException rather than the general UniCRLException.
	 */
	public CertStatus verifyCertificateOnGivenData(X509Certificate webcert, Date vdt, Date startDate, Date endDate, EnuRevReq crlidlist, EnuRevReq veridlist, List<X509Certificate> verificationcerts, List <Collection<X509CRL>> binarycrl_list, List <Collection<byte[]>> cachedverificationcrl) throws CertificateException, UniCRLStatusUNDETERMINEDException;

	/**
	 * Checks x509cert only against the given CRLs, using a verification date and a CRL date.
	 */
	public CertStatus verifyCertificateOnGivenCRLs(X509Certificate x509cert, Collection<X509CRL> crls, Date verdate, Date date) throws UniCRLException, CRLException, CertificateException;

}
