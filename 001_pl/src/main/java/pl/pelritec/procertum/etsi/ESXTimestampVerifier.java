/*
 * Verifies ES-X timestamps on a CMS signer and, when allowed, creates them. The ESC timestamp
 * covers the signature value, the signature timestamp and the certificate and revocation
 * references. The CertCRL timestamp covers the references alone. verify first runs the inherited
 * verification and holds back any failure, then requires integrity, policy/structure and signer
 * path building to have succeeded before any ES-X work. Existing tokens are checked by recomputing
 * their digest, comparing it with the token imprint and checking the token signature, and below
 * ES-A also the TSA certificate. If no token exists and the references were verified, one is
 * requested and attached as an unsigned attribute, with progress recorded in the shared checklist.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.TimestampUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Reuses the inherited verify, getCheckList, signaturePolicy, verifyProperties and
 * verifyTimeStampCertificate, and adds only the ES-X timestamp step after the inherited
 * verification.
 */
class ESXTimestampVerifier extends UniETSIVerifier {

	private static final Logger logger4 =  LoggerFactory.getLogger(ESXTimestampVerifier.class);
	
	/**
	 * Whether verify may request and attach a missing ES-X timestamp; the initializer is always
	 * overwritten by the constructor.
	 */
	private boolean autoAddTimestamps = true;

	/**
	 * validationDataLevel goes into the inherited validationDataFormat. It decides in verify which
	 * timestamp kind may be added, and it decides whether TSA certificates are checked now or left
	 * for the ES-A stage.
	 */
	ESXTimestampVerifier(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationDataLevel, boolean autoAddTimestamps) {
		super(verifyQualified, verifyProperties);
		
		this.autoAddTimestamps = autoAddTimestamps;
		this.validationDataFormat = validationDataLevel;
	}

	/**
	 * Order matters: inherited verification first, then the prerequisite check, then the ES-X
	 * work, and only at the end the deferred inherited failure. An exception thrown by the ES-X
	 * work itself replaces any deferred failure.
	 */
	@Override
	public void verify(SignedDataStream sds, Object signerInfoObj, Object parent, X509Certificate signingCertificate, MessageDigest messageDigest) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {

		SigVerCheckList status = getCheckList();
		// Registers both ES-X tasks in the checklist before anything runs; only the add and verify
		// methods below set them to SUCCEEDED.
		status.putTasks(
			new SigVerTask[] {
					SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION,
					SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, 
		}		
		);
		
		// Holds the inherited step's failure instead of throwing it, so ES-X checks still run when
		// that step failed after its prerequisite tasks succeeded; non-PKIException errors are
		// wrapped in PKIException.
		PKIException failure = null;
		
		try {
			super.verify(sds, signerInfoObj, parent, signingCertificate, messageDigest);
		} catch (PKIException e) {
			failure = e;
		} catch (Exception e) {
			failure = new PKIException(e);
		}
		
		try {
			// If any of the three tasks is not SUCCEEDED, ES-X work has nothing sound to build on.
			// The held failure is rethrown, or, if the inherited step threw nothing, a
			// RuntimeException reports the inconsistent checklist.
			getCheckList().require(Status.SUCCEEDED,
					new SigVerTask[] {
							SigVerTask.INTEGRITY_VERIFICATION, 
							SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, 
							SigVerTask.SIGNER_CERT_PATH_BUILDING
			});
		} catch (TaskStatusRequirementException e) {
			if (null == failure) {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			} else {
				throw failure;
			}
		}
		
		
		//Weryfikacja szczegolna dla formatu ESX-Timestamp
		if (validationDataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_1.getLevel() || validationDataFormat.getLevel() >= ValidationDataFormat.ES_X_TYPE_2.getLevel()) {
			// Reached when the target level is at or above ES_X_TYPE_1 or ES_X_TYPE_2. Example:
			// with ES_X_TYPE_2, no existing timestamps, autoAddTimestamps true and
			// CERT_AND_REV_REFS_OK succeeded, a CertCRLTimeStamp is requested and attached. A
			// level equal to none of the four type 1 or type 2 formats adds nothing.
			try {
				Attribute escTimeStamp = null;
				Attribute certCRLTimeStamp = null;
				// One lookup per type is enough here because only presence is tested; an object
				// that is neither SignerInfo nor CounterSignature leaves both null.
				if (signerInfoObj instanceof SignerInfo) {
					escTimeStamp = ((SignerInfo)signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);
					certCRLTimeStamp = ((SignerInfo)signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
				} else if (signerInfoObj instanceof CounterSignature) {
					escTimeStamp = ((CounterSignature)signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_escTimeStamp);
					certCRLTimeStamp = ((CounterSignature)signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
				}
				// If either timestamp exists both verify methods run, since each one just logs
				// when its own attribute is absent. Adding needs verified references because both
				// digests are built from them.
				if (escTimeStamp != null || certCRLTimeStamp != null) {
					//Weryfikacja istniejących znaczników ESCTimeStamp i CertCRLTimeStamp
					verifyEscAndCertCrlTimeStamps(sds, signerInfoObj, signaturePolicy);
				} else if (autoAddTimestamps && status.getTaskInfo(SigVerTask.CERT_AND_REV_REFS_OK).equals(Status.SUCCEEDED)) {			
					if (ValidationDataFormat.ES_X_TYPE_1.equals(validationDataFormat)|| ValidationDataFormat.ES_X_LONG_TYPE_1.equals(validationDataFormat)) {
					    //Dodanie atrybutu ESCTimeStamp
						addEscTimeStamp(sds, signerInfoObj, signaturePolicy);
					} else if (ValidationDataFormat.ES_X_TYPE_2.equals(validationDataFormat)|| ValidationDataFormat.ES_X_LONG_TYPE_2.equals(validationDataFormat)) {
						//Dodanie atrybutu CertCRLTimeStamp
						addCertCrlTimeStamp(sds, signerInfoObj, signaturePolicy);
					}
				}
			} catch (InvalidKeyException e) {
				// Each of the four checked exceptions is logged with the signer's subject and
				// serial number and rethrown as UniETSIException with EXTERNAL_EXCEPTION and the
				// exception class name.
				logger4.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "InvalidKeyException");
			} catch (NoSuchAlgorithmException e) {
				logger4.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchAlgorithmException");
			} catch (KeyStoreException e) {
				logger4.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "KeyStoreException");
			} catch (NoSuchProviderException e) {
				logger4.error("B\u0142\u0105d podczas weryfikacji podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
				throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "NoSuchProviderException");
			}	
		}
		
		// The ES-X step passed, but the inherited verification had failed, so that failure is
		// reported now.
		if (null != failure) {
			throw failure;
		}
		
	}
	

	//Weryfikuje atrybuty ESCTimeStamp oraz CertCRLTimeStamp
	private void verifyEscAndCertCrlTimeStamps(SignedDataStream sds, Object signerInfoObj, SignaturePolicy signaturePolicy) throws InvalidKeyException, UniTSTException, NoSuchAlgorithmException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException, CodingException, PKIException, IOException, CMSException {
		// ESC first, then CertCRL; the first failing check throws and skips the rest.
		verifyEscTimeStamp(sds, signerInfoObj, signaturePolicy);
		verifyCertCrlTimeStamp(sds, signerInfoObj, signaturePolicy);
	}
	
	
	/**
	 * Requests a token through TimestampUtils with verifyProperties for the ESC digest of the
	 * signer, checks it against the policy and attaches it. The signer must already hold
	 * certificateRefs, revocationRefs and a signature timestamp, as the digest reads all three.
	 */
	private void addEscTimeStamp(SignedDataStream sds, Object signerInfoObj, SignaturePolicy signaturePolicy) throws NoSuchAlgorithmException, FileNotFoundException, IOException, CodingException, UniTSTException, PKIException, CMSException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		
		logger4.info("Dodawanie atrybutu ESCTimeStamp");

		//Wyliczanie skrótu danych niezbędnych do utworzenia znacznika
		byte[] hashMessage = computeEscTimeStampDigest(sds, signerInfoObj);
		//Znacznik czasu w postaci bajtów
		byte[] timeStampToken = TimestampUtils.getTimestampTokenFromHash(hashMessage, verifyProperties);
		//Reprezentacja obiektowa znacznika
		TimeStampToken timeStampTokenObj = new TimeStampToken(timeStampToken);
		
		//Sprawdzenie algorytmu wykorzystanego do wygenerowania znacznika
		EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, timeStampTokenObj);

		//Utworzenie atrybutu
		ASN1Object attrASN = timeStampTokenObj.toASN1Object();
		// The attribute carries exactly one value, the token's ASN.1 form, which
		// verifyEscTimeStamp reads back through getAttributeValue.
		Attribute attr = new Attribute(ObjectID.id_aa_ets_escTimeStamp, new ASN1Object[] { attrASN });
		
		//Dodanie do atrybutów sygnatury
		if (signerInfoObj instanceof SignerInfo) {
			((SignerInfo) signerInfoObj).addUnSignedAttribute(attr);
		} else if (signerInfoObj instanceof CounterSignature) {
			((CounterSignature) signerInfoObj).addUnsignedAttributes(new Attribute[] {attr});
		}
		// Marked SUCCEEDED once attached; only the policy check above has run on the new token,
		// not verifyTimeStampCertificate.
		getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
		logger4.info("Dodawanie atrybutu ESCTimeStamp zako\u0144czone");
	}
	
	
	/**
	 * Every ESC attribute must hold a token whose imprint equals the digest recomputed now. Any
	 * change after stamping to the signature value, signature timestamp or references therefore
	 * fails with UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED.
	 */
	private void verifyEscTimeStamp(SignedDataStream sds, Object signerInfoObj, SignaturePolicy signaturePolicy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		
		logger4.info("Weryfikacja atrybutu ESCTimeStamp");

		//Wyszukanie atrybutów ESCTimeStamp
		Attribute[] escTimeStamp = EtsiSignatureAttributes.getUnsignedAttributes2(signerInfoObj, ObjectID.id_aa_ets_escTimeStamp);
		
		//Jeśli znaleziono
		if (escTimeStamp != null) {
			// The digest inputs do not change inside the loop, so every attribute is compared
			// against the same value.
			for (int i = 0; i < escTimeStamp.length; i++) {
				//Atrybut o danym indeksie
				Attribute attribute = escTimeStamp[i];
				//Znacznik czasu z atrybutu
				TimeStampToken tst = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
				//Wyliczenie skrótu danych
				byte[] hashMessage = computeEscTimeStampDigest(sds, signerInfoObj);
				//Sprawdzenie, czy skróty się zgadzają
				if (false == Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hashMessage)) {
					logger4.error("B\u0142\u0105d weryfikacji znacznika czasu ESCTimeStamp. Skr\u00f3t w znaczniku r\u00f3\u017cni si\u0119 od skr\u00f3tu z danych");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				
				//Weryfikacja podpisu na znaczniku
				java.security.cert.X509Certificate timeStampCertificate = UniTSTUtils.getSigningCertificate(tst);
				// The token signature is checked against the certificate UniTSTUtils takes from
				// the token; a TspVerificationException is logged and mapped to the same error
				// code as a digest mismatch.
				try {
					tst.verifyTimeStampToken(timeStampCertificate);
				} catch (TspVerificationException e) {	
					logger4.error("", e);
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				
				logger4.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
				//Sprawdzenie certyfikatu tylko wtedy, gdy poziom docelowy nie obejmuje formatu ES-A
				if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
					//Wtedy znacznik zostanie zweryfikowany na czas bieżący
					logger4.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikacj\u0119 certyfikatuznacznika czasu na czas bie\u017c\u0105cy");

					//Sprawdzenie algorytmu wykorzystanego do wygenerowania znacznika
					EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, tst);

					// Current-time check of the TSA certificate. With an ES-A target this is
					// skipped, because a later stage verifies it, and this method then leaves the
					// task as registered.
					verifyTimeStampCertificate(timeStampCertificate, signaturePolicy, false, null);
					getCheckList().putTask(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
				} else {
					logger4.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatuznacznika czasu zostanie przeprowadzonana p\u00f3\u017aniejszym etapie weryfikacji");
				}
			}
			logger4.info("Weryfikacja elementu ESCTimeStamp zako\u0144czona");
		} else {
			logger4.info("Brak elementu ESCTimeStamp w sygnaturze");
		}
		
	}
	
	/**
	 * Digest input, in this order: the raw signature value, the signature timestamp token from
	 * inherited getFirstSignatureTimeStampToken, certificateRefs, then revocationRefs. The last
	 * three are each DER-encoded and passed through ASN1Utils.getValueFromTLV. Reordering the
	 * parts changes the digest and breaks the match with tokens already stored.
	 */
	private byte[] computeEscTimeStampDigest(SignedDataStream sds, Object signerInfoObj) throws NoSuchAlgorithmException, IOException, UniETSIException, CodingException, CMSException {
	
		//Algorytm wykorzystywany do znacznika czasu
		MessageDigest tstMessageDigest = MessageDigest.getInstance(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1"));
		// The algorithm comes from the pl.pelritec.procertum.tst.digestAlg property, SHA1 if
		// unset. Bytes go to a NullOutputStream, so only the digest keeps them, and a different
		// setting at verification than at stamping gives a mismatch.
		DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), tstMessageDigest);
		
		byte[] signatureValue = null;
		// An unrecognised signer type leaves signatureValue null and is rejected only at the
		// certificateRefs lookup below.
		if (signerInfoObj instanceof SignerInfo) {		
			signatureValue = ((SignerInfo) signerInfoObj).getSignatureValue();
		} else if (signerInfoObj instanceof CounterSignature) {
			signatureValue = ((CounterSignature) signerInfoObj).getSignatureValue();
		}		
		//Dopisanie wartości sygnatury
		IOUtils.write(signatureValue, dos);
		
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		DerCoder.encodeTo(getFirstSignatureTimeStampToken(signerInfoObj).toASN1Object(), baos1);
		IOUtils.write(ASN1Utils.getValueFromTLV(baos1.toByteArray()), dos);
		
		//Pobranie zawartości atrybutu certificateRefs
		Attribute certificateRefs = null;
		// certificateRefs must be present on the signer, as its value is read directly below.
		if (signerInfoObj instanceof SignerInfo) {
			certificateRefs = ((SignerInfo) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		} else if (signerInfoObj instanceof CounterSignature) {
			certificateRefs = ((CounterSignature) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}		
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();		
		DerCoder.encodeTo(certificateRefs.getAttributeValue().toASN1Object(), baos2);
		IOUtils.write(ASN1Utils.getValueFromTLV(baos2.toByteArray()), dos);

		//Pobranie zawartości atrybutu revocationRefs
		Attribute revocationRefs = null;
		// revocationRefs must likewise be present.
		if (signerInfoObj instanceof SignerInfo) {
			revocationRefs = ((SignerInfo) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		} else if (signerInfoObj instanceof CounterSignature) {
			revocationRefs = ((CounterSignature) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}			
		
		ByteArrayOutputStream baos3 = new ByteArrayOutputStream();	
		DerCoder.encodeTo(revocationRefs.getAttributeValue().toASN1Object(), baos3);
		IOUtils.write(ASN1Utils.getValueFromTLV(baos3.toByteArray()), dos);

		// digest() returns the result and resets the local digest object, which is not used again.
		byte[] digest = dos.getMessageDigest().digest();
		
		if (logger4.isDebugEnabled())
			logger4.debug("Skr\u00f3t wyliczony dla ESCTimeStamp: " + HexUtil.bytesToHex(digest));
		return digest;
	}
	
	
	/**
	 * The token comes from UniTSTFactory rather than TimestampUtils, so verifyProperties plays no
	 * part. If a CertCRL attribute already exists, it is verified rather than a second one added.
	 */
	private void addCertCrlTimeStamp(SignedDataStream sds, Object signerInfoObj, SignaturePolicy signaturePolicy) throws CodingException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, UniCRLException, UniOCSPException, UniX509StatusException, IOException, PKIException, CMSException {
		logger4.info("Dodawanie atrybutu CertCRLTimeStamp");
		
		//Sprawdzenie, czy już istnieje atrybut CertCRLTimestamp
		Attribute attribute = null;
		if (signerInfoObj instanceof SignerInfo) {
			attribute = ((SignerInfo) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
		} else if (signerInfoObj instanceof CounterSignature) {
			attribute = ((CounterSignature) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certCRLTimestamp);
		}
		if (attribute != null) {
			logger4.info("Atrybut CertCRLTimeStamp ju\u017c istnieje");
			verifyCertCrlTimeStamp(sds, signerInfoObj, signaturePolicy);
		} else {
			//Wyliczanie skrótu danych niezbędnych do utworzenia znacznika
			byte[] hashMessage = computeCertCrlDigest(sds, signerInfoObj);
			//Znacznik czasu w postaci bajtów
			byte[] timeStampToken = UniTSTFactory.getInstance().getTimeStampFromHash(hashMessage);
			//Reprezentacja obiektowa znacznika
			TimeStampToken timeStampTokenObj = new TimeStampToken(timeStampToken);
			
			//Sprawdzenie algorytmu wykorzystanego do wygenerowania znacznika
			EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, timeStampTokenObj);

			timeStampTokenObj.toByteArray();

			//Utworzenie atrybutu
			ASN1Object attrASN = timeStampTokenObj.toASN1Object();
			// Single-valued attribute holding the token, later read back by
			// verifyCertCrlTimeStamp.
			Attribute attr = new Attribute(ObjectID.id_aa_ets_certCRLTimestamp, new ASN1Object[] { attrASN });
			
			//Dodanie do atrybutów sygnatury
			if (signerInfoObj instanceof SignerInfo) {
				((SignerInfo) signerInfoObj).addUnSignedAttribute(attr);
			} else if (signerInfoObj instanceof CounterSignature) {
				((CounterSignature) signerInfoObj).addUnsignedAttributes(new Attribute[] {attr});
			}
			// Set only when a new token was attached; on the existing-attribute path
			// verifyCertCrlTimeStamp decides the task.
			getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
		}
		logger4.info("Dodawanie atrybutu CertCRLTimeStamp zako\u0144czone");
	}
	
	/**
	 * Same checks as verifyEscTimeStamp, but with the reference-only digest and the CERT_CRL error
	 * code. Any other signer type leaves the array null and is treated as absent.
	 */
	private void verifyCertCrlTimeStamp(SignedDataStream sds, Object signerInfoObj, SignaturePolicy signaturePolicy) throws CodingException, UniTSTException, PKIException, IOException, CMSException, NoSuchAlgorithmException, InvalidKeyException, KeyStoreException, CertificateException, SignatureException, NoSuchProviderException {
		
		logger4.info("Weryfikacja elementu CertCRLTimeStamp");

		//Wyszukanie atrybutów CertCRLTimeStamp
		Attribute[] certCRLTimeStamp = null;
		if (signerInfoObj instanceof SignerInfo) {
			certCRLTimeStamp = ((SignerInfo) signerInfoObj).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
		} else if (signerInfoObj instanceof CounterSignature) {
			certCRLTimeStamp = ((CounterSignature) signerInfoObj).getUnsignedAttributes(ObjectID.id_aa_ets_certCRLTimestamp);
		}
				
		//Jeśli znaleziono
		if (certCRLTimeStamp != null) {
			// All attributes are compared against the same recomputed digest.
			for (int i = 0; i < certCRLTimeStamp.length; i++) {
				//Atrybut o danym indeksie
				Attribute attribute = certCRLTimeStamp[i];
				//Znacznik czasu z atrybutu
				TimeStampToken tst = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
				//Wyliczenie skrótu wymaganego do porównania ze skrótem ze znacznika czasu
				byte[] hashMessage = computeCertCrlDigest(sds, signerInfoObj);
				//Sprawdzenie, czy skróty się zgadzają
				if (false == Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), hashMessage)) {
					logger4.error("B\u0142\u0105d weryfikacji znacznika czasu CertCRLTimeStamp. Skr\u00f3t w znaczniku r\u00f3\u017cni si\u0119 od skr\u00f3tu z danych");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
				}			
				
				//Weryfikacja podpisu na znaczniku
				java.security.cert.X509Certificate timeStampCertificate = UniTSTUtils.getSigningCertificate(tst);
				// Token signature check against its embedded certificate; failure maps to the
				// CertCRL error code.
				try {
					tst.verifyTimeStampToken(timeStampCertificate);
				} catch (TspVerificationException e) {	
					logger4.error("", e);
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_CERT_CRL_TIME_STAMP_VALIDATION_FAILED);
				}
				
				logger4.debug("Weryfikacja certyfikatu wystawcy znacznika czasu");
				//Sprawdzenie certyfikatu tylko wtedy, gdy poziom docelowy nie obejmuje formatu ES-A
				if (validationDataFormat.getLevel() < ValidationDataFormat.ES_A.getLevel()) {
					//Wtedy znacznik zostanie zweryfikowany na czas bieżący
					logger4.debug("Poziom docelowy weryfikacji nie obejmuje ES-A. Przeprowadzamy weryfikacj\u0119 certyfikatuznacznika czasu na czas bie\u017c\u0105cy");

					//Sprawdzenie algorytmu wykorzystanego do wygenerowania znacznika
					EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, tst);

					// Below ES-A the TSA certificate is validated for the current time, and only
					// then is the task marked SUCCEEDED.
					verifyTimeStampCertificate(timeStampCertificate, signaturePolicy, false, null);
					getCheckList().putTask(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION, Status.SUCCEEDED);
				} else {
					logger4.debug("Poziom docelowy weryfikacji obejmuje ES-A. Weryfikacja certyfikatuznacznika czasu zostanie przeprowadzonana p\u00f3\u017aniejszym etapie weryfikacji");
				}
			}
			logger4.info("Weryfikacja elementu CertCRLTimeStamp zako\u0144czona");
		} else {
			logger4.info("Brak elementu CertCRLTimeStamp w sygnaturze");
		}
		
	}
	
	/**
	 * Digests certificateRefs then revocationRefs, each DER-encoded and passed through
	 * ASN1Utils.getValueFromTLV. These are the same bytes as the last two parts of the ESC digest
	 * input, without the signature value and signature timestamp. An unrecognised signer type
	 * fails at the first lookup with IllegalArgumentException.
	 */
	private byte[] computeCertCrlDigest(SignedDataStream sds, Object signerInfoObj) throws IOException, CodingException, NoSuchAlgorithmException {
		//Algorytm wykorzystywany do znacznika czasu
		MessageDigest tstMessageDigest = MessageDigest.getInstance(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA1"));
		// Same digestAlg property and SHA1 default as the ESC digest.
		DigestOutputStream dos = new DigestOutputStream(new NullOutputStream(), tstMessageDigest);

		//Pobranie zawartości atrybutu certificateRefs
		Attribute certificateRefs = null;
		// Both reference attributes must be present, since their values are read directly.
		if (signerInfoObj instanceof SignerInfo) {
			certificateRefs = ((SignerInfo) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		} else if (signerInfoObj instanceof CounterSignature) {
			certificateRefs = ((CounterSignature) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}		
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream();		
		DerCoder.encodeTo(certificateRefs.getAttributeValue().toASN1Object(), baos2);
		IOUtils.write(ASN1Utils.getValueFromTLV(baos2.toByteArray()), dos);

		//Pobranie zawartości atrybutu revocationRefs
		Attribute revocationRefs = null;
		if (signerInfoObj instanceof SignerInfo) {
			revocationRefs = ((SignerInfo) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		} else if (signerInfoObj instanceof CounterSignature) {
			revocationRefs = ((CounterSignature) signerInfoObj).getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}			
		
		ByteArrayOutputStream baos3 = new ByteArrayOutputStream();	
		DerCoder.encodeTo(revocationRefs.getAttributeValue().toASN1Object(), baos3);
		IOUtils.write(ASN1Utils.getValueFromTLV(baos3.toByteArray()), dos);
		
		// A new token is requested for these bytes, and existing imprints are compared against
		// them.
		byte[] digest = dos.getMessageDigest().digest(); 
		if (logger4.isDebugEnabled())
			logger4.debug("Skr\u00f3t wyliczony dla CertCRLTimeStamp: " + HexUtil.bytesToHex(digest));
		
		return digest;
	}

	
	
}
