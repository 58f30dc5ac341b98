/*
 * Static checks of an XAdES signature and its certificates against an XML signature policy. Each
 * method builds a new XAdESPolicyInfo from the policy and reads from it the revocation
 * requirements, trust points, caution period or mandated properties it needs. Path verification is
 * delegated to the UniX509Factory singleton. Library exceptions are rewrapped as PKIException with
 * EXTERNAL_EXCEPTION and the exception class name, while status failures keep their error code in
 * a UniXAdESVerifyException. The timestamp processor also calls checkTrustTrees for a TSA
 * certificate. The only state is the static logger, so the methods do not depend on call order.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa pomocnicza, ułatwiająca sprawdzenie zgodności sygnatury XAdES ze wskazaną
 * polityką podpisu
 * 
 */

class XAdESPolicyChecker {

	private static final Logger log = LoggerFactory.getLogger(XAdESPolicyChecker.class);

	/**
	 * Copies revocation data gathered per certificate into the caller's flat lists. CRLs are
	 * compared by their encodings, and crls grows as they are added, so repeats are dropped. For
	 * example, with crls holding A and crlsCol holding [A, B] and [B], only one B is added. OCSP
	 * responses are appended without any duplicate check.
	 */
	private static void mergeRevocationData(List<Collection<X509CRL>> crlsCol, List<Collection<byte[]>> ocspsCol,
			List<X509CRL> crls, List<byte[]> ocsps) throws PKIException {
		try {
			for (Collection<X509CRL> xcrls : crlsCol) {
				for (X509CRL xcrl : xcrls) {
					X509CRL existX509CRL = null;
					// Each incoming CRL is checked by a linear scan of crls, so the cost grows
					// with the product of the two list sizes.
					for (X509CRL storeCRL : crls) {
						if (Arrays.equals(xcrl.getEncoded(), storeCRL.getEncoded())) {
							existX509CRL = storeCRL;
							break;
						}
					}
					if (existX509CRL == null) {
						crls.add(xcrl);
					}
				}
			}

			for (Collection<byte[]> socspEnc : ocspsCol) {
				for (byte[] ocspByteArr : socspEnc) {
					ocsps.add(ocspByteArr);
				}
			}
		} catch (CRLException e) {
			// getEncoded may throw CRLException. Any CRLs already added stay in crls when the
			// exception is rethrown.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

	}

	/**
	 * Umożliwia zweryfikowanie ścieżki certyfikacji na podstawie przekazanych danych.
	 * Zebrane podczas weryfikacji CRL i OCSP są dopisywane do list signerCRL i signerOCSP.
	 * 
	 * @param policy
	 * @param path
	 * @param validationDate
	 * @param certs 
	 * @param signerCRL
	 * @param signerOCSP
	 * @param qualified
	 * @throws IOException
	 * @throws UniX509Exception
	 * @throws UniXAdESVerifyException
	 * @throws PKIException
	 */

	static void verifyCertificationPath2(XMLSignaturePolicy policy, CertificationPath path, Date validationDate,
			List<X509Certificate> certs, List<X509CRL> signerCRL, List<byte[]> signerOCSP, boolean qualified)
			throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		// The revocation requirements for the end certificate and for the CA certificates both
		// depend on the qualified flag.
		EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, qualified);
		EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, qualified);

		try {
			// These new collections receive the CRLs and OCSP responses gathered during
			// verification. They are merged into signerCRL and signerOCSP only after verification
			// returns normally, so a failed path leaves the caller's lists unchanged.
			List<Collection<X509CRL>> crlsCol = new ArrayList<Collection<X509CRL>>();
			List<Collection<byte[]>> ocspsCol = new ArrayList<Collection<byte[]>>();

			UniX509Factory.getInstance().verifyCertificationPath(path, endCertRevReq, caCertRevReq, validationDate,
					null, certs, crlsCol, ocspsCol);

			mergeRevocationData(crlsCol, ocspsCol, signerCRL, signerOCSP);
		} catch (NoSuchProviderException e) {
			// Provider, algorithm, key and certificate errors all map to the same
			// EXTERNAL_EXCEPTION code, which carries the original exception and its class name.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			//wyjatek specyficzny
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}

	}

	/**
	 * Umożliwia zweryfikowanie ścieżki certyfikacji na podstawie przekazanych danych, z uwzględnieniem
	 * okresu karencji (CautionPeriod) z polityki.
	 * 
	 * @param policy
	 * @param path
	 * @param validationDate
	 * @param archiveVerificationDate
	 * @param certs
	 * @param signerCRL
	 * @param signerOCSP
	 * @param qualified
	 * @throws IOException
	 * @throws UniX509Exception
	 * @throws UniXAdESVerifyException
	 * @throws PKIException 
	 */
	static void verifyCertificationPathWithCaution(XMLSignaturePolicy policy, CertificationPath path,
			Date validationDate, Date archiveVerificationDate, List<X509Certificate> certs, List<X509CRL> signerCRL,
			List<byte[]> signerOCSP, boolean qualified) throws IOException, UniX509Exception, UniXAdESVerifyException,
			PKIException {
		PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		EnuRevReq endCertRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(policyInfo, qualified);
		EnuRevReq caCertRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(policyInfo, qualified);

		try {

			// siggenTime stays null when getCautionPeriodTTS returns null. Otherwise DateTimeUtil
			// derives it from validationDate and that interval.
			Date siggenTime = null;

			DeltaTime interval = policyInfo.getCautionPeriodTTS();
			if (interval != null) {
				siggenTime = DateTimeUtil.calculateCautionDate(validationDate, interval);
			}

			// Unlike verifyCertificationPath2, this call passes signerCRL and signerOCSP straight
			// to the factory instead of new collections. It also passes archiveVerificationDate
			// and the caution date.
			UniX509Factory.getInstance().verifyCertificationPathOnGivenData(path, endCertRevReq, caCertRevReq,
					validationDate, archiveVerificationDate, siggenTime, certs, signerCRL, signerOCSP);
		} catch (NoSuchProviderException e) {
			// Besides the exceptions handled in verifyCertificationPath2, SignatureException and
			// KeyStoreException are also wrapped as EXTERNAL_EXCEPTION here.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			//wyjatek specyficzny
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}

	/**
	 * Sprawdza zgodność certyfikatu podpisującego z polityką podpisu.
	 * 
	 * @param policy polityka sygnatury
	 * @param path sciezka certyfikacji sprawdzana
	 * @param qualified kwalifikowana lub nie
	 * @throws PKIException
	 * @throws UniXAdESVerifyException 
	 * @throws UniX509Exception 
	 * @throws IOException 
	 */
	static void checkSignerCertificate(XMLSignaturePolicy policy, X509Certificate certificate, boolean qualified)
			throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
		// Builds the certification path for the certificate through the certificate store manager
		// singleton, then runs the path-based overload.
		checkSignerCertificate(policy, UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate), qualified);
	}

	static void checkSignerCertificate(XMLSignaturePolicy policy, CertificationPath path, boolean qualified)
			throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
		// This overload only logs and delegates, so it applies all the rules of
		// checkSigningCertificate.
		log.debug("Sprawdzanie zgodności certyfikatu podpisującego z polityką podpisu");

		//Sprawdzenie obecności certyfikatu wystawcy certyfikatu podpisującego
		checkSigningCertificate(policy, path, qualified);
	}

	/**
	 * Sprawdzenie certyfikatu podpisującego oraz obecności jego końcowego wystawcy wśród akceptowanych
	 * wystawców polityki.
	 * 
	 * @param policy
	 * 			polityka podpisu
	 * @param path
	 * 			ścieżka certyfikacji certyfikatu podpisującego
	 * @param qualified
	 * 			czy podpis kwalifikowany
	 * @throws UniXAdESVerifyException
	 * @throws PKIException
	 * 
	 * @see pl.pelritec.procertum.unixades.policy
	 */
	private static void checkSigningCertificate(XMLSignaturePolicy policy, CertificationPath path, boolean qualified)
			throws UniXAdESVerifyException, PKIException {
		log.debug("Sprawdzenie obecności certyfikatu wystawcy końcowego certyfikatu podpisującego w CertificateTrustTrees polityki podpisu");

		//Sprawdzenie czy wszystkie rozszerzenia krytyczne sa wspierane
		try {
			// The critical-extension check on the whole path runs first. A CertificateException
			// from it ends the method before key usage, path qualification or trust points are
			// checked.
			CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
		} catch (CertificateException e1) {
			throw new PKIException(e1, PKIErrorCode.EXTERNAL_EXCEPTION, e1.getClass().getName());
		}

		//Sprawdzenie czy certyfikat może być użyty do podpisu w zależności od rodzaju podpisu - sprawdza keyUsage
		try {
			// A qualified signature requires CertificateUsage.isQualified on the end certificate,
			// and any other signature requires isForDigitalSignature. Each failure code carries
			// the subject and serial number of that certificate.
			if (qualified) {
				log.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy ma ustawiony tylko bit NonRepudiation w keyUsage");

				if (!CertificateUsage.isQualified(path.getTargetCertificate())) {
					log.error("Certyfikat ma nieprawidłowe wartości bitów w keyUsage");
					throw new UniXAdESVerifyException(
							PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
							CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));
				} else {
					log.debug("Certyfikat ma prawidłowe wartości flag w keyUsage");
				}

			} else {
				//sprawdzenie czy certyfikat może być użyty do podpisu
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat ma byc użyty do podpisu zwykłego. Sprawdzanie czy może być użyty.");
				}
				if (!CertificateUsage.isForDigitalSignature(path.getTargetCertificate())) {
					throw new UniXAdESVerifyException(
							PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
							CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));
				}
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat może być użyty do podpisu zwykłego.");
				}
			}
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}

		//	Dla podpisu kwalifikowanego ścieżka certyfikacji musi pochodzić od wystawcy kwalifikowanego

		if (qualified) {
			log.debug("Certyfikat ma być użyty do podpisu kwalifikowanego. Sprawdzenie czy wystawca koncowy certyfikatu jest kwalifikowany");
			if (!path.isQualified()) {
				log.debug("Wystawca końcowy certyfikatu nie jest wystawcą kwalifikowanym");
				throw new UniXAdESVerifyException(
						PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
						CertificateInfoUtil.getSubjectAndSerialNumberString(path.getTargetCertificate()));

			}
		}

		try {
			log.debug("Pobieranie z polityki listy akceptowanych certyfikatów wystawców końcowych");
			// The accepted issuers are the policy's signer trust points. They are compared with
			// the root of the path, not with its end certificate.
			Collection<X509Certificate> trustedCerts = new XAdESPolicyInfo(policy).getSignerTrustPoints();

			// An empty list places no restriction, and the method returns normally. With a
			// non-empty list, the first match returns and no match throws
			// UNI_XADES_VERIFY_CERTIFICATE_ISSUER_IS_NOT_SIGNER_TRUST_POINT.
			if (trustedCerts.size() > 0) {
				log.debug("Pobrano listę akceptowanych certyfikatów wystawców końcowych");

				for (X509Certificate trustedCert : trustedCerts) {
					log.debug("Porównywanie certyfikatu zaufanego: [" + trustedCert.getSubjectDN().getName()
							+ "] z certyfikatem [" + path.getRootCertificate().getSubjectDN().getName() + "]");

					// Whole encodings are compared, so a root with the same subject but different
					// encoded content does not match.
					if (Arrays.equals(path.getRootCertificate().getEncoded(), trustedCert.getEncoded())) {
						log.debug("Odnaleziono w liście certyfikatów akceptowanych wystawców końcowych, certyfikat wystawcy certyfikatu podpisującego");
						return;
					} else {
						log.debug("Certyfikat zaufany nie jest zgodny z certyfikatem wystawcy");
					}
				}

				log.debug("Końcowy wystawca certyfikatu podpisującego nie występuje w liście akceptowanych certyfikatów podpisujących polityki");
				// This point is reached only when no trust point matched.
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_CERTIFICATE_ISSUER_IS_NOT_SIGNER_TRUST_POINT);
			} else {
				log.debug("Lista pobranych certyfikatów jest pusta. Nie ma ograniczeń co do użycia certyfikatów podpisujących");
			}

		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Sprawdzenie wlasciwosci podpisanych sygnatury
	 * 
	 * @param signature
	 * 			sygnatura XMLowa
	 * @param policy
	 * 			polityka podpisu
	 * 
	 * @see pl.pelritec.procertum.unixades.policy
	 */
	private static void checkMandatedSignedProperties(XAdESSignature signature, XMLSignaturePolicy policy)
			throws UniXAdESVerifyException, PKIException {
		log.debug("Testowanie zgodności zestawu właściwości podpisanych  sygnatury z polityką podpisu");

		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		// Every property OID the policy mandates must be among the signed properties. The first
		// missing one throws with its ID, and later ones are not checked. Any PKIException from
		// getMandatedSignedAttr propagates, because there is no exemption like the one in the
		// unsigned variant.
		for (ObjectID mandatedPropertyId : policyInfo.getMandatedSignedAttr()) {
			log.debug("Sprawdzenie obecności właściwości id: " + mandatedPropertyId.getID() + " w atrybutach podpisanych");

			if (!SignatureUtil.hasSignedProperty(signature, mandatedPropertyId)) {
				log.debug("Właściwość id: " + mandatedPropertyId.getID() + " nie została znaleziona wśród atrybutów "
						+ "podpisanych");
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY,
						mandatedPropertyId.getID());
			}

			log.debug("Właściwość id: " + mandatedPropertyId.getID() + "została znaleziona wśród atrybutów podpisanych");

		}
	}

	/**
	 * Sprawdzenie wlasciwosci nie podpisanych sygnatury
	 * 
	 * @param signature
	 * 			sygnatura XMLowa
	 * @param policy
	 * 			polityka podpisu
	 * 
	 * @see pl.pelritec.procertum.unixades.policy
	 */
	private static void checkMandatedUnsignedProperties(XAdESSignature signature, XMLSignaturePolicy policy)
			throws UniXAdESVerifyException, PKIException {
		log.debug("Testowanie zestawu właściwości nie podpisanych.");

		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		Collection<ObjectID> mandatedPropertyIDs = null;
		// A policy without the mandated unsigned attributes field, reported as
		// SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD, makes this check pass without looking at
		// the signature. Any other PKIException is rethrown.
		try {
			mandatedPropertyIDs = policyInfo.getMandatedUnsignedAttr();
		} catch (PKIException ex) {
			if (PKIErrorCode.SIGNATURE_POLICY_DOES_NOT_HAVE_REQUIRED_FIELD.equals(ex.getErrorCode())) {
				return;
			} else {
				throw ex;
			}
		}

		// The loop follows the same rule as the signed properties, where the first missing OID
		// throws, but it checks against the unsigned properties.
		for (ObjectID mandatedPropertyId : mandatedPropertyIDs) {
			log.debug("Sprawdzenie obecności właściwości id: " + mandatedPropertyId.getID() + "w atrybutach nie podpisanych.");

			if (!SignatureUtil.hasUnsignedProperty(signature, mandatedPropertyId)) {
				log.debug("Właściwość id: " + mandatedPropertyId.getID()
						+ " nie została znaleziona wśród atrybutów nie podpisanych.");
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_UNSIGNED_PROPERTY,
						mandatedPropertyId.getID());
			}

			log.debug("Właściwość id: " + mandatedPropertyId.getID() + " została znaleziona wśród atrybutów nie podpisanych.");

		}
	}

	/**
	 * Sprawdzanie kontroli drzew zaufania CertificateTrustTrees polityki
	 * @param policy 
	 *            polityka podpisu
	 * @param signerCert
	 *            certyfikat podpisujacego
	 * @param qualified
	 *            czy kwalifikowana (true, false)
	 * @throws PKIException
	 * @throws UniCertificateStoreManagerException 
	 */
	static void checkTrustTrees(XMLSignaturePolicy policy, X509Certificate signerCert, boolean qualified)
			throws UniCertificateStoreManagerException, PKIException {

		// The checker is built from the policy info and the qualified flag.
		// checkTtsCertificateTrustTrees tests the given certificate, for example a TSA
		// certificate, against the policy's certificate trust trees.
		AbstractPolicyConditionsChecker checker = new AbstractPolicyConditionsChecker(new XAdESPolicyInfo(policy),
				qualified);
		try {
			checker.checkTtsCertificateTrustTrees(signerCert);
		} catch (SignaturePolicyConditionsException ex) {
			// Condition failures are rethrown as UniXAdESVerifyException.
			throw new UniXAdESVerifyException(ex);
		}
	}

	/**
	 * Sprawdzenie obecności wymaganych przez politykę właściwości podpisanych i nie podpisanych sygnatury
	 * 
	 * @param signature
	 * 			sygnatura XMLowa
	 * @param policy
	 * 			polityka podpisu
	 * @param qualified
	 * 			czy kwalifikowana (nieużywane)
	 */
	static void checkSignatureProperties(XAdESSignature signature, XMLSignaturePolicy policy, boolean qualified)
			throws IOException, UniX509StatusException, UniX509Exception, PKIException {
		// Signed properties are checked first, so a signature missing both kinds reports the
		// signed property. The qualified argument is not passed to either check.
		checkMandatedSignedProperties(signature, policy);
		checkMandatedUnsignedProperties(signature, policy);
	}
}
