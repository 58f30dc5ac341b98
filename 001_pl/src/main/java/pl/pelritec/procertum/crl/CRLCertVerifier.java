/*
 * Package-private contract for checking a certificate's revocation status against CRLs, with every
 * overload returning a CertStatus. The variants differ in where the CRLs come from: one given CRL,
 * a URL, a collection, or none, plus richer forms taking EnuRevReq values, signer certificates and
 * lists of parsed and raw CRL collections. The single-CRL form takes IAIK's X509CRL, while the
 * collections hold standard java.security.cert.X509CRL objects.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Weryfikacja statusu certyfikatów na podstawie list CRL.
 *
 */
interface CRLCertVerifier {
	CertStatus verifyCertificate(X509Certificate cert, Date verifyDate, Date crlDate, X509CRL crl) throws UniCRLException, CertificateException, CRLException;
	CertStatus verifyCertificate(X509Certificate cert, Date verifyDate, Date crlDate) throws UniCRLException, CertificateException;

	CertStatus verifyCertificate(X509Certificate cert, String crlURL, Date date) throws UniCRLException, CertificateException, MalformedURLException, CRLException;

	CertStatus verifyCertificate(X509Certificate cert, Date verifyDate, Date crlDate, Collection<java.security.cert.X509CRL> crls) throws UniCRLException, CertificateException;
	CertStatus verifyCertificate(X509Certificate x509cert, Date verifyDate, Date crlDate, EnuRevReq revqry1,EnuRevReq revqry2) throws UniCRLException, CertificateException;
	/**
	 * This overload and the next one report an undetermined status through
	 * UniCRLStatusUNDETERMINEDException rather than the general UniCRLException.
	 */
	CertStatus verifyCertificate(X509Certificate webcert, Collection<java.security.cert.X509CRL> cRLs, Date sgn, Date startDate) throws CertificateException, UniCRLStatusUNDETERMINEDException;
	
	public CertStatus verifyCertificate(X509Certificate webcert, Date vdt, Date crldt,
			Date fromDataweryf, EnuRevReq crlvoutlist, EnuRevReq revvoutlist,
			List<X509Certificate> verificationcerts,
			List<Collection<java.security.cert.X509CRL>> binarycrl_list, List<Collection<byte[]>> cachedverificationcrl) throws CertificateException, UniCRLStatusUNDETERMINEDException;
	
	CertStatus verifyCertificate(X509Certificate webcert, Date vdt, Date crldt,
			EnuRevReq crlvoutlist, EnuRevReq revvoutlist,
			List<X509Certificate> verificationcerts,
			List<Collection<java.security.cert.X509CRL>> binarycrl_list, List<Collection<byte[]>> cachedverificationcrl) throws UniCRLException, CertificateException;
	
}
