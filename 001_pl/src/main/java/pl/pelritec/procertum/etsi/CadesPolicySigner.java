/*
 * Creates the first signature in a CMS signed-data stream under a signature policy. The
 * before-hook adds mandated certificates and a SignerInfo with policy-driven signed attributes.
 * The after-hook checks the result against the policy, adds timestamp attributes and verifies it.
 * Both hooks expect the new signer at index 0 of the stream.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

class CadesPolicySigner extends AbstractVerificationListener {
	private static final Logger logger = LoggerFactory.getLogger(CadesPolicySigner.class);
	X509Certificate certificate;
	PrivateKey privateKey;
	SignaturePolicy policy;
	private boolean addUnsignedAttributes = false;
	AlgorithmID digestAlgorithm;
	AlgorithmID signatureAlgorithm;
	int formatLevel = 1;

	/**
	 * Defaults to RSA with SHA-1 and registers that digest through the inherited
	 * setDigestAlgorithms.
	 */
	CadesPolicySigner() {
		signatureAlgorithm = AlgorithmID.rsaEncryption;
		digestAlgorithm = AlgorithmID.sha1;
		this.setDigestAlgorithms(new AlgorithmID[] { this.digestAlgorithm });
	}

	/**
	 * Applies the defaults first, then replaces digestAlgorithm, so setDigestAlgorithms is called
	 * again to register the caller's algorithm instead of SHA-1.
	 */
	public CadesPolicySigner(X509Certificate cert, PrivateKey privKey, int formatLevel, SignaturePolicy policy, boolean addUnsignedAttributes, AlgorithmID digestAlgorithm) {
		this();
		this.policy = policy;
		this.addUnsignedAttributes = addUnsignedAttributes;
		this.certificate = cert;
		this.digestAlgorithm = digestAlgorithm;
		this.privateKey = privKey;
		this.formatLevel = formatLevel;
		this.setDigestAlgorithms(new AlgorithmID[] { this.digestAlgorithm });
	}

	/**
	 * A null signatureAlgorithm keeps the rsaEncryption default.
	 */
	public CadesPolicySigner(X509Certificate cert, PrivateKey privKey, int formatLevel, SignaturePolicy policy, boolean addUnsignedAttributes, AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm) {
		this(cert, privKey, formatLevel, policy, addUnsignedAttributes, digestAlgorithm);
		if (signatureAlgorithm != null) {
			this.signatureAlgorithm = signatureAlgorithm;
		}
		this.setDigestAlgorithms(new AlgorithmID[] { this.digestAlgorithm });
	}

	@Override
	protected void beforeComputeSignature(SignedDataStream stream) throws CMSException {
		try {
			logger.debug("Dodawanie certyfikatów do podpisu");
			// Jesli certyfikat lub zwiazane z nim elementy maja byc umieszcone w podpisie 
			// zgodnie z polityką umiesc je w podpisie
			CertificateChainChecker.addMandatedCertificates(stream, this.certificate, policy);
			// Identified by the signing certificate's issuer and serial number; the stream
			// computes its signature with privateKey and digestAlgorithm.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(certificate), digestAlgorithm, privateKey);
			// dopisywanie podpisywanych atrybutów
			logger.debug("Dodawanie atrybutów podpisanych");
			EtsiSignatureAttributes.addSignedAttributes2(signerInfo, policy, certificate, signProperties);
			// dodanie podpisu do obiektu SignedDataStream, tak aby sygnatura zostala wygenerowana
			stream.addSignerInfo(signerInfo);
		} catch (Exception ex) {
			lastException = ex;
			throw new CMSException(ex.getMessage());
		}
	}

	@Override
	protected void afterComputeSignature(SignedDataStream stream) throws CMSException {
		// This read is outside the try, so if the stream holds no signer the index exception is
		// neither stored in lastException nor wrapped.
		SignerInfo signerInfo = stream.getSignerInfos()[0];
		try {
            logger.debug("Sprawdzanie zgodności parameterów podpisu z polityką podpisu");
            // Commons Lang toBoolean treats "true", "on" and "yes" as true in any case. A value of
            // "Yes" skips the policy check, while an absent property falls back to "false" and the
            // check runs.
            if (!BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck", "false"))) {
            	EtsiSignaturePolicyChecker.checkSignaturePolicy(this.policy, stream, stream.getSignerInfos()[0], this.certificate, this.formatLevel, signProperties, null, null);
            }
			logger.debug("Dodawanie atrybutów niepodpisanych");
			// Timestamps are added after the policy check, and index 0 is verified afterwards with
			// the certificate's public key.
			EtsiSignatureAttributes.addTimeStampAttributes(stream, signerInfo, policy, addUnsignedAttributes, certificate, signProperties);
			// sprawdzenie poprawnosci podpisu
			stream.verify(certificate.getPublicKey(), 0);
		} catch (Exception ex) {
			// Only the message reaches the CMSException; the full exception stays in
			// lastException.
			lastException = ex;
			throw new CMSException(ex.getMessage());
		}
	}

}
