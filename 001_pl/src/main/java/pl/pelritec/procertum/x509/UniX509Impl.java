/*
 * Checks X.509 certificates and certification paths for unsupported critical extensions, validity
 * dates, a findable issuer and revocation status, choosing the revocation method from an EnuRevReq
 * policy. Public entry points get a CertificationPath from the certificate store manager, either
 * built from the store or from a supplied certificate collection. They then run checkPathValidity
 * and a per-certificate loop that dispatches to CRL and/or OCSP checks. There are three families
 * of checks: live checks that can record the fetched CRLs and OCSP bytes, "Ext" checks that reuse
 * data held in parallel lists indexed by certificate position, and "OnGivenData" checks that
 * evaluate only the supplied data. The CRL and OCSP clients are created lazily on first use, and
 * exceptionRegister collects the failures tolerated by the either-check fallback.
 */
package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.CertStatus;
import pl.pelritec.procertum.crl.UniCRL;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.crl.UniCRLStatusUNDETERMINEDException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSP;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.ocsp.UniOCSPFactory;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.ocsp.OCSPInfoUtil;

/**
 * Implementacja weryfikacji certyfikatów i ścieżek certyfikacji
 */
class UniX509Impl implements UniX509 {
	/**
	 * One logger for the whole class; every debug message is built inside an isDebugEnabled guard,
	 * so the StringBuilder work is skipped when debug logging is off.
	 */
	private static final Logger logger = LoggerFactory.getLogger(UniX509Impl.class);
	
	/**
	 * Collects the exceptions swallowed or converted during eitherCheck handling; its getMessage
	 * text becomes the detail of UNI_X509_STATUS_UNDETERMINED. It is per instance, and this class
	 * never clears it, so entries from earlier calls on the same object remain in it.
	 */
	private final ExceptionRegister<Exception> exceptionRegister =  new CumulativeExceptionRegister<>();
	
	/**
	 * Source of issuer lookups and certification paths for every entry point; assigned once in the
	 * constructor and not replaced afterwards.
	 */
	private final UniCertificateStoreManager certStoreManager;
	/**
	 * Static, so once initUniCrl has created it, that one CRL client serves every instance of this
	 * class; it stays null until the first CRL check of any kind.
	 */
	private static UniCRL uniCrl = null;
	
	/**
	 * Per-instance OCSP client, null until initUniOcsp runs on the first OCSP check made through
	 * this object.
	 */
	private UniOCSP uniOcsp = null;
	


	/**
	 * Takes the store manager from its factory; the CRL and OCSP clients are deliberately not
	 * created here but on first use.
	 */
	public UniX509Impl() {
		certStoreManager = UniCertificateStoreManagerFactory.getInstance();	
	}
	
	/**
	 * Checks a single certificate: first the extension, date and issuer checks in
	 * verifyCertificateSignature, then a live revocation check with endCertRevReq applied whether
	 * or not the certificate is a CA. Nothing is recorded, because null capture collections are
	 * passed.
	 */
	@Override
	public void verifyCertificate(X509Certificate cert, EnuRevReq endCertRevReq, Date date, Date valsVerDate) throws InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniX509StatusException, UniX509Exception, UniOCSPException, UniCRLException, PKIException {

		// Both are dereferenced later (the policy in the switch of checkCertStatus), so they are
		// rejected up front with IllegalArgumentException instead of failing midway.
		if(null == cert || null == endCertRevReq) {
			throw new IllegalArgumentException("cert or endCertRevReq is null");			
		}
		
		// The message is assembled only when debug is enabled; CertificateInfoUtil formats the
		// subject and serial number used in every log line and error detail below.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; date: ");
			sb.append(date);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// Runs before the revocation step, so an expired certificate or one with no known issuer
		// fails without any CRL or OCSP query. If date is null, it is replaced by now only inside
		// that method.
		verifyCertificateSignature(cert, date);
		
		// The caller's date is passed on unchanged, possibly null, and the two nulls mean no CRLs
		// or OCSP responses are collected; the policy goes in as checkCertStatus's single policy
		// argument.
		checkCertStatus(cert, date, valsVerDate, endCertRevReq, null, null);			
	}

	/**
	 * The body checks unsupported critical extensions, the validity window at the given date and
	 * that the store manager returns an issuer certificate, in that order. Any of these steps can
	 * end the call with an exception; a normal return means all three passed.
	 */
	@Override
	public void verifyCertificateSignature(X509Certificate cert, Date date) throws InvalidKeyException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, UniX509StatusException, CertificateException, UniCertificateStoreManagerException, PKIException {
		if(null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja podpisu certyfikatu (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append(date);
			sb.append(")");
	    logger.debug(sb.toString());
		}

		// Runs before the date check, so a certificate that carries an unsupported critical
		// extension is rejected even when it is also expired.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);

		// A null date means "now"; for example, passing null checks validity against the current
		// clock time at the moment of the call.
		if(null == date) {
			date = new Date();
		}
		
		// checkValidity throws CertificateExpiredException when the date is after notAfter and
		// CertificateNotYetValidException when it is before notBefore; both are mapped below to
		// PKIErrorCode values with the subject and serial as detail.
		try {			
			cert.checkValidity(date);
		}
		catch (CertificateExpiredException cee) {
			if(logger.isDebugEnabled()) {
				logger.debug("Przeterminowany certyfikat ", cee);
			}
			// The original exception is kept as cause, and the code CERTIFICATE_EXPIRED lets
			// callers tell this case apart from revocation failures.
			throw new UniX509StatusException(cee, PKIErrorCode.CERTIFICATE_EXPIRED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));			
		}
		catch (CertificateNotYetValidException cee) {
			if(logger.isDebugEnabled()) {
				logger.debug("Certyfikat jeszcze niewa\u017cny", cee);
			}
			throw new UniX509StatusException(cee, PKIErrorCode.CERTIFICATE_NOT_YET_VALID, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));			
		}
		
		// The issuer is looked up in the certificate store; only its presence is tested here.
		X509Certificate issuer = certStoreManager.getIssuerCertificate(cert);		
		if(null == issuer ) {			
			if(logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Nie znaleziono certyfikatu wystawcy (");
				sb.append("cert:");
				sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				sb.append(")");
		    logger.debug(sb.toString());
			}
			// A missing issuer is reported as UniX509Exception with UNI_X509_ISSUER_NOT_FOUND
			// rather than as a status exception.
			throw new UniX509Exception(PKIErrorCode.UNI_X509_ISSUER_NOT_FOUND, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));			
		}
	}	
	
	/**
	 * Builds the path for cert from the store and verifies it live without recording data; the
	 * delegated overload passes null capture lists down to checkPathStatus.
	 */
	@Override
	public void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date, Date valsVerDate) throws InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		
		// All three are required; the revocation policies select branches later and a null would
		// otherwise fail deep inside the switch.
		if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(date);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// Whether the returned path is complete is checked by the delegated overload, which throws
		// UNI_X509_INCOMPLETE_CERT_PATH if it is not.
		CertificationPath certPath = certStoreManager.getCertificationPath(cert);		
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate);

		// Reached only when the delegated verification returned without exception, so this log
		// line marks success.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(date);
			sb.append(")");
	    logger.debug(sb.toString());
		}
	}

	/**
	 * Verifies the store-built path live and reports what was used through three output lists.
	 * Each list that is not null is cleared and then filled: crlVals and ocspVals receive one
	 * collection per checked certificate, and issuers receives the certificates of the path.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date date, Date valsVerDate, List<X509Certificate> issuers, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException {

		if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(date);
			sb.append("; issuers: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(issuers));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}

		// Clearing first keeps results from an earlier call out of this one; a null list simply
		// means the caller does not want that output.
		if(null != issuers) {
			issuers.clear();
		} 

		if(null != crlVals) {
			crlVals.clear();
		}

		if(null != ocspVals) {
			ocspVals.clear();
		}

		// The path comes from the store, not from the caller's lists; the issuers list is output
		// only here.
		CertificationPath certPath = certStoreManager.getCertificationPath(cert);
		// checkPathStatus appends to crlVals and ocspVals as each certificate passes, so if
		// verification throws, these lists may already hold entries for the certificates checked
		// before the failure.
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, date, valsVerDate, crlVals, ocspVals);
		
		// getPath returns a raw Vector, hence the unchecked suppression on the method.
		Vector tmp = certPath.getPath();
		// Filled only after verification returned, so on any exception issuers stays empty. A
		// certificate equal to the root gets no entry in crlVals and ocspVals, so these lists need
		// not be the same size as issuers.
		if(null != issuers) {			
			issuers.addAll(tmp);
		}
		
		
		// Logged after the lists are filled so the success line shows the collected issuers, CRLs
		// and OCSP responses.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(date);
			sb.append("; issuers: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(issuers));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
	}
	
	/**
	 * Weryfikuje sciezke certyfikacji
	 * @param cert
	 * @param endCertRevReq
	 * @param caCertsRevReq
	 * @param verDate
	 * @param valsVerDate
	 * @param certVals
	 * @param crlVals
	 * @param ocspVals
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 * @throws InvalidKeyException 
	 * @throws UniX509StatusException 
	 * @throws UniCRLException  
	 * @throws UniOCSPException 
	 * @throws UniX509Exception 
	 */	
	@Override
	public void verifyCertificationPathExt(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException {


		// Cert and both policies are checked here; the three lists are not null-checked, so a null
		// list fails with NullPointerException at the size comparison below.
		if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");			
		}

		// Note that the debug line labels certVals as issuers; it is the same list that serves as
		// the index base for crlVals and ocspVals.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; issuers: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// The three lists are parallel: position i of crlVals and ocspVals holds data for the
		// certificate at position i of certVals. For example, certVals of size 2 with crlVals of
		// size 1 is rejected here with IllegalArgumentException.
		if(certVals.size() != crlVals.size() || certVals.size() != ocspVals.size()) {
			throw new IllegalArgumentException("certVals, crlVals and ocspVals are not the same size");
		}
		
		// The path is built from the store; the supplied lists only contribute data that was
		// already gathered for its certificates.
		CertificationPath certPath = certStoreManager.getCertificationPath(cert);		
		verifyCertificationPathExt(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, certVals, crlVals, ocspVals);

		// Reached only if every certificate passed; the lists now also contain any slots appended
		// for certificates that were not in them before.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; issuers: ");
			

			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());

		}

	}

	/**
	 * Weryfikuje sciezke certyfikacji
	 * @param certPath 
	 * @param endCertRevReq 
	 * @param caCertsRevReq 
	 * @param verDate 
	 * @param valsVerDate 
	 * @param certVals 
	 * @param crlVals
	 * @param ocspVals
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 * @throws InvalidKeyException 
	 */
	@Override
	public void verifyCertificationPathExt(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws InvalidKeyException, NoSuchProviderException, CertificateException,  NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {

		// Verifies a given path, reusing the data already in the parallel lists and appending
		// empty slots for certificates that have none. The steps run in a fixed order:
		// completeness, critical extensions, validity dates, then revocation.
		if(null == certPath || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji (");
			sb.append("certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));			
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// An incomplete path is rejected before any other check; the detail names the path's
		// target certificate.
		if(!certPath.isComplete()) {
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}
		
		@SuppressWarnings("unchecked")
		List<X509Certificate> certificates = certPath.getPath();
		// Every certificate of the path is checked for unsupported critical extensions at once, so
		// one bad CA certificate stops the whole path.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificates);
		
		// Keeps the parallel lists aligned: a path certificate not yet in certVals (compared with
		// equals) is appended together with an empty CRL collection and an empty OCSP collection
		// at the same index. For example, certVals=[A] with data and a path of E, I, A gives
		// certVals=[A, E, I], where slot 0 keeps A's data and slots 1 and 2 start empty.
		for (X509Certificate certificate : certificates) {
			if(!certVals.contains(certificate)) {
				certVals.add(certificate);
				crlVals.add(new ArrayList<X509CRL>());
				ocspVals.add(new ArrayList<byte[]>());
			}
		}
		
		// Dates are checked before revocation so an expired or not-yet-valid certificate fails
		// without any CRL or OCSP work.
		checkPathValidity(certPath, verDate);

		// The revocation helpers look each certificate up by index in certVals, which the loop
		// above guarantees will succeed for path certificates.
		checkPathRevocation(certPath, verDate, valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
	}
	
	/**
	 * sprawdza sciezke certyfikacji pod katem statusu 
	 * certyfikatow z danej sciezki.
	 * 
	 * @param certPath 
	 * @param verDate 
	 * @param valsVerDate 
	 * @param endCertRevReq 
	 * @param caCertsRevReq 
	 * @param certVals 
	 * @param crlVals 
	 * @param ocspVals 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws UnknownHostException 
	 * @throws UniX509Exception 
	 */
	private void checkPathRevocation(CertificationPath certPath, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, UnknownHostException, IOException, UniX509Exception,  PKIException, NoSuchAlgorithmException {

		// Visits each certificate of getPath in order, the root included (unlike checkPathStatus,
		// which skips it), and stops at the first certificate whose check throws.
		for (X509Certificate certificate : (List<X509Certificate>)certPath.getPath()) {			
			checkCertRevocation(certificate, verDate, valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		}
	}
	
	/**
	 * Weryfikuje status podanego certyfikatu
	 *
	 * @param cert Oceniany certyfikat
	 * @param verDate Data, na ktora przeprowadzana jest weryfikacja
	 * @param valsVerDate Data przeprowadzania weryfikacji
	 * @param endCertRevReq Czy dla certyfikatów końcowych
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param caCertsRevReq Czy dla certyfikatów CA
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param certVals Kolekcja zawierajaca ceryfikaty
	 *	użyte do weryfikacji sciezki certyfikacji
	 * @param crlVals kolekcja zawierajaca listy CRL uzyte do weryfikacji
	 * @param ocspVals kolekcja bajtow w ktorej sa odpowiedzi  OCSP uzyte do weryfikacji 	
	 * 
	 * @throws UniX509StatusException Jeżeli status certyfikatu nie może zostać określony
	 * @throws UniOCSPException
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws UnknownHostException 
	 * @throws UniCRLException  
	 */
	private void checkCertRevocation(X509Certificate cert, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, UnknownHostException, IOException, UniX509StatusException, UniCRLException, UniOCSPException, PKIException, NoSuchAlgorithmException {
		// CA certificates, as judged by CertificateUsage.isCaCert, use caCertsRevReq; all others
		// use endCertRevReq.
		EnuRevReq requestType = caCertsRevReq;
		if(!CertificateUsage.isCaCert(cert)) {
			requestType = endCertRevReq;
		}
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Sprawdzanie statusu certyfikatu (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append((null == verDate) ? "<null>" : verDate);
			sb.append("; revReq: ");
			sb.append(requestType.toString());
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		
		// The enum selects which sources must confirm the status; noCheck accepts the certificate
		// without any query.
		switch(requestType) {
			case noCheck: {
				break; 
			}
				
			// CRL only: any revoked, on-hold or undetermined result propagates as
			// UniX509StatusException.
			case clrCheck: {
				checkCertCrlWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				break; 
			}

			// OCSP only: a missing, unknown or revoked answer propagates as
			// UniX509StatusException.
			case ocspCheck: {
				checkCertOcspWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				break;
			}
				
			// OCSP is tried first. A missing or UNKNOWN OCSP status, or any exception other than
			// UniX509StatusException, is registered and logged, and the CRL step follows. A
			// REVOKED OCSP status is rethrown at once. The CRL step also runs after a GOOD OCSP
			// answer.
			case eitherCheck: {				
				try{
					checkCertOcspWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				}
				catch(UniX509StatusException e) {
					// Only these two codes count as "OCSP could not decide"; any other
					// UniX509StatusException code, such as UNI_X509_OCSP_STATUS_REVOKED, leaves
					// the method through the else branch.
					if(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) 
							|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
					}
					else {
						throw e;
					}
				}
				catch(Exception e) {
					// Catches what the first handler did not, for example network or parsing
					// exceptions from the OCSP client; these are recorded and the CRL step
					// decides.
					exceptionRegister.register(e);
					logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
				}
				try{
					checkCertCrlWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				}
				catch(UniX509StatusException e) {
					// An undetermined CRL result at this point means neither source settled the
					// status. It becomes UNI_X509_STATUS_UNDETERMINED, whose message joins
					// everything registered so far, including the OCSP failure.
					if(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());							
					}                                      
					// Revoked or on-hold CRL results keep their own codes.
					throw e;
				}
				catch(Exception e) {
					// Any other CRL failure is treated as undetermined, with the accumulated
					// register message as detail.
					exceptionRegister.register(e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());						
				}
				break;
			}

			// Both sources must confirm; CRL runs first, so a CRL failure is reported even if OCSP
			// would also have failed.
			case bothCheck: {
				checkCertCrlWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
				checkCertOcspWithData(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				break;
			}
				
			// Reached only for an enum constant without a case here.
			default: {
				throw new UnsupportedOperationException(requestType.toString());
			}				
		}
	}

	/**
	 * Sprawdza certyfikat na OCSP z uwzględnieniem wcześniej pobranych danych
	 * @param cert Certyfikat
	 * @param verDate Data weryfikacji
	 * @param valsVerDate Data, na którą pobrano dane ocspVals/crlVals
	 * @param endCertRevReq Ocena statusu certyfikatu końcowego
	 * @param caCertsRevReq Ocena statusu certyfikatu CA
	 * @param certVals Lista certyfikatów
	 * @param crlVals Lista odpowiedzi CRL
	 * @param ocspVals List odpowiedzi OCSP
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws PKIException
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private void checkCertOcspWithData(X509Certificate cert, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException, UnknownHostException, PKIException, IOException {
		// Checks one certificate on OCSP unless an OCSP response is already stored at its index in
		// ocspVals. The OCSP client receives the full set of lists along with both dates, and the
		// returned status is mapped to pass or UniX509StatusException.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na OCSP ze zwracaniem danych (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append((null == verDate) ? "<null>" : verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}

		if(null == cert) throw new IllegalArgumentException ("cert is null");
		if(null == endCertRevReq) throw new IllegalArgumentException ("endCertRevReq is null");
		if(null == caCertsRevReq) throw new IllegalArgumentException ("caCertsRevReq is null");
		// The parallel lists must be non-null, non-empty and free of null elements, since the
		// index lookup and the per-slot isEmpty call below rely on that.
		if(null == certVals || certVals.isEmpty() || certVals.contains(null)) throw new IllegalArgumentException ("certVals is null, empty or contains null");
		if(null == crlVals || crlVals.isEmpty() || crlVals.contains(null)) throw new IllegalArgumentException ("crlVals is null, empty or contains null");
		if(null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null)) throw new IllegalArgumentException ("ocspVals is null, empty or contains null");
		
		// Creates the OCSP client on first use; later calls reuse it.
		initUniOcsp();

		// indexOf compares with equals; -1 means the certificate was never registered in the
		// lists, which the Ext entry point prevents by appending path certificates beforehand.
		int certIndx = certVals.indexOf(cert);
		if(-1 == certIndx) {
			String messege = "Nie dodano wczesniej certyfikatu do certVals (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")";
			logger.debug(messege);			
			throw new RuntimeException(messege);
		}
		
		// A non-empty slot means an OCSP response for this certificate is already present, so no
		// query is made and the method returns as if the check passed.
		if(!ocspVals.get(certIndx).isEmpty()) {
			if(logger.isDebugEnabled()) logger.debug("Dla podanego certyfikatu jest w ocspVals odp. OCSP wi\u0119c nie sprawdzamy statusu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			return;
		}

		
		UniOCSP.CertStatus status = null;
		// The Ext call receives the dates, policies and all three lists along with the
		// certificate.
		status = uniOcsp.getOCSPStatusExt(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

		// A null status means the client produced no answer for this certificate; the code
		// UNI_X509_OCSP_NO_STATUS_FOR_CERT is one that the eitherCheck branches tolerate and fall
		// back from.
		if(null == status) {
			logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + verDate + ")");
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert) );
		}
		else
			switch(status) {
				// Only GOOD lets the method return normally.
				case GOOD: {
					if(logger.isDebugEnabled()) logger.debug("Certyfikat nie jest uniewa\u017cniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + (null == verDate ? "<null>" : verDate)+ ")");
					break;
				}
				case UNKNOWN: {
					if(logger.isDebugEnabled()) logger.debug("Nieznany status certyfikatu na serwisach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + (null == verDate ? "<null>" : verDate) + ")");
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}

				// Every status other than GOOD and UNKNOWN is reported as revoked.
				default: {
					if(logger.isDebugEnabled()) logger.debug("Certyfikat uniewa\u017cniony na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + (null == verDate ? "<null>" : verDate)+ ")");
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}		
	}
	
	/**
	 * Synchronized lazy creation: the first OCSP check on this instance creates the client through
	 * UniOCSPFactory, and later calls find it set and skip the factory.
	 */
	private synchronized void initUniOcsp() {
		if (null == uniOcsp){
		  if(logger.isDebugEnabled()) {
				logger.debug("Inicjalizacja uniOcsp w UniX509");
			}
			uniOcsp = UniOCSPFactory.getInstance();
		}		
	}


	/**
	 * Sprawdza certyfikat na CRL z uwzględnieniem wcześniej pobranych danych
	 * @param cert Certyfikat
	 * @param verDate Data weryfikacji
	 * @param valsVerDate Data, na którą pobrano dane ocspVals/crlVals
	 * @param endCertRevReq Ocena statusu certyfikatu końcowego
	 * @param caCertsRevReq Ocena statusu certyfikatu CA
	 * @param certVals Lista certyfikatów
	 * @param crlVals Lista odpowiedzi CRL
	 * @param ocspVals List odpowiedzi OCSP
	 * @throws UniX509StatusException
	 * @throws MalformedURLException
	 * @throws UniCRLException
	 */
	private void checkCertCrlWithData(X509Certificate cert, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws UniCRLException, MalformedURLException, UniX509StatusException, CertificateException {
		// The CRL counterpart of checkCertOcspWithData: skip if CRLs are already stored for the
		// certificate, otherwise ask the CRL client and map its status. Unlike the OCSP variant it
		// does not null-check its arguments, so it relies on its callers for non-null lists.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na CRL ze zwracaniem danych(");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		// Initialised before the index lookup, so even a skipped check creates the shared CRL
		// client.
		initUniCrl();

		// Same index contract as the OCSP variant: the certificate must already be in certVals,
		// otherwise a RuntimeException is thrown.
		int certIndx = certVals.indexOf(cert);
		if(-1 == certIndx) {
			String messege = "Nie dodano wczesniej certyfikatu do certVals (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")";
			logger.debug(messege);			
			throw new RuntimeException(messege);
		}
		
		// Stored CRLs at this index mean the certificate is taken as already checked on CRL, and
		// the method returns without querying.
		if(!crlVals.get(certIndx).isEmpty()) {
			if(logger.isDebugEnabled()) {
		    StringBuilder sb = new StringBuilder();
				sb.append("Dla podanego certyfikatu jest w crlVals CRL wi\u0119c nie sprawdzamy statusu na CRL (");
				sb.append("cert: ");
				sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));				
				sb.append(")");
		    logger.debug(sb.toString());
			}
			return;
		}
		
		try {
			// The Ext call gets the dates, policies and all three lists together with the
			// certificate.
			CertStatus status = uniCrl.verifyCertificateExt(cert, verDate, valsVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
				switch(status) {
					// UNREVOKED is the only result that returns normally.
					case UNREVOKED: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikat nie jest uniewa\u017cniony na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
					    logger.debug(sb.toString());
						}
						break;
					}
					
					// An undetermined status becomes UNI_X509_CRL_STATUS_UNDETERMINED, the code
					// that the eitherCheck branch converts into UNI_X509_STATUS_UNDETERMINED.
					case UNDETERMINED: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
			  		sb.append("Nieokre\u015blony status certyfikatu na listach CRL (");
			  		sb.append("cert: ");
			  		sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			  		sb.append("; date: ");
			  		sb.append((null == verDate ? "<null>" : verDate));
			  		sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}

					// A certificate on hold is reported with its own code,
					// UNI_X509_CRL_STATUS_ON_HOLD, rather than as revoked.
					case certificateHold: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikatu na listach CRL ma status 'zawieszony' (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
						
					// Any other CertStatus value is reported as revoked.
					default: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikat uniewa\u017cniony na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
				}
		}
		catch(UniCRLStatusUNDETERMINEDException e) {			
			// The CRL layer can also signal undetermined by throwing; it is mapped to the same
			// code as the UNDETERMINED status so callers see one form.
			throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
	}
	
	/**
	 * Synchronized lazy creation of the static CRL client; exceptions from UniCRLFactory propagate
	 * and leave uniCrl null, so the next call tries again.
	 */
	private synchronized void initUniCrl() throws UniCRLException, MalformedURLException {
		if (null == uniCrl){
			if(logger.isDebugEnabled()) {
				logger.debug("Inicjalizacja uniCrl w UniX509");
			}
			uniCrl = UniCRLFactory.getInstance();
		}		
	}

	/**
	 * Sprawdza, czy wszystkie certyfikaty ze ścieżki certyfikacji
	 * są ważne w podanej dacie (domyślnie w dacie bieżącej).
	 * 
	 * @param certPath
	 * @param date
	 * @throws UniX509StatusException
	 */
	private void checkPathValidity(CertificationPath certPath, Date date) throws UniX509StatusException {
		// A null path is rejected here even though the public callers check it too, since this
		// method dereferences it right away.
		if(null == certPath) {
			throw new IllegalArgumentException("certPath is null");
		}
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Sprawdzanie daty wa\u017cno\u015bci \u015bcie\u017cki certyfikacji (");
			sb.append("endCert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
			sb.append("; date: ");
			sb.append(date);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// jeśli którykolwiek certyfikat na ścieżce certyfikacji
		// nie jest ważny, zgłaszany jest błąd
		
		Vector path  = certPath.getPath();
		
		// A null date means the current time, as in verifyCertificateSignature; the substitution
		// applies only inside this method.
		if(null == date){
			date = new Date();
		}
		
		int pathSize = path.size();
		// Checks in path order and stops at the first certificate that fails; for example, with an
		// expired intermediate and a valid leaf, the intermediate's subject and serial appear in
		// the exception.
		for(int i = 0 ; i < pathSize ; i++){
			X509Certificate certificate = (X509Certificate)(path.get(i));
			try{
				certificate.checkValidity(date);
			}
			catch (CertificateNotYetValidException cnve) {
				String certSignature = CertificateInfoUtil.getSubjectAndSerialNumberString(certificate);
				if(logger.isDebugEnabled()) {
			    StringBuilder sb = new StringBuilder();
					sb.append("Certyfikat nie jest jeszcze wa\u017cny (");
					sb.append("cert: ");
					sb.append(certSignature);
					sb.append(")");
			    logger.debug(sb.toString());
				}
				// The status exception here is created without the original exception as cause;
				// only the code and certificate string are carried.
				throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certSignature);
			}
			catch (CertificateExpiredException cee) {
				String certSignature = CertificateInfoUtil.getSubjectAndSerialNumberString(certificate);
				if(logger.isDebugEnabled()) {
			    StringBuilder sb = new StringBuilder();
					sb.append("Certyfikat jest przeterminowany (");
					sb.append("cert: ");
					sb.append(certSignature);
					sb.append(")");
			    logger.debug(sb.toString());
				}
				throw new UniX509StatusException(PKIErrorCode.CERTIFICATE_EXPIRED, certSignature);
			}
		}
	}
	
	/**
	 * Weryfikuje sciezke certyfikacji
	 *
	 * @param cert Oceniany certyfikat
	 * @param endCertRevReq Czy dla certyfikatów końcowych
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param caCertsRevReq Czy dla certyfikatów CA
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param verDate Data, na ktora przeprowadzana jest weryfikacja
	 * @param valsVerDate Data przeprowadzania weryfikacji
	 * @param oscpVerDate
	 * @param certVals Kolekcja zawierajaca ceryfikaty
	 *	uzyte do weryfikacji sciezki certyfikacji
	 * @param crlVals	 kolekcja zawierajaca odpowiedzi CRL uzyte do weryfikacji
	 * @param ocspVals	 kolekcja zawierajaca odpowiedzi OCSP uzyte do weryfikacji
	 * 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 * @throws InvalidKeyException 
	 * @throws UniX509StatusException 
	 * @throws UniCRLException  
	 * @throws UniOCSPException 
	 * @throws UniX509Exception 
	 */	
	@Override
	public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, Date oscpVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException {

		// Verifies using only caller-supplied data, with the path built from certVals instead of
		// the store, so every certificate of the chain must be in certVals.
		if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji na podanych danych(");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; valsVerDate: ");
			sb.append(valsVerDate);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}

		
		// The lists are passed through unchanged; unlike the Ext variant, this family does not
		// append slots for missing certificates.
		CertificationPath certPath = certStoreManager.getCertificationPathFromCollection(certVals, cert);		
		verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, oscpVerDate, certVals, crlVals, ocspVals);

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji na podanych danych zako\u0144czona pozytywnie");
			sb.append("(cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; valsVerDate");
			sb.append(valsVerDate);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}

	}

	/**
	 * Weryfikuje sciezke certyfikacji
	 * @param certPath 
	 * @param endCertRevReq 
	 * @param caCertsRevReq 
	 * @param verDate 
	 * @param valsVerDate 
	 * @param oscpVerDate
	 * @param certVals 
	 * @param crlVals
	 * @param ocspVals
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws MalformedURLException 
	 */
	@Override
	public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, Date oscpVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws MalformedURLException, CertificateException,  NoSuchAlgorithmException, PKIException {

		// Same order as the Ext overload (completeness, extensions, dates, status), but the status
		// check evaluates only the supplied data through the OnGivenData calls.
		if(null == certPath) {
			throw new IllegalArgumentException("certPath is null");			
		}
		if(null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji na podanych danych(");
			sb.append("certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; valsVerDate: ");
			sb.append(valsVerDate);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));			
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}		
		
		// Thrown as UniX509Exception when certVals did not contain enough certificates to reach a
		// root.
		if(!certPath.isComplete()) {
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}

		@SuppressWarnings("unchecked")
		List<X509Certificate> certificates = certPath.getPath();
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificates);
		
		// Validity dates use verDate; valsVerDate and oscpVerDate only reach the CRL and OCSP
		// evaluation.
		checkPathValidity(certPath, verDate);

		// Runs only after every certificate passed the date check.
		checkPathOnGivenData(certPath, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
	}
	
	/**
	 * sprawdza ścieżkę certyfikacji pod katem statusu 
	 * certyfikatow z danej sciezki.
	 * 
	 * @param certPath 
	 * @param verDate 
	 * @param valsVerDate 
	 * @param oscpVerDate
	 * @param endCertRevReq 
	 * @param caCertsRevReq 
	 * @param certVals 
	 * @param crlVals 
	 * @param ocspVals 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws MalformedURLException 
	 */
	private void checkPathOnGivenData(CertificationPath certPath, Date verDate, Date valsVerDate, Date oscpVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws MalformedURLException, CertificateException,  NoSuchAlgorithmException, PKIException {

		// Visits each certificate of getPath in order, the root included, and stops at the first
		// failing one.
		for (X509Certificate certificate : (List<X509Certificate>)certPath.getPath()) {			
			checkCertOnGivenData(certificate, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
		}
	}
	
	/**
	 * Weryfikuje status podanego certyfikatu
	 *
	 * @param cert Oceniany certyfikat
	 * @param verDate Data, na ktora przeprowadzana jest weryfikacja
	 * @param valsVerDate Data przeprowadzania weryfikacji
	 * @param oscpVerDate
	 * @param endCertRevReq Czy dla certyfikatów końcowych
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param caCertsRevReq Czy dla certyfikatów CA
	 * 	w ścieżce certyfikacji ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param certVals Kolekcja zawierajaca ceryfikaty
	 *	użyte do weryfikacji sciezki certyfikacji
	 * @param crlVals	 kolekcja zawierajaca odpowiedzi CRL uzyte do weryfikacji
	 * @param ocspVals	 kolekcja zawierajaca odpowiedzi OCSP uzyte do weryfikacji
	 * 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws MalformedURLException 
	 */
	private void checkCertOnGivenData(X509Certificate cert, Date verDate, Date valsVerDate, Date oscpVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws MalformedURLException, CertificateException,  NoSuchAlgorithmException, PKIException {

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Sprawdzanie statusu certyfikatu na podanych danych(");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; valsVerDate: ");
			sb.append(valsVerDate);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}

		// The same choice as in checkCertRevocation, written the other way round: it starts from
		// the end-entity policy and switches to caCertsRevReq for CA certificates.
		EnuRevReq requestType = endCertRevReq;	
		if(CertificateUsage.isCaCert(cert)) {
			requestType = caCertsRevReq;
		}

		// Same branches as in checkCertRevocation, but each one evaluates only the supplied data
		// and passes oscpVerDate along.
		switch(requestType) {
			case noCheck: {
				break; 
			}
				
			case clrCheck: {
				checkCertCrlOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				break; 
			}

			case ocspCheck: {
				checkCertOcspOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				break;
			}
				
			// OCSP first; a missing or unknown answer, or any other exception, is registered and
			// the CRL step follows, while a revoked OCSP answer is rethrown. The CRL step also
			// runs after a GOOD OCSP answer.
			case eitherCheck: {				
				try{
					checkCertOcspOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				}
				catch(UniX509StatusException e) {
					if(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) 
							|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
					}
					else {
						throw e;
					}
				}
				catch(Exception e) {
					exceptionRegister.register(e);
					logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
				}
				try{
					checkCertCrlOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				}
				catch(UniX509StatusException e) {
					// Undetermined CRL after OCSP was tried becomes UNI_X509_STATUS_UNDETERMINED,
					// carrying the accumulated register message.
					if(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());							
					}                                      
					throw e;
				}
				catch(Exception e) {
					// Any non-status CRL failure is also turned into the overall undetermined
					// code.
					exceptionRegister.register(e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());						
				}
				break;
			}

			// Here OCSP runs before CRL, the reverse of the live and Ext bothCheck branches, so if
			// both fail the OCSP error is the one reported.
			case bothCheck: {
				checkCertOcspOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq,certVals, crlVals, ocspVals);
				checkCertCrlOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
				break;
			}
				
			default: {
				throw new UnsupportedOperationException(endCertRevReq.toString());
			}				
		}
	}

	/**
	 * Sprawdza certyfikat na OCSP na wcześniej pobranych danych
	 * @param cert Certyfikat
	 * @param verDate Data weryfikacji
	 * @param valsVerDate Data, na którą pobrano dane ocspVals/crlVals
	 * @param oscpVerDate
	 * @param endCertRevReq Ocena statusu certyfikatu końcowego
	 * @param caCertsRevReq Ocena statusu certyfikatu CA
	 * @param certVals Lista certyfikatów
	 * @param crlVals Lista odpowiedzi CRL
	 * @param ocspVals List odpowiedzi OCSP
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws PKIException
	 */
	private void checkCertOcspOnGivenData(X509Certificate cert, Date verDate, Date valsVerDate, Date oscpVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException, PKIException {

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na OCSP (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append((null == verDate) ? "<null>" : verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}

		// The same argument rules as the Ext OCSP check, although here the lists are not searched
		// by index; they are passed whole to the OCSP client.
		if(null == cert) throw new IllegalArgumentException ("cert is null");
		if(null == endCertRevReq) throw new IllegalArgumentException ("endCertRevReq is null");
		if(null == caCertsRevReq) throw new IllegalArgumentException ("caCertsRevReq is null");
		if(null == certVals || certVals.isEmpty() || certVals.contains(null)) throw new IllegalArgumentException ("certVals is null, empty or contains null");
		if(null == crlVals || crlVals.isEmpty() || crlVals.contains(null)) throw new IllegalArgumentException ("crlVals is null, empty or contains null");
		if(null == ocspVals || ocspVals.isEmpty() || ocspVals.contains(null)) throw new IllegalArgumentException ("ocspVals is null, empty or contains null");
		
		// Creates the OCSP client on first use; it is needed even though no network query is
		// requested here.
		initUniOcsp();

		// There is no skip for already-present data in this variant: the client is always asked to
		// evaluate the supplied lists, with oscpVerDate as an extra date.
		UniOCSP.CertStatus status = uniOcsp.getOCSPStatusOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);

		// A null status gives UNI_X509_OCSP_NO_STATUS_FOR_CERT, the code that eitherCheck
		// tolerates.
		if(null == status) {
			logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + verDate + ")");
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert) );
		}
		else
			switch(status) {
				// GOOD is the only status that returns normally.
				case GOOD: {
					if(logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
						sb.append("Certyfikat nie jest uniewa\u017cniony na OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());
					}
					break;
				}
				case UNKNOWN: {
					if(logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
						sb.append("Nieznany status certyfikatu na serwisach OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());						
				}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}

				// Every status other than GOOD and UNKNOWN is reported as revoked.
				default: {
					if(logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
						sb.append("Certyfikat uniewa\u017cniony na OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());						
				}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}		
	}

	
	
	/**
	 * Sprawdza certyfikat na CRL na wcześniej pobranych danych
	 * @param cert Certyfikat
	 * @param verDate Data weryfikacji
	 * @param valsVerDate Data, na którą pobrano dane ocspVals/crlVals
	 * @param oscpVerDate 
	 * @param endCertRevReq Ocena statusu certyfikatu końcowego
	 * @param caCertsRevReq Ocena statusu certyfikatu CA
	 * @param certVals Lista certyfikatów
	 * @param crlVals Lista odpowiedzi CRL
	 * @param ocspVals List odpowiedzi OCSP
	 * @throws UniX509StatusException
	 * @throws MalformedURLException
	 * @throws UniCRLException
	 */
	private void checkCertCrlOnGivenData(X509Certificate cert, Date verDate, Date valsVerDate, Date oscpVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws UniCRLException, MalformedURLException, UniX509StatusException, CertificateException {
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na CRL na podanych danych(");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; valsVerDate: ");
			sb.append(valsVerDate);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; certVals: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(certVals));
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		// The CRL client is static and shared with the live and Ext checks.
		initUniCrl();

		try {
			// The supplied lists and oscpVerDate go to the CRL client together with the
			// certificate and dates.
			CertStatus status = uniCrl.verifyCertificateOnGivenData(cert, verDate, valsVerDate, oscpVerDate, endCertRevReq, caCertsRevReq, certVals, crlVals, ocspVals);
				switch(status) {
					// UNREVOKED is the only result that returns normally; each other case throws
					// with the certificate string as detail.
					case UNREVOKED: {
						if(logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
							sb.append("Certyfikat nie jest uniewa\u017cniony na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate? "<null>" : verDate));
							sb.append(")");
					    logger.debug(sb.toString());							
						}
						break;
					}
					
					// Mapped to UNI_X509_CRL_STATUS_UNDETERMINED, the code that eitherCheck turns
					// into the overall undetermined result.
					case UNDETERMINED: {
						if(logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
							sb.append("Nieokre\u015blony status certyfikatu na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
					    logger.debug(sb.toString());							
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}

					// On hold keeps its own code so callers can tell suspension from revocation.
					case certificateHold: {
						if(logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("Certyfikatu na listach CRL ma status 'zawieszony' (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());							
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
						
					// Any other status is reported as revoked.
					default: {
						if(logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("Certyfikat uniewa\u017cniony na listach CRL (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());							
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
				}
		}
		catch(UniCRLStatusUNDETERMINEDException e) {			
			// The thrown form of "undetermined" from the CRL layer ends up with the same code as
			// the returned form.
			throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
	}

	/**
	 * Flat-collection form: the path is built from certVals, and the call then goes to the
	 * overload whose parameters are Collections, which spreads the same CRLs and OCSP responses
	 * over every certificate.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, Date oscpVerDate, Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException {

		// Only cert and the policies are checked here; the collections are handed to the store
		// manager as they are.
		if(null == cert || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("cert, endCertRevReq or caCertsRevReq is null");			
		}

		CertificationPath certPath = certStoreManager.getCertificationPathFromCollection(certVals, cert);
		verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, oscpVerDate, certVals, crlVals, ocspVals);
	}

	/**
	 * Adapts flat collections to the parallel-list form: each certificate is given the whole
	 * crlVals and the whole ocspVals, so every certificate is evaluated against the same data. A
	 * null certVals fails with NullPointerException when it is copied.
	 */
	@Override
	public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, Date oscpVerDate, Collection<X509Certificate> certVals, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws MalformedURLException, CertificateException,  NoSuchAlgorithmException, PKIException {

		if(null == certPath) {
			throw new IllegalArgumentException("certPath is null");			
		}
		if(null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("endCertRevReq or caCertsRevReq is null");			
		}

		// Checked here and again in the delegated method; the delegate's own check cannot fail for
		// the same path, but this one fails before the lists are built.
		if(!certPath.isComplete()) {
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}

		// The copy keeps certVals' iteration order, which the index-based lists below follow.
		List<X509Certificate> certList = new ArrayList<X509Certificate>(certVals);
		// For example, 3 certificates and 2 CRLs give certList of size 3 and crlList = [crlVals,
		// crlVals, crlVals], three references to one collection.
		List<Collection<X509CRL>> crlList = new ArrayList<Collection<X509CRL>>(certVals.size());
		List<Collection<byte[]>> ocspList = new ArrayList<Collection<byte[]>>(certVals.size());

		// każdy certyfikat sprawdzany jest na tych samych danych CRL i OCSP
		Iterator<X509Certificate> iterator = certVals.iterator();
		// The iterator only counts the certificates; next() is still needed to advance it,
		// otherwise the loop would not end.
		while(iterator.hasNext()) {
			crlList.add(crlVals);
			ocspList.add(ocspVals);
			iterator.next();
		}

		// Resolves to the List overload, because certList, crlList and ocspList are declared as
		// Lists.
		verifyCertificationPathOnGivenData(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, oscpVerDate, certList, crlList, ocspList);
	}
	
	@Override
	public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		// Null capture lists mean checkPathStatus creates no collections and records nothing.
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, null, null);
	}

	/**
	 * Live path verification that can record the CRLs and OCSP responses used: if crlVals or
	 * ocspVals is not null, one collection per checked certificate is appended to it. These lists
	 * are not cleared first, so they grow across calls.
	 */
	@Override
	public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		if(null == certPath || null == endCertRevReq || null == caCertsRevReq) {
			throw new IllegalArgumentException("certPath, endCertRevReq or caCertsRevReq is null");			
		}

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji (");
			sb.append("certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append("; crlVals: ");
			sb.append(CRLInfoUtil.getIssuerAndThisUpdate(crlVals));
			sb.append("; ocspVals: ");
			sb.append(OCSPInfoUtil.getResponderNameAndProducedAt(ocspVals));
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// An incomplete path is rejected before any network query.
		if(!certPath.isComplete()) {
			throw new UniX509Exception(PKIErrorCode.UNI_X509_INCOMPLETE_CERT_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()));
		}
		
		@SuppressWarnings("unchecked")
		List<X509Certificate> certificates = certPath.getPath();
		// Extension check over the whole path, done before the date and status checks.
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificates);

		// The date check comes before the status check, so an expired certificate is reported as
		// expired, not as a revocation problem.
		checkPathValidity(certPath, verDate);

		// Revocation is checked certificate by certificate; on a failure the lists hold entries
		// only for the certificates that passed before it.
		checkPathStatus(certPath, verDate, valsVerDate, endCertRevReq, caCertsRevReq, crlVals, ocspVals);
		
		
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja \u015bcie\u017cki certyfikacji zako\u0144czona pozytywnie");
			sb.append("(certPath: ");
			sb.append(certPath);
			sb.append("; endCertRevReq: ");
			sb.append(endCertRevReq);
			sb.append("; caCertsRevReq: ");
			sb.append(caCertsRevReq);
			sb.append("; date: ");
			sb.append(verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date verDate, Date valsVerDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		// Verification runs first; certVals is extended only if it returned, and it is not
		// cleared, so it accumulates across calls.
		verifyCertificationPath(certPath, endCertRevReq, caCertsRevReq, verDate, valsVerDate, crlVals, ocspVals);
		certVals.addAll(certPath.getPath());
	}

	/**
	 * sprawdza ścieżkę certyfikacji pod katem statusu 
	 * certyfikatow z danej sciezki; zaufany certyfikat ROOT jest pomijany.
	 * 
	 * @param certPath 
	 * @param verDate 
	 * @param valsVerDate 
	 * @param endCertRevReq 
	 * @param caCertsRevReq 
	 * @param crlVals 
	 * @param ocspVals 
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws UnknownHostException 
	 * @throws UniX509Exception 
	 */
	private void checkPathStatus(CertificationPath certPath, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals) throws CertificateException, UnknownHostException, IOException, UniX509Exception,  PKIException {

	    // Walks the path in order and checks each certificate except one equal to the path's root,
	    // which is logged and skipped.
	    for (X509Certificate certificate : (List<X509Certificate>) certPath.getPath()) {
		// X509Certificate.equals compares encoded forms, so the skip matches a root that is a
		// separate object with identical content.
		if (certPath.isComplete() && (certPath.getRootCertificate().equals(certificate))) {
		    logger.info("Weryfikacja statusu certyfikatu: {} pomini\u0119ta. Certyfikat jest zaufanym certyfikatem ROOT", CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
		} else {
		    // A fresh collection is created only when the caller wants that kind of output; a null
		    // collection tells checkCertCrl and checkCertOcsp not to record anything.
		    Collection<X509CRL> crls = null;
		    if (crlVals != null) {
			crls = new ArrayList<X509CRL>();
		    }
		    Collection<byte[]> ocsps = null;
		    if (ocspVals != null) {
			ocsps = new ArrayList<byte[]>();
		    }
		    // Chooses caCertsRevReq or endCertRevReq per certificate, with the same rule as the
		    // other two families.
		    if (CertificateUsage.isCaCert(certificate)) {
			checkCertStatus(certificate, verDate, valsVerDate, caCertsRevReq, crls, ocsps);
		    } else {
			checkCertStatus(certificate, verDate, valsVerDate, endCertRevReq, crls, ocsps);
		    }

		    // Appended only after checkCertStatus returned, so a certificate that fails adds
		    // nothing and the method leaves by exception.
		    if (null != crlVals) {
			crlVals.add(crls);
		    }

		    if (null != ocspVals) {
			ocspVals.add(ocsps);
		    }
		}
	    }
	}
	
	/**
	 * Weryfikuje status podanego certyfikatu
	 *
	 * @param cert Oceniany certyfikat
	 * @param verDate Data, na ktora przeprowadzana jest weryfikacja
	 * @param valsVerDate Data przeprowadzania weryfikacji
	 * @param endCertRevReq Czy dla certyfikatu ma być
	 *      sprawdzana lista CRL i/lub usługa OCSP
	 * @param crlVals	 kolekcja zawierajaca odpowiedzi CRL uzyte do weryfikacji
	 * @param ocspVals	 kolekcja zawierajaca odpowiedzi OCSP uzyte do weryfikacji
	 * 
	 * @throws UniX509StatusException Jeżeli status certyfikatu nie może zostać określony
	 * @throws UniOCSPException
	 * @throws IOException 
	 * @throws CertificateException 
	 * @throws UnknownHostException 
	 * @throws UniCRLException  
	 */
	private void checkCertStatus(X509Certificate cert, Date verDate, Date valsVerDate, EnuRevReq endCertRevReq, Collection<X509CRL> crlVals, Collection<byte[]> ocspVals) throws CertificateException, UnknownHostException, IOException, UniX509StatusException, UniCRLException, UniOCSPException, PKIException {
		
		// The parameter named endCertRevReq is the single policy chosen by the caller, which is
		// caCertsRevReq for CA certificates coming from checkPathStatus.
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Sprawdzanie statusu certyfikatu (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append((null == verDate ? "<null>" : verDate));
			sb.append("; revReq: ");
			sb.append(endCertRevReq.toString());
			sb.append(")");
	    logger.debug(sb.toString());
		}

		// Same policy meanings as the other two dispatchers, here using live queries that can
		// record their results into the given collections.
		switch(endCertRevReq) {
			case noCheck: {
				break; 
			}
			case clrCheck: {
				checkCertCrl(cert, verDate, valsVerDate, crlVals);
				break; 
			}
			case ocspCheck: {
				checkCertOcsp(cert, verDate, valsVerDate, ocspVals);
				break;
			}
			case eitherCheck: {				
				// OCSP is tried first; its tolerated failures are registered and the CRL step
				// decides, as in the other eitherCheck branches.
				try {
					checkCertOcsp(cert, verDate, valsVerDate, ocspVals);
				}
				catch(UniX509StatusException e) {
					// A missing or unknown OCSP status falls back to CRL; any other status code,
					// such as revoked, leaves through the else branch.
					if(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT.equals(e.getErrorCode()) || PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
					}
					else {
						throw e;
					}
				}
				catch(UniOCSPException e) {
					exceptionRegister.register(e);
					if(!PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND.equals(e.getErrorCode())) {
						logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
					}
				}
				catch(Exception e) {
					exceptionRegister.register(e);
					logger.warn("Nie mo\u017cna zweryfikowa\u0107 certyfikatu na OCSP", e);
				}
				try {
					// The CRL step runs after both a GOOD OCSP answer and a tolerated OCSP
					// failure, using the same capture collection as a CRL-only check.
					checkCertCrl(cert, verDate, valsVerDate, crlVals);
				}
				catch(UniX509StatusException e) {
					// The undetermined CRL status is logged at error level and becomes
					// UNI_X509_STATUS_UNDETERMINED with all registered messages.
					if(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())) {
						exceptionRegister.register(e);
						logger.error("Nie uda\u0142o si\u0119 zweryfikowa\u0107 certyfikatu na CRL", e);
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());							
					}                                      
					throw e;
				}
				catch(Exception e) {
					// Any non-status CRL exception, for example from fetching a list, is also
					// turned into the overall undetermined code.
					exceptionRegister.register(e);
					logger.error("Nie uda\u0142o si\u0119 zweryfikowa\u0107 certyfikatu na CRL", e);
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, exceptionRegister.getMessage());						
				}
				break;
			}

			// CRL first, then OCSP; both must pass, and the CRL data is recorded before the OCSP
			// query starts.
			case bothCheck: {
				checkCertCrl(cert, verDate, valsVerDate, crlVals);
				checkCertOcsp(cert, verDate, valsVerDate, ocspVals);
				break;
			}
			default: {
				throw new UnsupportedOperationException(endCertRevReq.toString());
			}				
		}
	}

	/**
	 * Queries OCSP live for one certificate and, when ocspVals is not null, records the raw
	 * response bytes before the status is evaluated.
	 */
	private void checkCertOcsp(X509Certificate cert, Date verDate, Date valsVerDate, Collection<byte[]> ocspVals) throws CertificateException, UnknownHostException, UniOCSPException, IOException, UniX509StatusException, UniX509Exception, PKIException {

		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na OCSP (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append((null == verDate) ? "<null>" : verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		// Creates the per-instance client before the first query.
		initUniOcsp();

		UniOCSP.CertStatus status = null;
		if(null != ocspVals) {
			// The client writes the response into this in-memory stream; the bytes are added even
			// if the status below then leads to an exception. If nothing was written, an empty
			// array is added.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			status = uniOcsp.getOCSPStatus(cert, verDate, valsVerDate, baos);
			ocspVals.add(baos.toByteArray());
		}
		else {
			// A null stream asks for the status without recording the response.
			status = uniOcsp.getOCSPStatus(cert, verDate, valsVerDate, null);
		}

		// No status becomes UNI_X509_OCSP_NO_STATUS_FOR_CERT, which eitherCheck treats as a reason
		// to fall back to CRL.
		if(null == status) {
			logger.warn("Brak statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + verDate + ")");
			throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_NO_STATUS_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		else {
			switch(status) {
				// GOOD is the only OCSP status that returns normally.
				case GOOD: {
					if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
						sb.append("Certyfikat nie jest uniewa\u017cniony na OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());
					}
					break;
				}
				// UNKNOWN is thrown with its own code so eitherCheck can tell it from a
				// revocation.
				case UNKNOWN: {
					if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
						sb.append("Nieznany status certyfikatu na serwisach OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());
					}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}

				// Any other status is reported as revoked, which eitherCheck rethrows instead of
				// falling back.
				default: {
					if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
						sb.append("Certyfikat uniewa\u017cniony na OCSP (");
						sb.append("cert: ");
						sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
						sb.append("; date: ");
						sb.append((null == verDate ? "<null>" : verDate));
						sb.append(")");
				    logger.debug(sb.toString());
					}
					throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
		}
	}	
	

	/**
	 * Live CRL check for one certificate; crlVals, when not null, is passed to the CRL client
	 * together with the certificate and both dates.
	 */
	private void checkCertCrl(X509Certificate cert, Date verDate, Date valsVerDate, Collection<X509CRL> crlVals) throws CertificateException, UniX509StatusException, UniCRLException, MalformedURLException, UniX509Exception {
		if(logger.isDebugEnabled()) {
	    StringBuilder sb = new StringBuilder();
			sb.append("Weryfikacja certyfikatu na CRL (");
			sb.append("cert: ");
			sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			sb.append("; date: ");
			sb.append(verDate);
			sb.append(")");
	    logger.debug(sb.toString());
		}
		
		// The static CRL client is created on the first CRL check in the process; failures from
		// its factory propagate as UniCRLException or MalformedURLException.
		initUniCrl();
		try {
			// Status is evaluated at verDate, with valsVerDate passed as the second date.
			CertStatus status = uniCrl.verifyCertificate(cert, verDate, valsVerDate, crlVals);
				switch(status) {
					// UNREVOKED is the only status that returns normally.
					case UNREVOKED: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikat nie jest uniewa\u017cniony na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
					    logger.debug(sb.toString());
						}
						break;
					}
					
					// The returned undetermined status gets the code that eitherCheck converts
					// into UNI_X509_STATUS_UNDETERMINED.
					case UNDETERMINED: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
			  		sb.append("Nieokre\u015blony status certyfikatu na listach CRL (");
			  		sb.append("cert: ");
			  		sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			  		sb.append("; date: ");
			  		sb.append((null == verDate ? "<null>" : verDate));
			  		sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}

					// On hold is reported separately from revoked.
					case certificateHold: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikatu na listach CRL ma status 'zawieszony' (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
						
					// Every remaining status is reported as revoked.
					default: {
						if(logger.isDebugEnabled()) {
				    StringBuilder sb = new StringBuilder();
							sb.append("Certyfikat uniewa\u017cniony na listach CRL (");
							sb.append("cert: ");
							sb.append(CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
							sb.append("; date: ");
							sb.append((null == verDate ? "<null>" : verDate));
							sb.append(")");
				    logger.debug(sb.toString());
						}
						throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
				}
		}
		catch(UniCRLStatusUNDETERMINEDException e) {
		  logger.error("Nie uda\u0142o si\u0119 zweryfikowa\u0107 certyfikatu na CRL", e);
			throw new UniX509StatusException(e, PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		
	}
}
