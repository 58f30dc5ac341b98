package pl.pelritec.procertum.crl;

import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.HoldInstructionCode;
import iaik.x509.extensions.InvalidityDate;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.CumulativeExceptionRegister;
import pl.pelritec.procertum.exception.ExceptionRegister;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.crl.CRLUtil;
import pl.pelritec.procertum.util.ocsp.OCSPInfoUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Revocation checker working on IAIK certificate and CRL objects; every verification overload
 * converts its input into those types before checking.
 */
class CrlRevocationChecker implements CRLCertVerifier {

	private static final Logger logger = LoggerFactory.getLogger(CrlRevocationChecker.class);

	/**
	 * Primary CRL store; when null, lookups start at the fallback store, and storeCrl and cacheCrl
	 * return without storing anything.
	 */
	protected CRLStore cache = null;
	/**
	 * Second store, searched after the primary one; lists downloaded by findCrl and fetchCrl are
	 * added here under their URLs.
	 */
	protected CRLStore fallbackCache;
	/**
	 * When true, checkCrl throws UnsupportedOperationException as soon as a list has passed the
	 * issuer and scope checks.
	 */
	protected boolean useDeltas = false;
	/**
	 * IAIK copy of the certificate under verification, rebuilt from its encoding by resetState;
	 * checkCrl and findIssuerCertificate read it rather than their own arguments.
	 */
	protected X509Certificate certificate = null;
	/**
	 * Running result: starts UNREVOKED, is changed by resolveStatus only while still UNREVOKED,
	 * and is forced to UNDETERMINED by finishValidation when the search did not finish.
	 */
	protected CertStatus status = CertStatus.UNREVOKED;
	/**
	 * Union of the interim reason masks of every list applied so far; once it reports a full mask,
	 * no further lists are needed.
	 */
	protected ReasonFlagsMask reasonCoverage = new ReasonFlagsMask();
	/**
	 * Consulted only by findCrl; fetchCrl, used for an explicit URL, downloads on a store miss
	 * without reading this flag.
	 */
	protected boolean downloadAllowed = false;
	/**
	 * Resolves issuer certificates, certificates by authority key identifier, and certification
	 * paths for CRL signers.
	 */
	protected UniCertificateStoreManager certStoreManager = null;
	/**
	 * Performs the certification path validation of each CRL signer certificate in
	 * findIssuerCertificate.
	 */
	protected UniX509 uniX509 = UniX509Factory.getInstance();

	/**
	 * Revocation requirements passed to path validation of a CRL signer; setVerificationData
	 * overwrites both on every verification call.
	 */
	private EnuRevReq endCertRevReq = EnuRevReq.clrCheck;
	private EnuRevReq caCertRevReq = EnuRevReq.clrCheck;
	/**
	 * Used instead of both requirements when the CRL signer is the certificate being checked.
	 */
	private static final EnuRevReq noCheckRevReq = EnuRevReq.noCheck;
	/**
	 * Set once any list passes the issuer and scope checks; if still false at the end,
	 * finishValidation registers a no-CRL-available error.
	 */
	private boolean crlFound = false;
	/**
	 * Set when reason coverage is full or the status is no longer UNREVOKED; every search loop
	 * breaks on it.
	 */
	private boolean finished;
	/**
	 * Lists whose entries were applied during the current call; cleared by resetState and copied
	 * out by the overloads that report used data.
	 */
	private Collection<X509CRL> usedCrls = new ArrayList<X509CRL>();
	/**
	 * Time at which revocation is judged; null means now, and also makes checkCrl require that the
	 * list be current.
	 */
	private Date validationDate = null;
	/**
	 * When not null, each list must have been issued after this date (CRLUtil.isCrlIssuedAfter),
	 * otherwise it is rejected.
	 */
	private Date cautionDate;
	/**
	 * Only forwarded to path validation of the CRL signer on given data.
	 */
	private Date verifyDate = null;
	/**
	 * Parallel lists for given-data mode: entry i of crlVals and ocspVals belongs to certificate i
	 * of certVals, as findCrlsForCertificate and the reporting overload rely on.
	 */
	private java.util.List<java.security.cert.X509Certificate> certVals = null;
	private java.util.List<Collection<X509CRL>> crlVals = null;
	private java.util.List<Collection<byte[]>> ocspVals = null;
	/**
	 * When true, signer certificates are looked up in certVals and validated with
	 * verifyCertificationPathOnGivenData instead of the certificate store.
	 */
	private boolean givenDataMode = false;
	/**
	 * Collects the reason each candidate list was rejected; reset per call, its message becomes
	 * the detail of the final UNDETERMINED exception.
	 */
	private final ExceptionRegister<UniCRLStatusUNDETERMINEDException> errors =
					new CumulativeExceptionRegister<UniCRLStatusUNDETERMINEDException>();

	/*package-protected*/ CrlRevocationChecker(UniCertificateStoreManager certStoreManager,
			CRLStore cache, CRLStore transientCache, boolean downloadAllowed, boolean useDeltas) {

		// The transientCache argument becomes fallbackCache; the primary cache may be null, which
		// disables primary lookups and storing.
		this.certStoreManager = certStoreManager;
		this.cache = cache;
		this.fallbackCache = transientCache;
		this.downloadAllowed = downloadAllowed;
		this.useDeltas = useDeltas;
	}

	/*package-protected*/ void clearCache() {

		// Only the primary store is cleared; fallbackCache keeps its contents.
		if (logger.isDebugEnabled())
			logger.debug("Próba wyczyszczenia Cache CRL");
		if (cache != null) {
			cache.clear();
		}
	}

	/*package-protected*/ Set<DistributionPoint> getDistributionPoints(X509Certificate cert)
					throws UniCRLException {
		// Configured points are added first, so the main verification loop tries them before the
		// certificate's own; the LinkedHashSet keeps that order and drops points that compare
		// equal.
		Set<DistributionPoint> distPts = new LinkedHashSet<DistributionPoint>();
		distPts.addAll(getConfiguredDistributionPoints(cert));
		distPts.addAll(getCertDistributionPoints(cert));
		return distPts;
	}

	/*package-protected*/ Set<DistributionPoint> getCertDistributionPoints(X509Certificate cert)  {

		// Returns a new mutable set, which callers extend with an issuer-name point; if the
		// extension cannot be decoded, the warning is logged and the empty set is returned.
		if (logger.isDebugEnabled())
			logger.debug("Pobieranie punktów dystrybucji z certyfikatu ("
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		Set<DistributionPoint> distPts = new LinkedHashSet<DistributionPoint>();
		try {
			CRLDistributionPoints pts = (CRLDistributionPoints) cert
					.getExtension(CRLDistributionPoints.oid);
			if (pts != null) {
				Enumeration dps =  pts.getDistributionPoints();
				while (dps.hasMoreElements()) {
					DistributionPoint dp = (DistributionPoint) dps.nextElement();
					distPts.add(dp);
					if (logger.isDebugEnabled())
						logger.debug("Dodano punkt dystrybucji do wynikowej kolekcji (" + dp.toString() + ")");
				}
			}
		} catch (X509ExtensionInitException e) {
			logger.warn("Nie można odczytać rozszerzenia CRLDistributionPoints z certyfikatu ( " +
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}
		if (logger.isDebugEnabled())
			logger.debug("Pobrano " + distPts.size() + " punktów dystrybucji z certyfikatu");
		return distPts;
	}


	/*package-protected*/ Set<DistributionPoint> getConfiguredDistributionPoints(X509Certificate cert) throws UniCRLException {

		// The property key is derived from the issuer fingerprint of the certificate; each URL in
		// its value becomes a distribution point with only that URI as its name.
		if (logger.isDebugEnabled())
			logger.debug("Pobieranie punktów dystrybucji dla certyfikatu z konfiguracji " +
					"(weryfikowany certyfikat: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		Set<DistributionPoint> dps = new LinkedHashSet<DistributionPoint>();
		int urlCount = 0;

		try {
			String confVal = "";
			String k = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint(
					"pl.pelritec.procertum.crl.distributionPoint.urls.forCertsIssuedBy", cert);
			confVal  = CommonProperties.getInstance().getProperty(k, "");
			// An empty value, the default when the key is absent, means no configured points and
			// yields an empty set.
			if (!"".equals(confVal)) {
				try {
					Set<java.net.URL> urls = PropertiesUtil.parseUrls(confVal);
					for (URL url : urls) {
						DistributionPoint dp = new DistributionPoint(new String[] {url.toString()});
						dps.add(dp);
					}
					urlCount = urls.size();
				} catch (MalformedURLException e) {
					logger.error("Błąd w konfiguracji adresu URL dla CRL (" + k + ")", e);
					throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CONFIG_ERROR, k);
				}
			}
		} catch (PropertiesUtilException e) {
			logger.error("Błąd podczas odczytywania konfiguracji CRL", e);
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CONFIG_ERROR,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		if (logger.isDebugEnabled())
			logger.debug("Odczytano " + urlCount + " różnych adresów URL z konfiguracji");
		return dps;

	}

	/*package-protected*/ boolean containsUriDistributionPoint(Collection<DistributionPoint> disributionPoints) {

		// Returns true at the first point holding at least one URI name; verifyCertificate uses a
		// false result to fall back to searching the stores by issuer name.
		if (logger.isDebugEnabled())
			logger.debug("Sprawdzam czy w kolekcji DistributionPoint znajduje się URI do CRL");

		for (final DistributionPoint dp : disributionPoints) {
			if (!ArrayUtils.isEmpty(dp.getDistributionPointNameURIs())) {
				if (logger.isDebugEnabled())
					logger.debug("Znaleziono URI do CRL");
				return true;
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Brak URI do CRL");

		return false;
	}

	/**
	 * Returns true when the CRL issuer fits, throws when it does not, and returns false only when
	 * the point's cRLIssuer lacks exactly one directoryName; checkCrl takes false to mean the
	 * signer must be found by authority key identifier.
	 */
	private boolean matchesCrlIssuer(DistributionPoint distPt, iaik.x509.X509CRL crl, X509Certificate cert)
					throws UniCRLStatusUNDETERMINEDException {
		if (null == crl)
			throw new IllegalArgumentException("completeCrl is null");

		if (logger.isDebugEnabled())
			logger.debug("Sprawdzanie dopasowania wystawcy CRL do certyfikatu i DistributionPoint"
					+ "(DP: " + distPt + "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl)
					+ "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)  + ")");

		boolean matches = false;

		GeneralNames crlIssuerNames = distPt.getCrlIssuer();
		Principal crlIssuerDn = crl.getIssuerDN();

		// With a cRLIssuer field, its single directoryName must equal the CRL issuer, unless the
		// list is not marked indirect, in which case it is accepted as is.
		if (crlIssuerNames != null) {
			GeneralName[] dirNames = crlIssuerNames.getNames(GeneralName.directoryName);
			if(dirNames != null && dirNames.length == 1) {
				GeneralName crlIssuer = dirNames[0];
				Name dirName = (Name)crlIssuer.getName();
				try {
					if (PrincipalUtils.equals(dirName.toString(), crlIssuerDn.toString())
									|| !crl.isIndirectCRL()) {
						 matches = true;
					} else {
						 throw new UniCRLStatusUNDETERMINEDException(
										 PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
										 CRLInfoUtil.getIssuerAndThisUpdate(crl),
										 CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
				} catch (CodingException ce) {
					logger.error("Błąd podczas sprawdzania zgodności CRL Issuer z certyfikatu "
									+ "i listy CRL", ce);
					throw new UniCRLStatusUNDETERMINEDException(
									PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
									CRLInfoUtil.getIssuerAndThisUpdate(crl),
									CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			} else {
				logger.warn("Nieobsługiwana struktura cRLIssuer" +
						" w weryfikowanym certyfikacie." +
						" Brak lub więcej niż jedna wartość directoryName");
			}
		} else {
			if (crlIssuerDn.equals(cert.getIssuerDN())) {
				matches = true;
			} else {
				throw new UniCRLStatusUNDETERMINEDException(
								PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
								CRLInfoUtil.getIssuerAndThisUpdate(crl),
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		return matches;
	}

	/**
	 * Acts only when the list has an IssuingDistributionPoint extension; a name mismatch or a list
	 * limited to another kind of certificate throws UniCRLException, and unreadable
	 * BasicConstraints becomes CertificateException.
	 */
	protected void verifyIssuingDistributionPoint(DistributionPoint dp,
					iaik.x509.X509CRL crl, X509Certificate cert) throws UniCRLException, CertificateException {

		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja IssuingDistributionPoint dla CRL");

		boolean matches = false;
		IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
		if (idp != null) {
			// sprawdzam czy DP i IDP dotyczą tego samego zakresu
			ASN1Type dpName1 = idp.getDistributionPointName();
			// Names other than GeneralNames on either side are rejected with
			// UnsupportedOperationException; when the point has no name of its own, its cRLIssuer
			// names are compared with the extension's names instead.
			ASN1Type dpName2 = dp.getDistributionPointName();
			if (dpName1 != null) {
				if (dpName2 != null) {
					if (! (dpName2 instanceof GeneralNames) || ! (dpName1 instanceof GeneralNames)) {
						throw new UnsupportedOperationException();
					}
					GeneralNames dpNames1 = (GeneralNames)dpName1;
					GeneralNames dpNames2 = (GeneralNames)dp.getDistributionPointName();
					matches = namesMatch(dpNames1, dpNames2);
				} else {
					matches = namesMatch(dp.getCrlIssuer(), (GeneralNames) dpName1);
				}
			}
			if (!matches)
				throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						CRLInfoUtil.getIssuerAndThisUpdate(crl),
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

			BasicConstraints bc = null;
			try {
				bc = (BasicConstraints) cert.getExtension(BasicConstraints.oid);
			} catch (X509ExtensionInitException e) {
				throw new CertificateException(e);
			}

			// A missing BasicConstraints extension counts as an end-entity certificate in both
			// checks below.
			if (idp.getOnlyContainsUserCerts()) {
				if (bc != null && bc.ca()) { // CRL tylko dla certyfikatów końcowych, a certyfikat jest CA
					throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
									CRLInfoUtil.getIssuerAndThisUpdate(crl),
									CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
			if (idp.getOnlyContainsCaCerts()) {
				if (bc == null || !bc.ca()) { // CRL tylko dla certyfikatów CA, a certyfikat nie jest CA
					throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
									CRLInfoUtil.getIssuerAndThisUpdate(crl),
									CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
			// Lists restricted to attribute certificates never apply to the X.509 certificate
			// checked here.
			if (idp.getOnlyContainsAttributeCerts()) {
				throw new UniCRLException(PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
								CRLInfoUtil.getIssuerAndThisUpdate(crl),
								CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
	}

	/**
	 * Returns null when the extension is absent; a decoding failure becomes an extension-decode
	 * error.
	 */
	private IssuingDistributionPoint getIssuingDistributionPoint(iaik.x509.X509CRL crl) throws UniCRLException {
		IssuingDistributionPoint idp;
		try {
			idp = (IssuingDistributionPoint) crl.getExtension(IssuingDistributionPoint.oid);
		} catch (X509ExtensionInitException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}
		return idp;
	}
	/**
	 * True as soon as any name of gn1 equals any name of gn2; the inner enumeration is restarted
	 * for each name of gn1, and an empty side gives false.
	 */
	private boolean namesMatch(GeneralNames gn1, GeneralNames gn2) {
		if (logger.isDebugEnabled())
			logger.debug("Sprawdzanie dopasowania nazw (gn1: " + gn1 + "; gn2: " + gn2 + ")");

		Enumeration e1 = gn1.getNames();
		while (e1.hasMoreElements()) {
			GeneralName name1 = (GeneralName) e1.nextElement();
			Enumeration e2 = gn2.getNames();
			while (e2.hasMoreElements()) {
				GeneralName name2 = (GeneralName) e2.nextElement();
				if (name2.equals(name1))
					return true;
			}
		}
		return false;
	}

	protected void verifyDeltaCrl(iaik.x509.X509CRL completeCrl, iaik.x509.X509CRL deltaCrl,
					java.security.cert.X509Certificate cert) throws PKIException {

		throw new UnsupportedOperationException();
	}

	/**
	 * A reason-flag value of -1 is treated as absent.
	 */
	protected ReasonFlagsMask getInterimReasons(DistributionPoint dp, iaik.x509.X509CRL crl)
					throws UniCRLException {

		if (logger.isDebugEnabled())
			logger.debug("Wyznaczanie interim_reasons_mask ((DP: " + dp + "CRL: "
					+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");

		// obliczam interim_reasons_mask
		ReasonFlagsMask interim_reasons_mask = new ReasonFlagsMask();
		// When both the extension and the point give flags, the extension's mask is narrowed with
		// intersectReasons using the point's flags.
		IssuingDistributionPoint idp = getIssuingDistributionPoint(crl);
		if (idp != null && idp.getReasonFlags() != -1) {
			interim_reasons_mask.setReasonsMask(idp.getReasonFlags());
			if (dp.getReasonFlags() != -1) {
				interim_reasons_mask.intersectReasons(dp.getReasonFlags());
			}
		} else {
			// Without extension flags, the point's flags are used alone, or the fixed mask 511
			// when neither side restricts reasons.
			if (dp.getReasonFlags() != -1) {
				interim_reasons_mask.setReasonsMask(dp.getReasonFlags());
			} else {
				interim_reasons_mask.setReasonsMask(511);
			}
		}
		return interim_reasons_mask;
	}


	/**
	 * Returns the CRL signer certificate after key-usage and path checks. With usedAki false, the
	 * signer is the issuer of the checked certificate, or, for issuers configured as allowing a
	 * different signer, the result of findCrlIssuerCert. With usedAki true, it is the certificate
	 * matching the list's AuthorityKeyIdentifier. Lookup failures become ISSUER_NOT_FOUND.
	 */
	protected X509Certificate findIssuerCertificate(iaik.x509.X509CRL crl, boolean usedAki) throws UniCRLException {

		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja ścieżki wystawcy CRL" +
					" (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");

		X509Certificate crlSignerCert = null;

		if (!usedAki) {

			if (logger.isDebugEnabled())
				logger.debug("Szukanie wystawcy CRL będącego wystawcą certyfikatu sprawdzanego");

			// In given-data mode, the signer must both be resolved from certVals and be contained
			// in certVals, or the list is rejected.
			if(givenDataMode) {
				try {
					crlSignerCert = new X509Certificate(
									certStoreManager.getIssuerCertificate(certVals, certificate).getEncoded());
				} catch (Exception e) {
					throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
				if(!certVals.contains(crlSignerCert))
					throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
			} else {
				try {

					if (isDifferentSignerAllowed(certificate)) {
						crlSignerCert = findCrlIssuerCert(certificate, crl);
					} else {
						crlSignerCert = new X509Certificate(
							certStoreManager.getIssuerCertificate(certificate).getEncoded());
					}
				} catch (Exception e) {
					throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
			}

		} else {

			if (logger.isDebugEnabled())
				logger.debug("Szukanie wystawcy CRL po AKI");

			AuthorityKeyIdentifier aki;
			try {
				aki = (AuthorityKeyIdentifier) crl.getExtension(AuthorityKeyIdentifier.oid);
			} catch (X509ExtensionInitException e) {
				throw new UniCRLException(e,
						PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));
			}
			// A list without an AuthorityKeyIdentifier cannot be matched to a signer on this
			// branch.
			if (null == aki)
				throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));

			if(givenDataMode) {
				try {
					crlSignerCert = new X509Certificate(
									certStoreManager.getCertificate(certVals, aki).getEncoded());
				} catch (Exception e) {
					throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}
				if(!certVals.contains(crlSignerCert))
					throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));

			} else {
				try {
					crlSignerCert = new X509Certificate(
									certStoreManager.getCertificate(aki).getEncoded());
				} catch (Exception e) {
					throw new UniCRLException(e, PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
							CRLInfoUtil.getIssuerAndThisUpdate(crl));
				}

			}
		}

		// findCrlIssuerCert reports its failures as null, which is turned into ISSUER_NOT_FOUND
		// here.
		if (null == crlSignerCert)
				throw new UniCRLException(PKIErrorCode.UNI_CRL_ISSUER_NOT_FOUND,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));

		// The signer must be usable for CRL signing, checked before the more costly path
		// validation.
		if (!CertificateUsage.isForCRLSign(crlSignerCert)) {
			throw new UniCRLException(PKIErrorCode.UNI_CRL_CERT_NOT_FOR_CRL_SIGNING,
					CertificateInfoUtil.getSubjectAndSerialNumberString(crlSignerCert));
		}
		try {
			EnuRevReq localEndRevReq = endCertRevReq;
			EnuRevReq localCaRevReq = caCertRevReq;
			// jesli certyfikat wystawcy CRL jest certyfikatem sprawdzanym -
			// wtedy pomijam sprawdzanie odwołania na ścieżce
			if (crlSignerCert.equals(certificate)) {
				localEndRevReq = noCheckRevReq;
				localCaRevReq = noCheckRevReq;
				if (logger.isDebugEnabled())
					logger.debug("Certyfikat wystawcy CRL jest certyfikatem sprawdzanym. Przyjmuję:"
									+ " endRevReq: " + localEndRevReq + "; caRevReq: "
									+ localCaRevReq);
			}

			if(givenDataMode) {
				uniX509.verifyCertificationPathOnGivenData(crlSignerCert, localEndRevReq,
						localCaRevReq, validationDate, verifyDate, cautionDate, certVals,
						crlVals, ocspVals);
			} else {
				uniX509.verifyCertificationPath(crlSignerCert, localEndRevReq, localCaRevReq,
						validationDate, cautionDate);
			}
		} catch(RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_CERT_PATH_ERROR,
					CRLInfoUtil.getIssuerAndThisUpdate(crl),
					CertificateInfoUtil.getSubjectAndSerialNumberString(crlSignerCert));
		}
		return crlSignerCert;
	}

	/**
	 * Maps every verification failure to UNI_CRL_SIGNATURE; checkCrl performs its own verification
	 * with more specific error codes.
	 */
	protected void verifyCrlSignature(iaik.x509.X509CRL crl, X509Certificate cert) throws UniCRLException {
		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja podpisu CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		try {
			crl.verify(cert.getPublicKey());
		} catch (InvalidKeyException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (SignatureException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (NoSuchProviderException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (NoSuchAlgorithmException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (CRLException e) {
			throw new UniCRLException(e, PKIErrorCode.UNI_CRL_SIGNATURE, CRLInfoUtil.getIssuerAndThisUpdate(crl));
		}
	}

	/**
	 * Returns the status derived from the list's entry for cert, or currentStatus when there is no
	 * entry or the entry is later than uc_time. Example: an entry revoked at 10:00 checked with
	 * uc_time 09:00 leaves currentStatus unchanged.
	 */
	protected CertStatus resolveStatus(CertStatus currentStatus, iaik.x509.X509CRL crl, X509Certificate cert,
					Date uc_time) throws UniCRLException {

		RevokedCertificate revCert;

		revCert = crl.containsCertificate(cert);
		Date rev_time = (revCert == null) ? null : revCert.getRevocationDate();

		if ((null != revCert) && (!rev_time.after(uc_time))) {

			// Both extension reads below only feed debug logging and do not affect the result.
			if (logger.isDebugEnabled()) {
				try {
					InvalidityDate ivd = (InvalidityDate) revCert.getExtension(InvalidityDate.oid);
					if(ivd != null)
						logger.debug("Invalidity date: {}", ivd.toString());
				} catch (X509ExtensionInitException e) {
					logger.error("Błąd podczas odczytu rozszerzenia InvalidityDate", e);
				}
			}
			if (logger.isDebugEnabled()) {
				try {
					HoldInstructionCode ihic = (HoldInstructionCode) revCert.getExtension(HoldInstructionCode.oid);
					if(ihic != null)
						logger.debug("Hold instruction code: {}",
								ihic.getHoldInstructionCode().toString());

				} catch (X509ExtensionInitException e) {
					logger.error("Błąd podczas odczytu rozszerzenia HoldInstructionCode", e);
				}
			}
			// An entry dated after the list's own thisUpdate makes the list inconsistent and is
			// raised as a RuntimeException, not as an undetermined status.
			if (revCert.getRevocationDate().after(crl.getThisUpdate())) {
				throw new RuntimeException(
					"revocationDate > thisUpdate (cert: " +
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "CRL: " +
							CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
			}
			if (logger.isDebugEnabled())
				logger.debug("Certyfikat znajduje się na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl)
					+ "; revocationDate: " + revCert.getRevocationDate() + ")");
			// The status comes from the entry's ReasonCode extension through
			// CertStatus.fromReasonCode.
			try {
				CertStatus revStatus = CertStatus.fromReasonCode(
											(ReasonCode) revCert.getExtension(ReasonCode.oid));
				if (logger.isDebugEnabled())
					logger.debug("Zmieniono CertStatus: " + revStatus);
				return revStatus;
			} catch (X509ExtensionInitException e) {
				throw new UniCRLException(e, PKIErrorCode.UNI_CRL_EXTENSION_DECODE_ERROR,
						CRLInfoUtil.getIssuerAndThisUpdate(crl));
			}
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Certyfikat nie znajduje się na CRL lub revocationDate > date "
						+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
						+ ", CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
			return currentStatus;
		}
	}

	/**
	 * Applies one list to the current certificate for one distribution point. The steps run in
	 * order: date checks, issuer and scope checks, reason mask, signer lookup and path validation,
	 * signature check, entry lookup. Any failure throws UniCRLStatusUNDETERMINEDException, which
	 * callers register and move on from. crlFound is set right after the scope checks, so a list
	 * later rejected for its signer or signature still counts as found.
	 */
	private void checkCrl(iaik.x509.X509CRL crl, DistributionPoint distPt) throws UniCRLStatusUNDETERMINEDException {
		if (null == crl)
			throw new IllegalArgumentException("completeCrl is null");
		try {
			// thisUpdate must fall before the certificate expires, and after cautionDate when one
			// is set.
			if (!CRLUtil.isCrlIssuedBeforeCertExpiration(crl, certificate)) {
				UniCRLStatusUNDETERMINEDException e = new UniCRLStatusUNDETERMINEDException(
								PKIErrorCode.UNI_CRL_THIS_UPDATE_OUT_OF_CERT_VALIDITY,
								CertificateInfoUtil.getSubjectAndSerialNumberString(certificate),
								CRLInfoUtil.getIssuerAndThisUpdate(crl));
				logger.warn(e.getMessage());
				throw e;
			}
			if (null != cautionDate) {
				if (!CRLUtil.isCrlIssuedAfter(crl, cautionDate)) {
					UniCRLStatusUNDETERMINEDException e =
						new UniCRLStatusUNDETERMINEDException(
										PKIErrorCode.UNI_CRL_THIS_UPDATE_BEFORE_CAUTION_PERIOD,
										CRLInfoUtil.getIssuerAndThisUpdate(crl));
					logger.warn(e.getMessage());
					throw e;
				}
			}
			// Currency is required only when judging at the current time; an explicit
			// validationDate skips this check.
			if (null == validationDate) {
				if (!CRLUtil.isCurrentCrl(crl)) {
					UniCRLStatusUNDETERMINEDException e = new UniCRLStatusUNDETERMINEDException(
									PKIErrorCode.UNI_CRL_NOT_CURRENT,
									CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl));
					logger.warn(e.getMessage());
					throw e;
				}
			}
		} catch (CRLException e) {
			logger.warn("Błąd w używanej CRL podczas sprawdzania jej daty ważnośći", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}
		// The certificate is decoded afresh so the issuer and scope checks receive an IAIK
		// instance.
		iaik.x509.X509Certificate iaikCert = null;
		try {
			iaikCert = new iaik.x509.X509Certificate(certificate.getEncoded());
		} catch (Exception e1) {
			logger.warn("Błąd dekodowania weryfikowanego certyfikatu", e1);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.CODING_ERROR);
		}
		boolean usedAki = false;
		try {
			// A false result from matchesCrlIssuer means the signer will be looked up by authority
			// key identifier.
			usedAki = ! matchesCrlIssuer(distPt, crl, iaikCert);
			verifyIssuingDistributionPoint(distPt, crl, iaikCert);
		} catch (UniCRLException e) {
			logger.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL ("
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(e);
		} catch (CertificateException e) {
			logger.warn("Negatywna weryfikacja wystawcy lub zakresu kompletnej CRL ("
							+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}
		// tu CRL dopasowane do certyfikatu
		crlFound = true;
		if (useDeltas) {
			logger.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
			throw new UnsupportedOperationException("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
		}
		ReasonFlagsMask interim_reasons_mask = null;
		try {
			interim_reasons_mask = getInterimReasons(distPt, crl);
		} catch (UniCRLException e) {
			if (logger.isWarnEnabled())
				logger.warn("Błąd w wyznaczaniu interim_reason_mask", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}

		// reasonCoverage nie dopuszcza nowych powodów lub nie obejmuje nowych...
		if (reasonCoverage.matchesMask(interim_reasons_mask.getReasonsMask())) {
			// When reasonCoverage.matchesMask accepts the interim mask, the list is skipped before
			// any signer lookup or signature check, and its reasons are not added.
			return;
		}

		X509Certificate crlIssuerCert = null;
		try {
			crlIssuerCert = findIssuerCertificate(crl, usedAki);
		} catch (UniCRLException e) {
			if (logger.isDebugEnabled())
				logger.debug("Błąd w weryfikacji ścieżki certyfikacji wystawcy CRL", e);
			throw new UniCRLStatusUNDETERMINEDException(e);
		}
		// The list is trusted only after its signature verifies against the signer returned by
		// findIssuerCertificate.
		try {
			crl.verify(crlIssuerCert.getPublicKey());
		} catch (InvalidKeyException e) {
			logger.warn("Nieprawidłowy format klucza publicznego (certyfikat:"
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(crlIssuerCert)
							+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (SignatureException e) {
			logger.warn("Naruszona integralność podpisu CRL (certyfikat:"
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(crlIssuerCert)
							+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_SIGNATURE,
					CRLInfoUtil.getIssuerAndThisUpdate(crl));
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Nieobsługiwany algorytm podpisu (certyfikat:"
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(crlIssuerCert)
							+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (CRLException e) {
			logger.warn("Błąd kodowania CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		} catch (NoSuchProviderException e) {
			logger.error("Błąd w konfiguraracji środowiska", e);
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
		}
		if (useDeltas) {
			logger.error("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
			throw new UnsupportedOperationException("Nieprawidłowo ustawione useDeltas (Delta CRL nie są obsługiwane)");
		}

		// Only an UNREVOKED status is updated, so the first non-UNREVOKED result found stays fixed
		// for the rest of the call.
		if (status == CertStatus.UNREVOKED) {
			try {
				if (null == validationDate) {
					status = resolveStatus(status, crl, iaikCert, new Date());
				} else {
					status = resolveStatus(status, crl, iaikCert, validationDate);
				}
			} catch (UniCRLException e) {
				logger.error("Błąd w czasie określania statusu certyfikatu", e);
				throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL);
			}
		}
		// removeFromCRL is reported as UNREVOKED, which lets the search continue for the remaining
		// reasons.
		if (status == CertStatus.removeFromCRL) {
			status = CertStatus.UNREVOKED;
		}
		// Coverage grows only for lists that passed every check, and only those lists are recorded
		// in usedCrls.
		reasonCoverage.addReasons(interim_reasons_mask.getReasonsMask());
		usedCrls.add(crl);
		// Either condition stops all search loops through the finished flag.
		if (reasonCoverage.isFullMask() || (status != CertStatus.UNREVOKED)) {
			finished = true;
			return;
		}
	}

	/**
	 * Same as the five-argument overload, with a full revocation check required on both end-entity
	 * and CA certificates in the signer's path.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate toVerify
			, Date date, Date cautionPeriod)
			throws UniCRLException, CertificateException {
		return verifyCertificate(toVerify, date, cautionPeriod, EnuRevReq.clrCheck, EnuRevReq.clrCheck);
	}

	/**
	 * Tries every list key in store, not the point's URIs, with a selector that the caller has
	 * already limited to the certificate issuer. Misses and rejections are registered as errors.
	 * When store is not the primary cache, each retrieved list is copied into the primary cache,
	 * even one that checkCrl rejected.
	 */
	private void checkStore(java.security.cert.X509Certificate toVerify, CRLStore store,
			CRLSelector crlSelector, DistributionPoint dp, Date date)
			throws CertificateException, UniCRLException {
		if (null == dp)
			throw new IllegalArgumentException("dp is null");
		if (store == null)
			return;
		boolean secondStoreUsed = (cache != null) && (store != cache);

		for (final String url : store.getKeys()) {
			iaik.x509.X509CRL crl = null;
			try {
				crl = store.getLatestCRL(url, crlSelector, date);
				if (null == crl) {
					errors.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_NOT_MATCHING_CERT,
						url, toVerify.getSubjectX500Principal().toString()));
					continue;
				}
			} catch (Exception e) {
				errors.register(new UniCRLStatusUNDETERMINEDException(e));
				continue;
			}
			try {
				checkCrl(crl, dp);
			} catch (UniCRLStatusUNDETERMINEDException e) {
				errors.register(e);
			}
			if (secondStoreUsed)
				cacheCrl(url, crl);
			if (finished)
				break;
		}
	}

	/**
	 * Because an unfinished search becomes UNDETERMINED, an UNREVOKED result needs full reason
	 * coverage; partial coverage without any revocation ends in the exception below.
	 */
	private void finishValidation() throws UniCRLStatusUNDETERMINEDException {
		if (!finished)
			status = CertStatus.UNDETERMINED;
		if (!crlFound) {
			logger.warn("Nie znaleziono żadnej odpowiedniej listy CRL dla certyfikatu ("
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(certificate) + ")");
			errors.register(new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_NO_CRL_AVAILABLE,
				CertificateInfoUtil.getSubjectAndSerialNumberString(certificate)));
		}
		if (logger.isDebugEnabled())
			logger.debug("Status certyfikatu: " + status
					+ " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate)
					+ ", użyte listy CRL: " + SystemUtils.LINE_SEPARATOR + usedCrls + ")");
		if (CertStatus.UNDETERMINED.equals(status)) {
			throw new UniCRLStatusUNDETERMINEDException(PKIErrorCode.UNI_CRL_STATUS_UNDETERMINED,
					errors.getMessage());
		}
	}

	/**
	 * Tries the point's URIs in order and returns the first list found, or null. LDAP URIs are
	 * skipped when the disableLdapDistributionPoint property is true. A UniCRLException is
	 * unwrapped into MalformedURLException or IOException when that is its cause, else wrapped as
	 * CRLException, so verifyCertificate can map each to its own error code.
	 */
	private static iaik.x509.X509CRL findCrlInStore(CRLStore crlStore, DistributionPoint dp,
			CRLSelector crlSelector, Date date) throws CRLException, MalformedURLException,
			IOException {
		if (crlStore == null || dp == null || crlSelector == null) {
			throw new IllegalArgumentException("store, dp or crlSelector is null");
		}
		iaik.x509.X509CRL crl = null;
		for (final String url : dp.getDistributionPointNameURIs()) {
			final boolean ldapDisabled =
				BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
					"pl.pelritec.procertum.crl.disableLdapDistributionPoint", "false"));
			if (url.startsWith("ldap") && ldapDisabled) {
				continue;
			}
			try {
				crl = crlStore.getLatestCRL(url, crlSelector, date);
			} catch (UniCRLException e) {
				logger.error("Błąd podczas pobierania listy CRL", e);
				final Throwable cause = e.getCause();
				if (cause instanceof MalformedURLException) {
					throw (MalformedURLException) cause;
				} else if (cause instanceof IOException) {
					throw (IOException) cause;
				} else {
					throw new CRLException("Błąd podczas pobierania listy CRL", e);
				}
			}
			if (null != crl)
				break;
		}
		return crl;
	}

	/**
	 * Looks in the primary store, then the fallback store, then downloads when allowed and the
	 * point has URI names. Any list found, from whichever source, is copied into the primary store
	 * under every URI of the point.
	 */
	private iaik.x509.X509CRL findCrl(DistributionPoint dp, CRLSelector crlSelector, Date date)
			throws CRLException, MalformedURLException, IOException, UniCRLException {
		iaik.x509.X509CRL crl = null;
		if (cache != null)
			crl = findCrlInStore(cache, dp, crlSelector, date);
		if (crl == null)
			crl = findCrlInStore(fallbackCache, dp, crlSelector, date);
		if (crl == null && downloadAllowed) {
			if (dp.containsUriDpName()) {
				X509CRL downloaded = CRLUtil.download(dp.getDistributionPointNameURIs());
				// A downloaded list is kept only if it passes the selector and matches the date;
				// otherwise the result stays null and no error is raised here.
				if (crlSelector.match(downloaded)
						&& CRLUtil.matchDate(downloaded, date)) {
					for (String url: dp.getDistributionPointNameURIs()) {
						// A separate decoded copy is stored in the fallback store for each URI,
						// and another copy is returned.
						iaik.x509.X509CRL ccrl = new iaik.x509.X509CRL(downloaded.getEncoded());
						fallbackCache.addCRL(url, ccrl);
					}
					crl = new iaik.x509.X509CRL(downloaded.getEncoded());
				}
			} else if (logger.isDebugEnabled()) {
				logger.debug("DistributionPoint nie zawiera URI - nie pobrano listy CRL");
			}
		}
		if (crl != null)
			storeCrl(dp, crl);
		return crl;
	}

	/**
	 * Single-URL variant of findCrl using a default NextUpdateCRLSelector; any download failure
	 * becomes UNI_CRL_DOWNLOAD_ERROR, and a downloaded list that fails the selector or date check
	 * yields null.
	 */
	private iaik.x509.X509CRL fetchCrl(String url, Date date) throws UniCRLException {
		NextUpdateCRLSelector sel = new NextUpdateCRLSelector();
		iaik.x509.X509CRL crl = null;
		if (cache != null)
			crl = cache.getLatestCRL(url, sel, date);
		if (crl == null && fallbackCache != null)
			crl = fallbackCache.getLatestCRL(url, sel, date);
		if (crl == null) {
			try {
				X509CRL downloaded = CRLUtil.download(new String[] {url});
				if (sel.match(downloaded)
						&& CRLUtil.matchDate(downloaded, date)) {
					crl = new iaik.x509.X509CRL(downloaded.getEncoded());
					fallbackCache.addCRL(url, crl);
				}
			} catch (Exception e) {
				logger.info("Nie udało się pobrać listy CRL z " + url, e);
				throw new UniCRLException(e, PKIErrorCode.UNI_CRL_DOWNLOAD_ERROR, url);
			}
		}
		if (crl != null)
			cacheCrl(url, crl);
		return crl;
	}

	/**
	 * The same list object is stored under every URI of the point; with no primary store nothing
	 * is stored.
	 */
	private void storeCrl(DistributionPoint dp, iaik.x509.X509CRL crl) throws UniCRLException {
		if (null == dp || null == crl)
			throw new IllegalArgumentException("dp or crl is null");
		if (cache == null)
			return;
		for (final String url : dp.getDistributionPointNameURIs()) {
			cache.addCRL(url, crl);
		}
	}

	private void cacheCrl(String url, iaik.x509.X509CRL crl) throws UniCRLException {

		if (null == crl)
			throw new IllegalArgumentException("crl is null");
		if(cache == null) {
			return;
		}
		cache.addCRL(url, crl);
	}

	/**
	 * Must run before any checkCrl call of a verification, since every check reads and updates
	 * these shared fields; an unencodable certificate throws CertificateException here.
	 */
	private void resetState(java.security.cert.X509Certificate cert, Date date, Date cautionPeriod)
	throws CertificateException
	{

		if (logger.isDebugEnabled())
			logger.debug("Resetowanie zmiennych stanu weryfikacji");

		certificate = new X509Certificate(cert.getEncoded());
		validationDate = date;
		cautionDate = cautionPeriod;
		reasonCoverage.reset();
		status = CertStatus.UNREVOKED;
		crlFound = false;
		finished = false;
		usedCrls.clear();
		errors.reset();
	}

	/**
	 * Every verification entry point calls this right after resetState; store-based entries pass
	 * null data, so givenDataMode must be set separately.
	 */
	private void setVerificationData(Date verifyDate, EnuRevReq endCertRevReq, EnuRevReq caCertRevReq,
						java.util.List<java.security.cert.X509Certificate> certVals,
						java.util.List<Collection<X509CRL>> crlVals,
						java.util.List<Collection<byte[]>> ocspVals)
	{
		this.verifyDate = verifyDate;
		this.endCertRevReq = endCertRevReq;
		this.caCertRevReq = caCertRevReq;
		this.certVals = certVals;
		this.crlVals = crlVals;
		this.ocspVals = ocspVals;
	}


	/**
	 * Wraps the single list and delegates to the collection overload, which resets the state
	 * again.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert,
			Date date, Date cautionPeriod,
			iaik.x509.X509CRL crl) throws CertificateException, UniCRLException, CRLException {

		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja certyfikatu na wskazanej CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: " + date
					+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");

		if (null == cert)
			throw new IllegalArgumentException("cert is null");
		if (null == crl)
			throw new IllegalArgumentException("crl is null");

		Collection<X509CRL> crls = new ArrayList<X509CRL>();
		crls.add(crl);

		return verifyCertificate(cert, crls, date, cautionPeriod);

	}

	/**
	 * Builds a distribution point named by the certificate issuer's DN as a directoryName; it is
	 * used for the issuer-name search and added to the point set when lists are supplied directly.
	 */
	private DistributionPoint createIssuerDistributionPoint(java.security.cert.X509Certificate cert)
			throws CertificateException {

		if (logger.isDebugEnabled())
			logger.debug("Tworzenie punktu dystrybucji na podstawie wystawcy certyfikatu " +
					"(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");

		if (cert == null)
			throw new IllegalArgumentException("cert is null");
		DistributionPoint idp = new DistributionPoint();
		GeneralName name;
		try {
			// The name is rebuilt from the principal's DER encoding; any failure is reported as
			// CertificateException.
			Name nm = new Name(cert.getIssuerX500Principal().getEncoded());
			name = new GeneralName(GeneralName.directoryName, nm);
			GeneralNames gn = new GeneralNames();
			gn.addName(name);
			idp.setDistributionPointName(gn);
		} catch (Exception e) {
			throw new CertificateException("Błąd pobierania nazw wystawcy certyfikatu ("
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}
		return idp;
	}

	/**
	 * Fetches one list from crlUrl, first from the stores and otherwise by download, then applies
	 * it to cert.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert, String crlUrl, Date date) throws CertificateException,
					UniCRLException,
					MalformedURLException, CRLException {
		// Both arguments are required; the URL string is parsed with java.net.URL before use, so a
		// malformed value throws MalformedURLException.
		if (cert == null || crlUrl == null) {
			throw new IllegalArgumentException("cert or uri is null");
		}

		if (logger.isInfoEnabled())
			logger.info("Weryfikacja certyfikatu na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; uri: "
					+ crlUrl + ")");

		resetState(cert, null, date);
		setVerificationData(null, EnuRevReq.clrCheck, EnuRevReq.clrCheck,
				null, null, null);
		givenDataMode = false;

		iaik.x509.X509CRL crl =
			fetchCrl(new URL(crlUrl).toString(), (Date) null);
		// Without a list, crlFound is still false, so finishValidation registers no-CRL-available
		// and throws UNDETERMINED.
		if (null == crl) {
			finishValidation();
			return status;
		}

		// The nested call resets the state, applies the list and runs finishValidation itself; the
		// call after it only re-examines the final state.
		verifyCertificate(cert, null, date, crl);
		finishValidation();
		return status;
	}

	/**
	 * Appends the lists applied by this call to usedCrls, which may be null; an UNDETERMINED
	 * outcome throws first, so nothing is appended in that case.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert, Date date, Date cautionPeriod,
					Collection<X509CRL> usedCrls) throws UniCRLException, CertificateException {

		CertStatus st = verifyCertificate(cert, date, cautionPeriod);
		if (null != usedCrls)
			usedCrls.addAll(this.usedCrls);
		if (logger.isInfoEnabled())
			logger.info("Zweryfikowano certyfikat na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; status: "+ st +")");
		return st;
	}

	/**
	 * Main store-based path: resets state, walks configured then certificate distribution points
	 * through findCrl and checkCrl, and stops when finished. When no point has a URI, it searches
	 * both stores by issuer name. Retrieval errors are registered per point and the loop
	 * continues.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate toVerify, Date date,
					Date cautionPeriod, EnuRevReq endCertRevReq, EnuRevReq caCertRevReq)
					throws UniCRLException, CertificateException {

		if (logger.isInfoEnabled())
			logger.info("Weryfikacja certyfikatu na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(toVerify) + "; date: "
					+ date + ")");

		resetState(toVerify, date, cautionPeriod);
		setVerificationData(null, endCertRevReq, caCertRevReq, null, null, null);
		givenDataMode = false;

		Collection<DistributionPoint> distPts = getDistributionPoints(this.certificate);
		NextUpdateCRLSelector crlSelector = new NextUpdateCRLSelector();
			for (final DistributionPoint dp : distPts) {
				iaik.x509.X509CRL crl = null;
				try {
					crl = findCrl(dp, crlSelector, date);
				} catch (CRLException e) {
					logger.warn("Błąd w czasie pobierania CRL", e);
					errors.register(
							new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
					continue;
				} catch (MalformedURLException e) {
					logger.warn("Błąd w czasie pobierania CRL", e);
					errors.register(
							new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL,
							FaultUtils.getFaultString(e)));
					continue;
				} catch (IOException e) {
					logger.warn("Błąd w czasie pobierania CRL", e);
					errors.register(
							new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_COULD_NOT_GET_VALID_CRL,
							FaultUtils.getFaultString(e)));
					continue;
				}
				// A point for which no list was found registers no error; if no list is found at
				// all, finishValidation reports it through crlFound.
				if (null != crl) {
					try {
						checkCrl(crl, dp);
					} catch (UniCRLStatusUNDETERMINEDException e) {
						errors.register(e);
					}
				}
				if (finished) {
					break;
				}
			}

		// CRL indirect (CRL wystawione przez CA wystawcy certifikatu
		// wystawcy...)
		// jeśli mam ustawione URI to znaczy, że to nie o to chodzi, trzeba zrobić inaczej
		if (!finished && !containsUriDistributionPoint(distPts)) {
			// The selector is narrowed to the certificate issuer only, so checkStore's per-key
			// lookups return only lists from that issuer.
			crlSelector.setIssuers(null);
			crlSelector.addIssuer(certificate.getIssuerX500Principal());
			DistributionPoint idp = createIssuerDistributionPoint(this.certificate);

			// najpierw transient
			checkStore(toVerify, cache, crlSelector, idp, date);

			// The fallback store is searched only when the primary store did not finish the check.
			if (!finished) {
				checkStore(toVerify, fallbackCache, crlSelector, idp, date);
			}

		}
		finishValidation();
		return status;
	}

	/**
	 * Applies only the supplied lists. Each list whose date matches is tried against the
	 * certificate's own points plus an issuer-name point; configured points are not used. Lists
	 * failing the date match are only logged and register no error.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert, Collection<X509CRL> crlsToUse,
					Date date, Date cautionPeriod) throws CertificateException, UniCRLStatusUNDETERMINEDException {

		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja certyfikatu na podanej kolekcji CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; date: "
					+ date + "; crlsToUse: " + CRLInfoUtil.getIssuerAndThisUpdate(crlsToUse) + ")");

		if ((null == cert) || (null == crlsToUse))
			throw new IllegalArgumentException("cert or crlsToUse is null");

		resetState(cert, date, cautionPeriod);
		setVerificationData(null, EnuRevReq.clrCheck, EnuRevReq.clrCheck, null, null, null);
		givenDataMode = false;
		for (X509CRL crl : crlsToUse) {
			try {
				if (CRLUtil.matchDate(crl, date)) {
					Set<DistributionPoint> dps = getCertDistributionPoints(this.certificate);
					dps.add(createIssuerDistributionPoint(this.certificate));
					iaik.x509.X509CRL ccrl = new iaik.x509.X509CRL(crl.getEncoded());
					// A UniCRLStatusUNDETERMINEDException from one point leaves the inner loop, so
					// the remaining points are not tried for that list.
					for (final DistributionPoint dp : dps) {
						checkCrl(ccrl, dp);
						if (finished) {
							break;
						}
					}
				} else {
					logger.warn("Lista CRL nie jest aktualna ("
									+ CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
				}
			} catch (CRLException e) {
				logger.warn("Błąd w CRL", e);
				errors.register(new UniCRLStatusUNDETERMINEDException(
						PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
			} catch (UniCRLStatusUNDETERMINEDException e) {
				errors.register(e);
			}
			if (finished)
				break;
		}
		finishValidation();
		return status;
	}

	/**
	 * Given-data path: only lists stored in valCrls at the certificate's index in valCerts are
	 * considered. Signer lookup and path validation also use the supplied data instead of the
	 * store.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert, Date date,
			Date cautionPeriod, Date verifyDate, EnuRevReq endCertRevReq,
			EnuRevReq caCertRevReq, java.util.List<java.security.cert.X509Certificate> valCerts,
			java.util.List<Collection<X509CRL>> valCrls,
			java.util.List<Collection<byte[]>> valOcspResponses)
					throws CertificateException, UniCRLStatusUNDETERMINEDException {

		if (logger.isDebugEnabled())
			logger.debug("Weryfikacja certyfikatu na podanych danych "
					+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ "; date: " + date + ")");

		if ((null == cert) || (null == endCertRevReq))
			throw new IllegalArgumentException("cert or crlsToUse is null");
		resetState(cert, date, cautionPeriod);
		setVerificationData(verifyDate, endCertRevReq, caCertRevReq, valCerts, valCrls, valOcspResponses);
		givenDataMode = true;

		Collection<X509CRL> crls = findCrlsForCertificate(cert, valCerts, valCrls);

		// A certificate absent from valCerts gives null, so no list is checked and
		// finishValidation throws UNDETERMINED.
		if (crls != null) {
			for (X509CRL crlf : crls) {
				try {
					if (CRLUtil.matchDate(crlf, date)) {
						Set<DistributionPoint> dps = getCertDistributionPoints(this.certificate);
						dps.add(createIssuerDistributionPoint(this.certificate));
						iaik.x509.X509CRL ccrl = new iaik.x509.X509CRL(crlf.getEncoded());
						for (final DistributionPoint dp : dps) {
							checkCrl(ccrl, dp);
							if (finished) {
								break;
							}
						}
					} else {
						logger.warn("Lista CRL nie jest aktualna ("
								+ CRLInfoUtil.getIssuerAndThisUpdate(crlf) + ")");
					}
				} catch (CRLException e) {
					errors.register(new UniCRLStatusUNDETERMINEDException(
							PKIErrorCode.UNI_CRL_COULD_NOT_PROCESS_CRL));
				} catch (UniCRLStatusUNDETERMINEDException e) {
					errors.register(e);
				}
				if (finished) {
					break;
				}
			}
		}

		finishValidation();
		return status;
	}

	/**
	 * Relies on valCerts and valCrls being index-aligned; lookup uses List.contains and indexOf
	 * equality.
	 */
	private Collection<X509CRL> findCrlsForCertificate(java.security.cert.X509Certificate cert,
			java.util.List<java.security.cert.X509Certificate> valCerts,
			java.util.List<Collection<X509CRL>> valCrls){

		if(valCerts.contains(cert)){
				return valCrls.get(valCerts.indexOf(cert));
		}
		return null;
	}

	/**
	 * Runs the store-based check and then records the lists it used into the caller's validation
	 * data.
	 */
	@Override
	public CertStatus verifyCertificate(java.security.cert.X509Certificate cert, Date date,
					Date thisUpdateAfter, EnuRevReq endCertRevReq, EnuRevReq caCertRevReq,
					java.util.List<java.security.cert.X509Certificate> valCerts,
					java.util.List<Collection<X509CRL>> valCrls,
					java.util.List<Collection<byte[]>> valOcspResponses)
					throws CertificateException, UniCRLException {

		if (logger.isInfoEnabled())
			logger.info("Weryfikacja certyfikatu na CRL ze zwracaniem użytych danych "
					+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ "; date: " + date
					+ "; endCertRevReq: " + endCertRevReq
					+ "; caCertsRevReq: " + caCertRevReq
					+ "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(valCerts)
					+ "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(valCrls)
					+ "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(valOcspResponses)
					+ ")");

		// The three collections must be all null or all non-null, so the index alignment between
		// them can be kept.
		if (null == valCerts){
			if (null != valCrls || null != valOcspResponses)
				throw new IllegalArgumentException(
						"certVals, crlVals and ocspVals must all together be null or not null");
		} else {
			if (null == valCrls || null == valOcspResponses)
				throw new IllegalArgumentException(
						"certVals, crlVals and ocspVals must all together be null or not null");
		}

		CertStatus st = verifyCertificate(cert, date, thisUpdateAfter, endCertRevReq, caCertRevReq);

		// Reached only when the check did not throw; store-based mode is used here because the
		// data is being collected, not consumed.
		if (null != valCrls && null != valCerts) {
			int certIndex = valCerts.indexOf(cert);
			if (-1 == certIndex) {
				valCerts.add(cert);
				// A copy of the checker's usedCrls list is added, so clearing that list on the
				// next verification does not change the stored entry.
				valCrls.add(new ArrayList<X509CRL>(usedCrls));
				// An empty OCSP collection is added so that all three lists keep the same length
				// and index alignment.
				valOcspResponses.add(new ArrayList<byte[]>());
			} else {
				// For a certificate already recorded, the used lists are appended to its existing
				// collection, whose type decides whether duplicates are kept.
				Collection<X509CRL> existingCRLs = valCrls.get(certIndex);
				existingCRLs.addAll(usedCrls);
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("Zweryfikowano certyfikat na CRL (cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
					+ "; status: " + st
					+ "; date: " + date
					+ "; endCertRevReq: " + endCertRevReq
					+ "; caCertsRevReq: " + caCertRevReq
					+ "; certVals: " + CertificateInfoUtil.getSubjectAndSerialNumberString(valCerts)
					+ "; crlVals: " + CRLInfoUtil.getIssuerAndThisUpdate(valCrls)
					+ "; ocspVals: " + OCSPInfoUtil.getResponderNameAndProducedAt(valOcspResponses)
					+ ")");

		return st;

	}


	/**
	 * Returns the CRL signer certificate for issuers allowed a different signer, or null on any
	 * failure. The list must carry the same issuer name as the certificate. A certificate found by
	 * the list's authority key identifier is used only if it shares a root with the verified
	 * certificate; otherwise the verified certificate's own issuer is used.
	 */
	private X509Certificate findCrlIssuerCert(X509Certificate certVerified, iaik.x509.X509CRL crl) {
		if (null == certVerified)
			throw new NullPointerException("'certVerified' can't be null");
		if (null == crl)
			throw new NullPointerException("'crl' can't be null");
		final X500Principal crlIssuer = crl.getIssuerX500Principal();
		if (! certVerified.getIssuerX500Principal().equals(crlIssuer)) {
			logger.warn("Nazwa wystawcy certyfikatu weryfikowanego i wystawcy CRL są różne (cert )");
			return null;
		}
		final AuthorityKeyIdentifier aki = CRLUtil.getAki(crl);
		java.security.cert.X509Certificate akiCert = null;
		if (null != aki) {
			try {
				akiCert = certStoreManager.getCertificate(aki);
				// A store that returns no certificate for the identifier ends the search with
				// null, while a lookup exception falls through to the issuer lookup below.
				if (null == akiCert) {
					logger.debug("Nie znaleziono certyfikatu podpisującego CRL na podstawie AKI z CRL");
					return null;
				}
			} catch (UniCertificateStoreManagerException e) {
				logger.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", e);
				akiCert = null;
			} catch (PKIException e) {
				logger.warn("Błąd podczas szukania certyfikatu na podstawie AKI z CRL", e);
				akiCert = null;
			}
		} else {
			logger.debug("Nie odczytano rozszerzenia AuthorityKeyIdentifier z CRL. "
					+ "(cert weryfikowany: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)
					+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
		}
		java.security.cert.X509Certificate issuerCert = null;
		if (null != akiCert && shareRootCertificate(certVerified, akiCert)) {
			issuerCert = akiCert;
		}
		if (null == issuerCert) {
			try {
				issuerCert = certStoreManager.getIssuerCertificate(certVerified);
			} catch (UniCertificateStoreManagerException e) {
				logger.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", e);
				issuerCert = null;
			} catch (PKIException e) {
				logger.warn("Błąd podczas szukania certyfikatu do weryfikacji CRL", e);
				issuerCert = null;
			}
		}
		X509Certificate issuerCertIaik = null;
		try {
			// A conversion failure is logged and turned into null.
			issuerCertIaik = CertificateUtils.convert(issuerCert);
		} catch (CertificateException e) {
			logger.error("Błąd konwertowania obiektu X509Certificate", e);
			issuerCertIaik = null;
		}
		return issuerCertIaik;
	}

	/**
	 * True only when both certificates have complete certification paths whose root certificates
	 * are equal; a missing or incomplete path, or a lookup exception, gives false.
	 */
	private boolean shareRootCertificate(java.security.cert.X509Certificate cert1,
						java.security.cert.X509Certificate cert2) {

		if (null == cert1 || null == cert2)
			throw new NullPointerException("'cert1' nor 'cert2' can't be null");
		try {
			CertificationPath cp1 = certStoreManager.getCertificationPath(cert1);
			if (null == cp1 || !cp1.isComplete())
				return false;
			CertificationPath cp2 = certStoreManager.getCertificationPath(cert2);
			if (null == cp2 || !cp2.isComplete())
				return false;
			if (! cp1.getRootCertificate().equals(cp2.getRootCertificate()))
				return false;
			return true;
		} catch (UniCertificateStoreManagerException e) {
			if (logger.isDebugEnabled())
				logger.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
		} catch (PKIException e) {
			if (logger.isDebugEnabled())
				logger.debug("Bład podczas sprawdzania czy certyfikaty maj wspólny certyfikat root", e);
		}
		return false;
	}

	/**
	 * Reads a list of SHA-1 fingerprints from configuration and returns true when the SHA-1
	 * fingerprint of the verified certificate's issuer is one of them. A blank property, a missing
	 * issuer or any lookup, parsing or conversion error gives false.
	 */
	private boolean isDifferentSignerAllowed(X509Certificate certVerified) {
		if (null == certVerified)
			throw new NullPointerException("'certVerified' can't be null");
		try {
			boolean allowed = false;
			String issuerCertPrints = CommonProperties.getInstance().getProperty(
					"pl.pelritec.procertum.crl.differentCrlSignerCertAllowed.issuers", "");
			if (StringUtils.isBlank(issuerCertPrints))
				return false;
			List<byte[]> sha1Fingerprints = PropertiesUtil.parseSha1(issuerCertPrints);
			java.security.cert.X509Certificate issuerCert =
				certStoreManager.getIssuerCertificate(certVerified);
			if (null == issuerCert) {
				logger.warn("nie znaleziono certyfikatu wystawcy (cert: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified)
						+ ")");
				return false;
			}
			X509Certificate issuerCertIaik = CertificateUtils.convert(issuerCert);
			byte[] issuerSha1 = issuerCertIaik.getFingerprintSHA();

			for (byte[] prints : sha1Fingerprints)
				if (Arrays.equals(issuerSha1, prints)) {
					allowed = true;
					break;
				}
			return allowed;
		} catch (PropertiesUtilException e) {
			logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (UniCertificateStoreManagerException e) {
			logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (PKIException e) {
			logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		} catch (CertificateException e) {
			logger.error("Błąd podczas odczytu ustawień z konfiguracji", e);
		}
		return false;
	}

}
