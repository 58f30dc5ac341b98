/*
 * Tracks certificate revocation lists for checking whether certificates are revoked, using a main
 * store that downloads lists plus an optional cache store. addURL and resetCRLs register list URLs
 * as keys with no list attached. refreshCRLs later downloads every key, and loadCRL downloads a
 * single one straight away. Each verifyCertificate variant builds a new CrlRevocationChecker from
 * the factory's certificate store manager, both stores, the revocation flag and a delta flag that
 * is always false. The variants that check only given CRLs or given data pass null stores and
 * false instead.
 */
package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.x509.EnuRevReq;

class CRLManager implements UniCRL {


	private static final Logger LOG = LoggerFactory.getLogger(CRLManager.class);
	
	/**
	 * May be null; every reader here (the verify calls and clearCacheStore) copes with a null
	 * value by passing it on or skipping it.
	 */
	private CRLStore cacheStore;
	
	/**
	 * Created eagerly, so getMainStore normally returns it; its keys are normalized URL strings.
	 */
	private CRLStore mainStore = new DownloadingCRLStore("Magazyn główny CRL");
	
	/**
	 * Read when each verify call is made, so setRevocationEnabled affects only checkers created
	 * after it.
	 */
	private boolean revocationEnabled =  true;
	
	private static final String[] DEFAULT_CRL_URLS;
	
	static {
		// resetCRLs passes these to addURL in array order, so an entry that fails URL parsing
		// would stop the reset partway with MalformedURLException.
		DEFAULT_CRL_URLS = new String[] {
			"http://www.nccert.pl/arl/nccert.crl",
			"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK22.crl",
			"http://www.kir.com.pl/certyfikacja_kluczy/CRL_OZK32.crl",
			"http://203.0.113.4/repozytorium/ca1.crl",
			"http://203.0.113.4/repozytorium/CA_OLD_ca1.crl",
			"http://crl.trustca.example/ca.crl",
			"http://www.kir.com.pl/certyfikacja_kluczy/rootozk.crl",
			"http://www.kir.com.pl/certyfikacja_kluczy/ozk21.crl",
			"http://www.kir.com.pl/certyfikacja_kluczy/SZAFIR31.crl",
			"http://203.0.113.16/repozytorium/ca2.crl",
			"http://203.0.113.16/repozytorium/rootcaroot.crl",
			"http://203.0.113.16/repozytorium/calevel3.crl",
		};
	}

	/**
	 * Passed to every checker, so delta lists are never requested.
	 */
	private boolean isDeltaSupported() {
		return false;
	}

	protected Set<X509CRL> findCRLs(X509Certificate issuerAndThisUpaate,
			Date thisUpdate) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Registers the URL with a null list so that the next refreshCRLs downloads it. Blank input
	 * throws IllegalArgumentException, and bad syntax throws MalformedURLException before the
	 * store is touched.
	 */
	@Override
	public synchronized void addURL(String url) throws MalformedURLException, UniCRLException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Dodawanie adresu listy CRL (" + url + ")");
		}
		
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException("url is null or empty");
		}
		// Builds the URL both to check its syntax and to make the store key from its toString
		// form.
		URL tmpUrl = new URL(url);
		
		CRLStore store = getMainStore();
		if (store == null) {
			return;
		}
		store.addCRL(tmpUrl.toString(), null);
	}


	/**
	 * Downloads a fresh list for every key in the main store. Each success replaces its entry at
	 * once, so a later failure does not undo it. For example, with keys A and B where B fails, A
	 * is updated and the exception carries "B\n".
	 */
	@Override
	public synchronized void refreshCRLs() throws UniCRLException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Odświeżanie magazynu CRL");
		}
		
		CRLStore store = getMainStore();
		if (store == null) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		for (String crl : store.getKeys()) {
			// A null key is skipped and is not counted as a failure.
			if (crl == null) {
				continue;
			}

			try {
				java.security.cert.X509CRL newCRL = CRLUtil
						.download(new String[] { crl });
				if (null != newCRL) {
					// Re-encodes the JDK list into the iaik type that the store takes; continue
					// keeps successful URLs out of the failure buffer.
					store.addCRL(crl, new X509CRL(newCRL.getEncoded()));
					continue;
				}
			} catch (Exception e) {
				LOG.warn("Błąd w trakcie pobierania listy CRL z '" + crl
						+ "'", e);
			}
			// Reached when the download returned null or threw, so the URL is recorded as not
			// refreshed.
			sb.append(crl + "\n");
		}

		// An empty buffer means every non-null key was refreshed.
		if (sb.length() == 0) {
			if (LOG.isDebugEnabled()) {
				LOG.info("Odświeżono wszystkie listy CRL");
			}
		} else {
			LOG.warn("Wystąpił błąd w odświeżaniu jednej lub więcej list CRL");
			throw new UniCRLException(
					PKIErrorCode.UNI_CRL_NOT_ALL_REFRESHED, sb.toString());
		}
	}
	
	/**
	 * The (Date) cast is needed because a plain null would match both the Date and the String
	 * reason overloads of the checker.
	 */
	@Override
	public CertStatus verifyCertificate(X509Certificate endUserCert,
			Date checkedDate) throws CertificateException, UniCRLException {
		// The checker is created for each call, so it keeps no state between calls and sees the
		// stores and flags as they are now.
		return new CrlRevocationChecker(getCertificateStoreManager(), getCacheStore(), getMainStore(), isRevocationEnabled(), isDeltaSupported()).verifyCertificate(endUserCert, (Date) null,
				checkedDate);
	}

	private UniCertificateStoreManager getCertificateStoreManager() {
		return UniCertificateStoreManagerFactory.getInstance();
	}

	/**
	 * Logs at debug level when unset; callers treat null as nothing to do.
	 */
	private CRLStore getMainStore() {
		if (mainStore == null && LOG.isDebugEnabled()) {
			LOG.debug("Magazyn główny CRL nie jest ustawiony");
		}
		return mainStore;
	}

	private CRLStore getCacheStore() {
		if (cacheStore == null && LOG.isDebugEnabled()) {
			LOG.debug("Magazyn cache CRL nie jest ustawiony");
		}
		return cacheStore;
	}

	/**
	 * Copies each supplied list into a new in-memory store under a null key; the store name uses
	 * this instance's hash code.
	 */
	private CRLStore createTempStore(
			Collection<java.security.cert.X509CRL> endUserCRL)
			throws UniCRLException, CRLException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Pobieranie tymczasowego magazynu CRL (crls: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(endUserCRL) + ")");
		}
		
		CRLStore store = new MemoryCRLStore("TempCRLStore" + this.hashCode());

		for (java.security.cert.X509CRL entry : endUserCRL) {
			store.addCRL(null, new X509CRL(entry.getEncoded()));
		}

		return store;
	}


	public boolean isRevocationEnabled() {
		return revocationEnabled;
	}
	
	public void setRevocationEnabled(boolean enabled) {
		revocationEnabled = enabled;
	}

	@Override
	public CertStatus verifyCertificate(X509Certificate endUserCert,
			String reason, Date checkedDate) throws UniCRLException,
			CertificateException, MalformedURLException, CRLException {


		// Same as the date variant, but forwards the caller's reason string in place of a
		// reference date.
		return new CrlRevocationChecker(getCertificateStoreManager(), getCacheStore(), 
				getMainStore(), isRevocationEnabled(), isDeltaSupported()).verifyCertificate(endUserCert, reason,
						checkedDate);
	}

	@Override
	public CertStatus verifyCertificate(X509Certificate endUserCert,
			Date checkedDate, Collection<java.security.cert.X509CRL> endUserCRL)
			throws UniCRLException, CertificateException, MalformedURLException {


		// The (Date) null cast chooses the checker overload that takes dates and a list
		// collection.
		return new CrlRevocationChecker(getCertificateStoreManager(), getCacheStore(), getMainStore(), isRevocationEnabled(), isDeltaSupported()).verifyCertificate(endUserCert, 
				(Date) null , checkedDate, endUserCRL);
	}

	@Override
	public CertStatus verifyCertificate(X509Certificate certificate,
			Date refferedDate, Date verificationDate,
			Collection<java.security.cert.X509CRL> endUserCRLs)
			throws CertificateException, UniCRLException {


		return new CrlRevocationChecker(getCertificateStoreManager(), getCacheStore(), getMainStore(), isRevocationEnabled(), isDeltaSupported()).verifyCertificate(certificate,
				refferedDate, verificationDate, endUserCRLs);

	}

	@Override
	public CertStatus verifyCertificateOnGivenCRLs(
			X509Certificate endUserCert, Collection<java.security.cert.X509CRL> endUserCRL,
			Date checkedDate, Date endUserCertBeginDate)
			throws UniCRLException, CRLException, CertificateException {
		

		// Null stores and false in the revocation-flag position, so the checker gets only the
		// caller's lists, forwarded unchanged.
		return new CrlRevocationChecker(getCertificateStoreManager(), 
				null, null, false,isDeltaSupported()).verifyCertificate(endUserCert, endUserCRL,
						checkedDate,endUserCertBeginDate);
	}

	/**
	 * Unlike addURL, downloads right away and stores the parsed list under the URL key. I/O and
	 * parse exceptions from the download reach the caller.
	 */
	@Override
	public void loadCRL(String crlURL) throws UniCRLException,
	MalformedURLException, IOException, CRLException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Dodawanie listy CRL (" + crlURL + ")");
		}
		if (crlURL == null || crlURL.trim().length() == 0) {
			throw new IllegalArgumentException("url is null or empty");
		}
		URL tmpUrl = new URL(crlURL);
		
		CRLStore store = getMainStore();
		if (store == null) {
			return;
		}
		X509CRL crl = new X509CRL(CRLUtil.download(new String[] { tmpUrl.toString() }).getEncoded());
		store.addCRL(tmpUrl.toString(), crl);
		
	}

	@Override
	public void resetCRLs() throws MalformedURLException, UniCRLException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Resetowanie CRLi");
		}
		// Both stores are emptied before the defaults are added again, so custom URLs added
		// earlier are lost; nothing is downloaded until refreshCRLs.
		clearMainStore();
		clearCacheStore();
		
			for (String url : DEFAULT_CRL_URLS) {
				addURL(url);
			}
	}

	private void clearMainStore() {
		CRLStore store = getMainStore();
		if (null == store) {
			return;
		}
		store.clear();
	}

	private void clearCacheStore() {
		CRLStore store = getCacheStore();
		if (null == store) {
			return;
		}
		store.clear();
	}

	@Override
	public CertStatus verifyCertificateOnGivenData(X509Certificate endUserCert,
			Date checkedDate, Date thisUpdate, Date nextUpdate,
			EnuRevReq refFinalStatus, EnuRevReq refIntermediateStatus,
			List<X509Certificate> verifiedCertsList,
			List<Collection<java.security.cert.X509CRL>> verifiedCRLs,
			List<Collection<byte[]>> crlsIssuers)
			throws CertificateException, UniCRLStatusUNDETERMINEDException {
		

		// No stores and false for the revocation flag, so the outcome rests on the given dates,
		// statuses, certificates, lists and issuers.
		return new CrlRevocationChecker(getCertificateStoreManager(), null, null, false, isDeltaSupported())
				.verifyCertificate(endUserCert, checkedDate,  thisUpdate,
						nextUpdate, refFinalStatus, refIntermediateStatus,
						verifiedCertsList, verifiedCRLs, crlsIssuers);
	}

	@Override
	public CertStatus verifyCertificateExt(X509Certificate certificate,
			Date refferedDate, Date verificationDate,
			EnuRevReq refFinalStatus, EnuRevReq refIntermediateStatus,
			List<X509Certificate> verifiedCertsList,
			List<Collection<java.security.cert.X509CRL>> verifiedCRLs,
			List<Collection<byte[]>> crlsIssuers)
			throws UniCRLException, CertificateException {
		

		// Like the four-argument variant, but it also forwards the reference statuses and the
		// three result lists.
		return new CrlRevocationChecker(getCertificateStoreManager(), 
				getCacheStore(), getMainStore(), isRevocationEnabled(), isDeltaSupported()).verifyCertificate(certificate, refferedDate, verificationDate,
						refFinalStatus, refIntermediateStatus, verifiedCertsList, 
						verifiedCRLs, crlsIssuers);
	}
	
}
