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

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.TimestampUtils;

/**
 * Weryfikacja podpisu ES-A: weryfikacja ES-X-L (z dolaczeniem brakujacych wartosci
 * certyfikatow i odwolan), a nastepnie weryfikacja archiwalnych znacznikow czasu; gdy podpis
 * nie ma zadnego, dodawany jest nowy. Archiwalny znacznik obejmuje skrot podpisanych danych,
 * wartosc podpisu oraz wszystkie atrybuty niepodpisane poza archiwalnymi znacznikami czasu.
 */
class ArchiveTimeStampVerifier extends ETSI_X_LVerifier {

	private static final Logger logger = LoggerFactory.getLogger(ArchiveTimeStampVerifier.class);

	ArchiveTimeStampVerifier(boolean qualified, VerifyProperties properties) {
		super(qualified, properties, ValidationDataFormat.ES_A, false);
	}

	@Override
	public void verify(SignedDataStream stream, Object signer, Object parent, X509Certificate signingCertificate,
			MessageDigest messageDigest) throws CertificateException, CodingException, IOException, PKIException, CMSException,
			SignatureException {
		// Runs first because it adds the certificate and revocation values. These are unsigned
		// attributes, so they must exist before the archive digest is computed.
		super.verify(stream, signer, parent, signingCertificate, messageDigest);

		Attribute[] archiveTimeStamps = EtsiSignatureAttributes.getUnsignedAttributes2(signer, ObjectID.id_aa_ets_archiveTimestamp);
		try {
			// An added token only gets the policy check in addArchiveTimeStamp; the verification
			// loop below is skipped.
			if (archiveTimeStamps == null || archiveTimeStamps.length == 0) {
				addArchiveTimeStamp(signer);
				return;
			}
			for (Attribute attribute : archiveTimeStamps) {
				TimeStampToken tst = new TimeStampToken(attribute.getAttributeValue().toASN1Object());
				// Each token is checked with the hash algorithm named in its own imprint, not the
				// configured default.
				MessageDigest md = tst.getTSTInfo().getMessageImprint().getHashAlgorithm().getMessageDigestInstance();
				// The digest skips every archive time stamp attribute, so all existing tokens are
				// compared against the same data.
				if (!Arrays.equals(tst.getTSTInfo().getMessageImprint().getHashedMessage(), computeArchiveDigest(signer, md))) {
					logger.error("Skrót w archiwalnym znaczniku czasu różni się od skrótu z danych podpisu");
					throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
				}
				java.security.cert.X509Certificate timeStampCertificate = UniTSTUtils.getSigningCertificate(tst);
				tst.verifyTimeStampToken(timeStampCertificate);
				EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, tst);
				verifyTimeStampCertificate(timeStampCertificate, signaturePolicy, false, null);
			}
		} catch (TspVerificationException e) {
			logger.error("", e);
			throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_VERIFY_ESC_TIME_STAMP_VALIDATION_FAILED);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	private void addArchiveTimeStamp(Object signer) throws Exception {
		logger.info("Dodawanie archiwalnego znacznika czasu");
		// A JVM system property of the same name overrides the configured value (see
		// CommonProperties). The default is SHA256.
		MessageDigest md = MessageDigest.getInstance(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256"));
		TimeStampToken tst = new TimeStampToken(TimestampUtils.getTimestampTokenFromHash(computeArchiveDigest(signer, md), verifyProperties));
		EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, false, tst);
		Attribute attr = new Attribute(ObjectID.id_aa_ets_archiveTimestamp, new ASN1Object[] { tst.toASN1Object() });
		// Any other signer type has already made computeArchiveDigest throw, so nothing is
		// silently skipped here.
		if (signer instanceof SignerInfo) {
			((SignerInfo) signer).addUnSignedAttribute(attr);
		} else if (signer instanceof CounterSignature) {
			((CounterSignature) signer).addUnsignedAttributes(new Attribute[] { attr });
		}
	}

	/**
	 * The input order is fixed: signed digest, signature value, then each non-archive unsigned
	 * attribute in DER, in stored order. Changing the order changes every archive digest. With no
	 * unsigned attributes, only the first two parts are hashed.
	 */
	private byte[] computeArchiveDigest(Object signer, MessageDigest md) throws CodingException, CMSException {
		Attribute[] unsigned;
		if (signer instanceof SignerInfo) {
			md.update(((SignerInfo) signer).getSignedDigest());
			md.update(((SignerInfo) signer).getSignatureValue());
			unsigned = ((SignerInfo) signer).getUnsignedAttributes();
		} else if (signer instanceof CounterSignature) {
			md.update(((CounterSignature) signer).getSignedDigest());
			md.update(((CounterSignature) signer).getSignatureValue());
			unsigned = ((CounterSignature) signer).getUnsignedAttributes();
		} else {
			throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
		}
		for (int i = 0; unsigned != null && i < unsigned.length; i++) {
			if (!ObjectID.id_aa_ets_archiveTimestamp.equals(unsigned[i].getType())) {
				md.update(DerCoder.encode(unsigned[i].toASN1Object()));
			}
		}
		// digest() resets md, so the same instance cannot be reused to continue this digest.
		return md.digest();
	}
}
