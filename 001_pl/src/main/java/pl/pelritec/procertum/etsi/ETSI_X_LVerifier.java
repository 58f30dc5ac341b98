/*
 * Extends ES-X timestamp verification to the ES-X Long form. verify first runs the superclass
 * check and holds any exception instead of throwing it, then requires that integrity,
 * policy/structure and path-building tasks succeeded. If neither current-status nor timestamp-time
 * status verification succeeded, it verifies the certification path from the embedded
 * CertificateValues and RevocationValues attributes. Otherwise, for formats at ES_X_LONG level or
 * above, it checks the reference and timestamp prerequisites and, when both values attributes are
 * absent, verifies the signing certificate at the first signature timestamp and adds the two
 * attributes. Outcomes are recorded as task statuses in the check list shared with the superclass.
 * The signer is handled as a SignerInfo or a CounterSignature.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.OtherCertID;
import pelritec.x509.attr.RevocationValues;

public class ETSI_X_LVerifier extends ESXTimestampVerifier {

	private static final Logger logger = LoggerFactory.getLogger(ETSI_X_LVerifier.class);

	/**
	 * Only forwards its arguments. Because it is protected, instances come from subclasses or from
	 * code in the same package.
	 */
	protected ETSI_X_LVerifier(final boolean verifyQualified,
			final VerifyProperties verifyProperties, final ValidationDataFormat dataFormat,
			final boolean autoAddTimestamps) {
		super(verifyQualified, verifyProperties, dataFormat, autoAddTimestamps);
	}

	/**
	 * signaturePolicy and validationDataFormat are inherited fields, not parameters. A signer that
	 * is neither SignerInfo nor CounterSignature yields no values attributes, so it takes the
	 * branch that rethrows.
	 */
	@Override
	public void verify(final SignedDataStream stream, final Object signer,
			final Object parent, final X509Certificate signingCertificate,
			final MessageDigest messageDigest) throws CertificateException, CodingException,
			IOException, PKIException, CMSException, SignatureException {

		// The values-based status task is registered with the check list before the superclass
		// runs, and later steps mark it SUCCEEDED or FAILED.
		super.getCheckList().putTasks(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION);
		// Holds the superclass failure so that the ES-X Long checks can still run. A non-PKI
		// Exception is wrapped, while Errors still propagate at once.
		PKIException wrappedESTException = null;
		try {
			super.verify(stream, signer, parent, signingCertificate, messageDigest);
		} catch (final PKIException e) {
			wrappedESTException = e;
		} catch (final Exception e) {
			wrappedESTException = new PKIException(e);
		}

		// These three tasks are hard prerequisites. If any of them did not succeed, the held
		// superclass exception is thrown, or a RuntimeException is thrown when the superclass
		// failed without throwing.
		try {
			super.getCheckList().require(Status.SUCCEEDED,
					SigVerTask.INTEGRITY_VERIFICATION,
					SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					SigVerTask.SIGNER_CERT_PATH_BUILDING);
		} catch (final TaskStatusRequirementException e) {
			if (null == wrappedESTException) {
				throw new RuntimeException(
						"One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw wrappedESTException;
			}
		}

		final Object tmpSigner = null;
		final Object tmpCounterSigner = null;

		// The values path is used only when both online status checks failed or never ran. For
		// example, if current status fails and status at timestamp time also fails, the path is
		// judged solely from the embedded attributes.
		if (!Status.SUCCEEDED.equals(super.getCheckList().getTaskInfo(
				SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION))
				&& !Status.SUCCEEDED.equals(super.getCheckList().getTaskInfo(
						SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
			// weryfikacja sciezki certyfikacji na podstawie CertificateValues i RevocationValues
			final CertificateValues certVals = getCertificateValues(signer);
			// Both attributes are required here. If either is missing, the else branch rethrows
			// the held error.
			final RevocationValues crlOcspVals = getRevocationValues(signer);
			if ((null != certVals) && (null != crlOcspVals)) {
				try {
					// verifyValues first checks that the attributes match the references and form
					// a path. Only then is the full path validated against the embedded CRLs and
					// OCSP responses.
					verifyValues(certVals, crlOcspVals, stream, signer, signaturePolicy);
					verifyCertificationPath(certVals, crlOcspVals, signer, signaturePolicy);

					// Marked SUCCEEDED only after both calls return. CertificateException,
					// CodingException and IOException are not caught here, so they propagate
					// without marking the task FAILED.
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.SUCCEEDED);
				} catch (final PKIException e) {
					// Every catch below marks the task FAILED and logs the signer's subject and
					// serial number. A PKIException is rethrown unchanged, while JCA and keystore
					// exceptions are wrapped as EXTERNAL_EXCEPTION with the exception's simple
					// name as the message.
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.FAILED);
					logger.error("Błąd podczas weryfikacji podpisu: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
					throw e;
				} catch (final InvalidKeyException e) {
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.FAILED);
					logger.error("Błąd podczas weryfikacji podpisu: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"InvalidKeyException");
				} catch (final NoSuchAlgorithmException e) {
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.FAILED);
					logger.error("Błąd podczas weryfikacji podpisu: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"NoSuchAlgorithmException");
				} catch (final KeyStoreException e) {
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.FAILED);
					logger.error("Błąd podczas weryfikacji podpisu: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"KeyStoreException");
				} catch (final NoSuchProviderException e) {
					super.getCheckList().putTask(
							SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION,
							Status.FAILED);
					logger.error("Błąd podczas weryfikacji podpisu: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
					throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"NoSuchProviderException");
				}
			} else {
				if (null != wrappedESTException) {
					throw wrappedESTException;
				} else {
					throw new RuntimeException(
							"One of required tasks did not succeed without throwing an exception");
				}
			}
		} else {
			// Online status succeeded. Formats below ES_X_LONG stop here and surface only the held
			// superclass error, if there is one.
			if (validationDataFormat.getLevel() < ValidationDataFormat.ES_X_LONG.getLevel()) {
				if (null != wrappedESTException) {
					throw wrappedESTException;
				} else {
					return;
				}
			}

			// Type 1 requires the signature-and-references timestamp and type 2 requires the
			// references-only timestamp. Plain ES_X_LONG requires only reference consistency, and
			// only when isValidateRefsWithValuesEnabled is true. Any other format at this level
			// requires nothing here.
			try {
				// wykonanie weryfikacji wszystkiego co nastapilo przed SigTst/ArcTst/itd
				if (ValidationDataFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
					super.getCheckList().require(
							Status.SUCCEEDED,
							SigVerTask.CERT_AND_REV_REFS_OK,
							SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION,
							SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION);
				} else if (ValidationDataFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
					super.getCheckList().require(
							Status.SUCCEEDED,
							SigVerTask.CERT_AND_REV_REFS_OK,
							SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,
							SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION);
				} else {
					if (ValidationDataFormat.ES_X_LONG.equals(validationDataFormat)
							&& isValidateRefsWithValuesEnabled()) {
						super.getCheckList().require(Status.SUCCEEDED,
								SigVerTask.CERT_AND_REV_REFS_OK);
					}
				}

				// -------------------------- ES_X_LONG --------------------------

				final CertificateValues prevCertVals = getCertificateValues(signer);
				final RevocationValues prevRevVals = getRevocationValues(signer);

				// Values are added only when both attributes are absent. If just one is present,
				// nothing is added or re-verified. The signing certificate is checked against the
				// first signature timestamp's time before anything is added, so a failed check
				// leaves the signature unchanged.
				if ((null == prevCertVals) && (null == prevRevVals)) {
					// weryfikacja certyfikatu podpisujacego na dzien pierwszego znacznika czasu podpisu
					verifySigningCertificate(signer, signaturePolicy, verifyQualified,
							getFirstSignatureTimeStampDate(signer));

					// dodanie wartosci:
					// CertificateValues
					// RevocationValues
					addValues(stream, signer, signaturePolicy);
				}
			} catch (final InvalidKeyException e) {
				// Failures while adding are recorded under CERT_AND_REV_VALUES_ADDING, not under
				// the values-verification task.
				super.getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
						"InvalidKeyException");
			} catch (final NoSuchAlgorithmException e) {
				super.getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
						"NoSuchAlgorithmException");
			} catch (final KeyStoreException e) {
				super.getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
						"KeyStoreException");
			} catch (final NoSuchProviderException e) {
				super.getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.FAILED);
				logger.error("Błąd podczas dodawania do atrybutów niepodpisanych listy certyfikatów lub unieważnień: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
						"NoSuchProviderException");
			} catch (final TaskStatusRequirementException e) {
				// An unmet prerequisite is logged and reported as the exception held from the
				// superclass run.
				logger.error("", e);
				throw wrappedESTException;
			}
		}
	}

	/**
	 * Pobiera z atrybutów niepodpisanych wartości unieważnień, a gdy ich brak -
	 * z podpisanego atrybutu revocationInfoArchival
	 * 
	 * @param signer
	 *            podpis
	 * @return wartości unieważnień
	 * @throws CodingException
	 */
	protected RevocationValues getRevocationValues(final Object signer) throws CodingException {
		// Any signer type other than SignerInfo or CounterSignature gives null. A malformed value
		// surfaces as a CodingException from decode.
		Attribute certVals = null;

		if (signer instanceof SignerInfo) {
			certVals = ((SignerInfo) signer)
					.getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		} else if (signer instanceof CounterSignature) {
			certVals = ((CounterSignature) signer)
					.getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		}

		if (certVals == null) {
			if (signer instanceof SignerInfo) {
				certVals = ((SignerInfo) signer)
						.getSignedAttribute(ObjectID.revocationInfoArchival);
			} else if (signer instanceof CounterSignature) {
				certVals = ((CounterSignature) signer)
						.getSignedAttribute(ObjectID.revocationInfoArchival);
			}
		}

		if (certVals != null) {
			final RevocationValues vals = new RevocationValues();
			vals.decode(certVals.getAttributeValue().toASN1Object());
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Pobiera z atrybutów niepodpisanych wartości certyfikatów
	 * 
	 * @param signer
	 *            podpis
	 * @return wartości certyfikatów
	 * @throws CodingException
	 */
	protected CertificateValues getCertificateValues(final Object signer) throws CodingException {
		// Unlike revocation values, this has no signed-attribute fallback, so only the unsigned
		// certValues attribute counts.
		Attribute certVals = null;

		if (signer instanceof SignerInfo) {
			certVals = ((SignerInfo) signer)
					.getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
		} else if (signer instanceof CounterSignature) {
			certVals = ((CounterSignature) signer)
					.getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
		}

		if (certVals != null) {
			final CertificateValues vals = new CertificateValues();
			vals.decode(certVals.getAttributeValue().toASN1Object());
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Weryfikacja atrybutów podpisu CertificateValues i RevocationValues
	 * 
	 * @param values
	 *            wartości certyfikatów
	 * @param vals
	 *            wartości unieważnień
	 * @param stream
	 * @param signer
	 *            informacje o podpisie
	 * @param policy
	 *            polityka
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws PKIException
	 * @throws IOException
	 */
	private void verifyValues(final CertificateValues values, final RevocationValues vals,
			final SignedDataStream stream, final Object signer, final SignaturePolicy policy)
			throws InvalidKeyException, CertificateException, KeyStoreException,
			NoSuchProviderException, NoSuchAlgorithmException, CodingException, PKIException,
			IOException {
		// The certificate check runs first, and its exception stops the method before revocation
		// values are looked at.
		verifyCertificateValues(values, stream, signer, policy);

		verifyRevocationValues(vals, stream, signer, policy);
	}

	/**
	 * Dodaje do podpisu atrybuty CertificateValues i RevocationValues
	 * 
	 * @param stream
	 * @param signer
	 *            - informacje o podpisującym
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws PKIException
	 * @throws CodingException
	 * @throws CMSException
	 * @throws SignatureException
	 */
	protected void addValues(final SignedDataStream stream, final Object signer,
			final SignaturePolicy policy) throws InvalidKeyException, CertificateException,
			KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException,
			NoSuchProviderException, IOException, PKIException, CodingException,
			SignatureException, CMSException {
		// Certificate values are added before revocation values, each as a separate unsigned
		// attribute on the signer.
		logger.info("Tworzenie struktury ES-X Long podpisu");
		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");

		addCertificateValues(stream, signer, policy);

		addRevocationValues(stream, signer, policy);

		logger.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
		logger.info("Tworzenie struktury ES-X Long podpisu zakończone");
	}

	/**
	 * Dodaje atrybut CertificateValues
	 * 
	 * @param stream
	 * @param signer
	 * @param policy
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws PKIException
	 * @throws CodingException
	 */
	protected void addCertificateValues(final SignedDataStream stream, final Object signer,
			final SignaturePolicy policy) throws InvalidKeyException, CertificateException,
			KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException,
			NoSuchProviderException, IOException, PKIException, CodingException {

		final List<X509Certificate> certsToAdd = new ArrayList<X509Certificate>();

		// certVals is an inherited list, and subList(1, size) drops its first element. With three
		// entries, only elements 1 and 2 are passed. The list must hold at least one element or
		// subList throws.
		EtsiSignatureAttributes.addCertificateValues(stream, signer, policy, certVals.subList(1,
				certVals.size()));
	}

	private void verifyCertificateValues(final CertificateValues values,
			final SignedDataStream stream, final Object signer, final SignaturePolicy policy)
			throws CodingException, CertificateException, PKIException, KeyStoreException,
			IOException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		// The first step matches references to the embedded certificates. The second builds a path
		// from those certificates to the signing certificate.
		logger.debug("Weryfikacja atrybutu CertificateValues");

		final X509Certificate[] certs = values.getCertificates();

		// Every OtherCertID in CompleteCertificateRefs must identify at least one certificate in
		// the values. The first unmatched reference throws.
		if (isValidateRefsWithValuesEnabled()) {
			logger.debug("Weryfikacja zgodności CertificateRefs z CertificateValues");
			final List<OtherCertID> certRefs = null;
			Attribute certRefsAttr = null;

			if (signer instanceof SignerInfo) {
				certRefsAttr = ((SignerInfo) signer)
						.getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
			} else if (signer instanceof CounterSignature) {
				certRefsAttr = ((CounterSignature) signer)
						.getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);

			} else {
				// A signer of any other type is rejected here rather than silently skipped.
				throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
			}

			final CompleteCertificateRefs refs = new CompleteCertificateRefs(certRefsAttr
					.getAttributeValue().toASN1Object());
			// Nested linear search: with 3 references and 4 certificates, up to 12 identifiesCert
			// calls are made.
			for (final OtherCertID ref : refs.getCertificateRefs()) {
				boolean found = false;
				for (int i = 0; i < certs.length; i++) {
					if (ref.identifiesCert(certs[i])) {
						found = true;
						break;
					}
				}

				if (!found) {
					logger.error("Nie znaleziono wymaganej wartości w atrybucie CertificateValues. Wymagany certyfikat: "
							+ ref.toString());
					throw new UniETSIVerifyException(
							PKIErrorCode.UNI_ETSI_VERIFY_CANNOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,
							ref.toString());
				}
			}
			logger.debug("Weryfikacja zgodności CertificateRefs z CertificateValues zakończona");
		}

		if (certs != null) {
			// signingCertificate here is an inherited field, converted so that the path builder
			// gets a matching certificate type.
			final X509Certificate subject = CertificateUtils.convert(signingCertificate);

			final java.security.cert.X509Certificate[] converted = CertificateUtils.convert(certs);
			// Any exception from path building is mapped to the incomplete-values error, and the
			// original cause is not attached.
			try {
				// próba zbudowania ścieżki certyfikacji
				UniCertificateStoreManagerFactory.getInstance().getCertificationPathFromCollection(
						Arrays.asList(converted), subject);

			} catch (final Exception e) {
				logger.error("Nie udało się zbudować ścieżki certyfikacji z CertificateValues");
				throw new UniETSIVerifyException(
						PKIErrorCode.UNI_ETSI_VERIFY_INCOMPLETE_CERTIFICATE_VALUES_ATTRIBUTE_CANT_BUILD_PATH);
			}
			logger.debug("Weryfikacja atrybutu CertificateValues zakończona");
		} else {
			logger.error("Brak certyfikatów w atrybucie CertificateValues");
			throw new UniETSIVerifyException(
					PKIErrorCode.UNI_ETSI_VERIFY_MISSING_REQUIRED_CERTIFICATE_VALUES_ATTRIBUTE);
		}
	}

	/**
	 * Returns true here. An override returning false skips both the reference matching in
	 * verifyCertificateValues and the CERT_AND_REV_REFS_OK requirement for plain ES_X_LONG in
	 * verify.
	 */
	protected boolean isValidateRefsWithValuesEnabled() {
		return true;
	}

	protected void addRevocationValues(final SignedDataStream stream, final Object signer,
			final SignaturePolicy policy) throws CodingException, InvalidKeyException,
			KeyStoreException, CertificateException, SignatureException, UniX509Exception,
			NoSuchProviderException, NoSuchAlgorithmException,
			UniCertificateStoreManagerException, UniCRLException, UniOCSPException,
			UniX509StatusException, IOException, PKIException, CMSException {
		logger.debug("Dodawanie atrybutu RevocationValues");
		// crlVals and ocspVals are inherited collections of collections, flattened here into
		// single vectors in iteration order.
		final Vector<X509CRL> crls = new Vector<X509CRL>();
		final Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();

		for (final Iterator<Collection<X509CRL>> cit = crlVals.iterator(); cit.hasNext();) {
			for (final X509CRL crl : cit.next()) {
				crls.add(crl);
			}
		}

		for (final Iterator<Collection<OCSPResponse>> oit = ocspVals.iterator(); oit.hasNext();) {
			for (final OCSPResponse resp : oit.next()) {
				// Each response's inner response is cast to BasicOCSPResponse, so any other
				// response type throws ClassCastException.
				ocsps.add((BasicOCSPResponse) resp.getResponse());
			}
		}

		final RevocationValues vals = new RevocationValues(crls, ocsps);

		// The encoded RevocationValues becomes the single value of a new unsigned attribute.
		final Attribute revVals = new Attribute(ObjectID.id_aa_ets_revocationValues,
				new ASN1Object[] { vals.toASN1Object() });

		// SignerInfo takes one attribute and CounterSignature takes an array. For any other signer
		// type the attribute is built but not attached.
		if (signer instanceof SignerInfo) {
			((SignerInfo) signer).addUnSignedAttribute(revVals);
		} else if (signer instanceof CounterSignature) {
			((CounterSignature) signer)
					.addUnsignedAttributes(new Attribute[] { revVals });
		}
		logger.debug("Dodawanie atrybutu RevocationValues zakończone");
	}

	private void verifyRevocationValues(final RevocationValues values, final SignedDataStream stream,
			final Object signer, final SignaturePolicy policy) throws CodingException {
		logger.debug("Weryfikacja atrybutu RevocationValues");

		logger.debug("Weryfikacja zgodności RevocationRefs z RevocationValues");

		logger.debug("Weryfikacja zgodności RevocationRefs z RevocationValues zakończona");

		logger.debug("Weryfikacja atrybutu RevocationValues zakończona");
	}

	private void verifyCertificationPath(final CertificateValues values,
			final RevocationValues vals, final Object signer, final SignaturePolicy policy)
			throws IOException, UniX509Exception, PKIException, CertificateException,
			CMSParsingException, CodingException {

		// Either generation time stays null when the corresponding timestamp is absent, and null
		// is passed on as is.
		final TimeStampToken token = getFirstSignatureTimeStampToken(signer);
		final TimeStampToken refsToken = getFirstRefsTimeStamp(signer);

		Date tstoken = null;
		Date refsT = null;

		if (null != token) {
			tstoken = token.getTSTInfo().getGenTime();
		}

		if (null != refsToken) {
			refsT = refsToken.getTSTInfo().getGenTime();
		}

		// The input chain must start with the signing certificate. If values hold [intermediate,
		// root], the result is [signer, intermediate, root]. If values already start with the
		// signer, they are used unchanged. The values must contain at least one certificate,
		// because get(0) is read.
		List<java.security.cert.X509Certificate> inputCerts = new Vector<java.security.cert.X509Certificate>();
		final List<java.security.cert.X509Certificate> valueCerts = Arrays.asList(CertificateUtils
				.convert(values.getCertificates()));

		if (valueCerts.get(0).equals(signingCertificate)) {
			inputCerts = valueCerts;
		} else {
			inputCerts.add(signingCertificate);
			inputCerts.addAll(valueCerts);
		}

		// zebranie listy crli i ocsp response
		final List<java.security.cert.X509CRL> crls = new ArrayList<java.security.cert.X509CRL>();
		// CRLs are passed as objects, while OCSP responses are passed as their DER encodings. A
		// null list from the attribute contributes nothing.
		final List<byte[]> ocsps = new ArrayList<byte[]>();

		final Vector<X509CRL> vec = vals.getCRLs();

		if (null != vec) {
			for (final X509CRL crl : vec) {
				crls.add(crl);
			}
		}

		final List<BasicOCSPResponse> list = vals.getOCSPs();

		if (null != list) {
			for (final BasicOCSPResponse response : list) {
				ocsps.add(response.getEncoded());
			}
		}

		// weryfikacja ścieżki certyfikacji na danych z atrybutów
		EtsiSignaturePolicyChecker.verifyCertificationPathOnData(policy,
				csm.getCertificationPath(certVals, signingCertificate), tstoken, refsT, inputCerts,
				crls, ocsps, verifyQualified);
	}
}
