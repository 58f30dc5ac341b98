/*
 * Adds one more signer to a CMS signed-data stream that already holds at least one signature, once
 * the first existing signer's signed digest matches the digest the caller expects. The before-hook
 * attaches mandated certificates and a new SignerInfo with signed attributes. The after-hook
 * checks that signer against the policy, adds timestamp attributes and verifies it. The SignerInfo
 * is kept in a field between the two hooks, so the after-hook needs a successful before-hook on
 * the same instance.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.HexUtil;

class CadesCounterSigner extends AbstractVerificationListener {
	private static final Logger logger = LoggerFactory.getLogger(CadesCounterSigner.class);
	X509Certificate certificate;
	PrivateKey privateKey;
	/**
	 * Passed to the timestamp step to decide whether unsigned attributes are added.
	 */
	private boolean addUnsignedAttributes = false;
	SignaturePolicy policy;
	AlgorithmID digestAlgorithm;
	AlgorithmID signatureAlgorithm;
	int formatLevel = 1;
	/**
	 * Set by beforeComputeSignature and read by afterComputeSignature; it is null until a
	 * before-hook completes.
	 */
	private SignerInfo signerInfo;

	public CadesCounterSigner(X509Certificate cert, PrivateKey privKey, int formatLevel, SignaturePolicy policy, boolean addUnsignedAttributes, AlgorithmID digestAlgorithm) {
		this.policy = policy;
		this.addUnsignedAttributes = addUnsignedAttributes;
		this.certificate = cert;
		this.digestAlgorithm = digestAlgorithm;
		this.privateKey = privKey;
	}

	/**
	 * A null signatureAlgorithm leaves the field null, since the six-argument constructor never
	 * assigns it.
	 */
	public CadesCounterSigner(X509Certificate cert, PrivateKey privKey, int formatLevel, SignaturePolicy policy, boolean addUnsignedAttributes, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm) {
		this(cert, privKey, formatLevel, policy, addUnsignedAttributes, digestAlgorithm);
		if (signatureAlgorithm != null) {
			this.signatureAlgorithm = signatureAlgorithm;
		}
	}

	@Override
	protected void beforeComputeSignature(SignedDataStream stream) throws CMSException {
		logger.debug("beforeComputeSignature");
		try {
			logger.debug("Sprawdzanie czy w podpisie jest conajmniej jeden podpis");
			// A stream with no signer is rejected here because the digest check below reads index
			// 0.
			if (stream.getSignerInfos().length < 1) {
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
			}
			// Runs before anything is added, so a digest mismatch leaves the stream unchanged.
			checkFirstSignatureDigest(stream);
			logger.debug("Dodawanie certyfikatów do podpisu");
			CertificateChainChecker.addMandatedCertificates(stream, this.certificate, policy);
			// The new signer is identified by the certificate's issuer and serial number and signs
			// with privateKey over digestAlgorithm.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(certificate), digestAlgorithm, privateKey);
			logger.debug("Dodawanie atrybutów podpisanych");
			EtsiSignatureAttributes.addSignedAttributes2(signerInfo, policy, certificate, signProperties);
			stream.addSignerInfo(signerInfo);
			// Kept so afterComputeSignature checks and timestamps this signer rather than the
			// first one.
			this.signerInfo = signerInfo;
		} catch (Exception ex) {
			// The original exception stays in the inherited lastException; the thrown CMSException
			// carries only its message.
			lastException = ex;
			throw new CMSException(ex.getMessage());
		}
	}

	@Override
	protected void afterComputeSignature(SignedDataStream stream) throws CMSException {
		try {
			logger.debug("Sprawdzanie zgodności paramterów podpisu z polityką");
			// The policy check runs against the signer just added, not the signers already
			// present.
			EtsiSignaturePolicyChecker.checkSignaturePolicy(this.policy, stream, this.signerInfo, this.certificate, this.formatLevel, null, null, null);
			logger.debug("Dodawanie atrybutów niepodpisanych");
			// Timestamps are added before the verification that follows, which checks the signer
			// at the last index and expects it to be the one added here.
			EtsiSignatureAttributes.addTimeStampAttributes(stream, this.signerInfo, policy, addUnsignedAttributes, certificate, signProperties);
			// sprawdzenie poprawnosci ostatnio dodanego podpisu
			stream.verify(certificate.getPublicKey(), stream.getSignerInfos().length - 1);
		} catch (Exception ex) {
			lastException = ex;
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * A missing expected digest raises IllegalArgumentException, which beforeComputeSignature
	 * wraps in CMSException. Identical byte arrays pass; any difference in length or content
	 * throws UniETSIVerifyException.
	 */
	private void checkFirstSignatureDigest(SignedDataStream stream) throws UniETSIVerifyException, CMSException {
		if (expectedDigest == null) {
			throw new IllegalArgumentException("dataDigest is null");
		}
		
		byte[] firstSigHash = stream.getSignerInfos()[0].getSignedDigest();
		logger.debug("First signature hash: {}", HexUtil.bytesToHex(firstSigHash));
		logger.debug("Next signature hash:  {}", HexUtil.bytesToHex(this.expectedDigest));

		if (!Arrays.equals(firstSigHash, this.expectedDigest)) {
			throw new UniETSIVerifyException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
		}
	}

}
