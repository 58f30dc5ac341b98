/*
 * Checks that the certificate of a time-stamp token signer meets a signature policy. The check
 * method gets the certificate's certification path from the shared certificate store manager and
 * rejects unsupported critical extensions on that path. It then checks that the certificate is
 * usable by a time-stamping authority and, when a qualified TSA is required, that the path is
 * qualified. Last, the path's root must match one of the policy's accepted time-stamp trust points
 * byte for byte, unless the policy lists none. The policy and the qualified flag both come from
 * the constructor.
 */
package pl.pelritec.procertum.util.policy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

public class AbstractPolicyConditionsChecker {
	private static final Logger logger = LoggerFactory.getLogger(AbstractPolicyConditionsChecker.class);

	/**
	 * When true, the usage check runs in its qualified form, a failure reports the qualified error
	 * code, and the path must also be qualified.
	 */
	protected boolean requireQualifiedTsa;
	
	protected PolicyInfo policyInfo;

	public AbstractPolicyConditionsChecker(PolicyInfo policyInfo, boolean requireQualifiedTsa) {
		// Rejecting null here means the checker never holds a null policy when it later asks for
		// the policy's trust points.
		if (policyInfo == null) {
			throw new IllegalArgumentException("'policyInfo' mustn't be null");
		}
		this.policyInfo = policyInfo;
		this.requireQualifiedTsa = requireQualifiedTsa;
	}

	/**
	 * Returns normally only if every check passes. Each failed condition throws
	 * SignaturePolicyConditionsException with an error code and the certificate's subject and
	 * serial number. A CertificateException from any step becomes PKIException with
	 * EXTERNAL_EXCEPTION and the exception class name.
	 */
	public void checkTtsCertificateTrustTrees(X509Certificate tstCertificate)
			throws UniCertificateStoreManagerException, SignaturePolicyConditionsException, PKIException {

		try {

			logger.debug("Budowanie ścieżki certyfikacji certyfikatu znacznika czasu");
			CertificationPath certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(
					tstCertificate);

			// Runs before the usage checks, so a path with an unsupported critical extension fails
			// first, whatever the TSA setting.
			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificationPath.getPath());

			try {
				if (false == CertificateUsage.isTsa(tstCertificate, requireQualifiedTsa)) {
					logger.error("Certyfikat TSA ma nieprawidłowe użycie klucza (cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(tstCertificate) + ")");
					PKIErrorCode code;
					// The error code tells the caller which kind of TSA usage was expected,
					// qualified or plain.
					if (requireQualifiedTsa) {
						code = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA_QUALIFIED;
					} else {
						code = PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA;
					}
					throw new SignaturePolicyConditionsException(code,
							CertificateInfoUtil.getSubjectAndSerialNumberString(tstCertificate));
				}
			} catch (CertificateException e1) {
				throw new PKIException(e1, PKIErrorCode.EXTERNAL_EXCEPTION, e1.getClass().getName());
			}

			// Qualified status is taken from the whole path rather than from the certificate
			// alone, and only after the usage check has passed.
			if (requireQualifiedTsa) {
				logger.debug("Certyfikat TST ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");
				if (false == certificationPath.isQualified()) {
					logger.debug("Wystawca końcowy certyfikatu TSA nie jest wystawcą kwalifikowanym");
					throw new SignaturePolicyConditionsException(
							PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
							CertificateInfoUtil.getSubjectAndSerialNumberString(tstCertificate));
				}
			}

			logger.debug("Sprawdzenie obecności certyfikatu znacznika czasu w CertificateTrustTrees polityki podpisu");

			logger.debug("Pobieranie z polityki listy akceptowanych certyfikatów znacznika czasu");
			Collection<X509Certificate> trustPointsTtsList = PolicyInfoUtil.getApplicableTrustPointsTts(policyInfo);
			// An empty list means the policy places no limit on the TSA root, so the root
			// comparison is skipped.
			if (trustPointsTtsList.size() > 0) {
				logger.debug("Pobrano listę akceptowanych certyfikatów znacznika czasu");

				Iterator<X509Certificate> iterator = trustPointsTtsList.iterator();
				boolean equal = false;
				// Stops at the first trust point whose encoding equals the root's; with three
				// trust points and a match on the second, the third is never compared.
				while (iterator.hasNext() && false == equal) {
					X509Certificate trustPoint = (X509Certificate) iterator.next();

					logger.debug("Porównywanie certyfikatów: [" + trustPoint.getSubjectDN().getName() + "] i ["
							+ certificationPath.getRootCertificate().getSubjectDN().getName() + "]");
					// Compares full DER encodings rather than names, so a different certificate
					// with the same subject does not match.
					equal = Arrays.equals(certificationPath.getRootCertificate().getEncoded(), trustPoint.getEncoded());
				}

				if (false == equal) {
					logger.debug(
							"Końcowy wystawca certyfikatu znacznika czasu ({}) nie występuje w liście akceptowanych certyfikatów znacznika czasu polityki",
							certificationPath.getRootCertificate().getSubjectX500Principal().toString());
					throw new SignaturePolicyConditionsException(
							PKIErrorCode.TST_RESPONSE_SIGNER_NOT_FROM_TRUST_ANCHOR,
							CertificateInfoUtil.getSubjectAndSerialNumberString(tstCertificate));
				}
			} else {
				logger.debug(
						"Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów znacznika czasu");
			}

		} catch (CertificateException e1) {
			throw new PKIException(e1, PKIErrorCode.EXTERNAL_EXCEPTION, e1.getClass().getName());
		}
	}

}
