/*
 * Signs, countersigns, inspects and verifies CMS signed data for the UniETSI interface, handing
 * the cryptographic work to SignatureCreator, SignatureVerifier2 and UniETSIUtils. Signing methods
 * reject null streams or certificates and a key that does not match the certificate, then use the
 * policy set through setSignaturePolicy or, if none, a default read once from a classpath resource
 * and cached in static fields shared by all instances. Qualified variants use the qualified
 * default, call CertificateUsage.checkIsInQualifiedPath and pass true onward. The instance's sign
 * and verify properties go to every call, and checked library exceptions are logged and rewrapped.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

/**
 * Implementacja interfejsu <code>UniETSI</code>.
 */
class UniETSIImpl implements UniETSI
{
	/**
	 * Logger dla tej klasy.
	 */
	private final static Logger logger = LoggerFactory.getLogger(UniETSIImpl.class);
	/**
	 * Polityka podpisu do stosowania (do tworzenia podpisu).
	 */
	SignaturePolicy signaturePolicy = null;
	/**
	 * Polityka podpisu do stosowania, w postaci tablicy bajtów (ASN.1),
	 * zwracana przez metodę <code>getSignaturePolicy()</code>.
	 */
	byte[] signaturePolicyBytes = null;
    /**
     * Ścieżka dla kwalifikowanej polityki podpisu
     */
    private final static String QUALIFIED_POLICY_PATH="policy/default_signing_qualified.spol";
    /**
     * Ścieżka dla nie-kwalifikowanej polityki podpisu
     */
    private final static String DEFAULT_POLICY_PATH="policy/default_signing.spol";
	/**
	 * Domyślna polityka kwalifikowana podpisu, wczytywana przy pierwszym użyciu.
	 */
	private static SignaturePolicy qualifiedPolicy = null;
	/**
	 * Domyślna polityka podpisu, wczytywana przy pierwszym użyciu.
	 */
	private static SignaturePolicy defaultPolicy = null;
	/**
	 * Właściwości podpisu.
	 */
	private SignProperties signProperties = new SignProperties();
	/**
	 * Właściwości weryfikacji.
	 */
	private VerifyProperties verifyProperties = new VerifyProperties();


	/**
	 * Adds a signature to the signed data read from data and writes the new structure to result.
	 * content goes to SignatureCreator.addSignature as given. The null and key-pair checks sit
	 * outside the try, so their IllegalArgumentException reaches the caller unwrapped.
	 */
	@Override
	public void addSign(InputStream data, InputStream content, X509Certificate certificate, PrivateKey privateKey, OutputStream result)
			throws IOException, PKIException {
		if (null == data) {
			throw new IllegalArgumentException("is is null");
		}
		if (null == certificate) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == result) {
			throw new IllegalArgumentException("os is null");
		}
		// Runs before any policy is loaded, so a key that does not belong to the certificate fails
		// without reading the policy resources.
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			// A policy set through setSignaturePolicy takes precedence over the default. For
			// example, after setSignaturePolicy(bytes) every call here uses that parsed policy and
			// the default resource is not read.
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				policy = loadSignaturePolicy(false);
			}
			// The non-qualified path only tests that the certificate allows digital signatures.
			// The resulting UniETSIException carries the subject and serial number text of the
			// rejected certificate.
			if(!CertificateUsage.isForDigitalSignature(certificate)) {
 				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
                        // false marks a non-qualified signature. signProperties is the instance's
                        // current object, so changes made through getSignProperties() apply here.
                        new SignatureCreator().addSignature(data, content, certificate, privateKey, policy, false, signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}

	/**
	 * Qualified form of addSign with the same argument checks. The fallback is the qualified
	 * policy resource, and the certificate is checked with checkIsInQualifiedPath instead of the
	 * digital signature usage test.
	 */
	@Override
	public void addSignQualified(InputStream data, InputStream content, X509Certificate certificate, PrivateKey privateKey, OutputStream result)
			throws IOException, PKIException {
		if (null == data) {
			throw new IllegalArgumentException("is is null");
		}
		if (null == certificate) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == result) {
			throw new IllegalArgumentException("os is null");
		}
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				// A policy set via setSignaturePolicy is used here as well, so the qualified
				// default is read only when none has been set.
				policy = loadSignaturePolicy(true);
			}
			// There is no isForDigitalSignature test on this path; any rejection of the
			// certificate comes from checkIsInQualifiedPath.
			CertificateUsage.checkIsInQualifiedPath(certificate);
                        // true marks the signature as qualified for SignatureCreator.
                        new SignatureCreator().addSignature(data, content, certificate, privateKey, policy, true, signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}

	/**
	 * Countersigns the signer picked by identifier inside the signed data read from data, and
	 * writes the new structure to result.
	 */
	@Override
	public void counterSign(InputStream data, String identifier, X509Certificate certificate, PrivateKey privateKey, OutputStream result)
			throws IOException, PKIException {
		if (null == data) {
			throw new IllegalArgumentException("is is null");
		}
		if (null == certificate) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == result) {
			throw new IllegalArgumentException("os is null");
		}
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				policy = loadSignaturePolicy(false);
			}
			if(!CertificateUsage.isForDigitalSignature(certificate)) {
 				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
                        // identifier is parsed with Integer.parseInt, so it must be a decimal
                        // integer string such as "0". A null value or "abc" raises
                        // NumberFormatException, which is not caught and reaches the caller as is.
                        new SignatureCreator().counterSign(data, certificate, privateKey, policy, false, Integer.parseInt(identifier), signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}
	
	/**
	 * Qualified countersignature with the same checks as counterSign. It uses the qualified
	 * default policy, runs checkIsInQualifiedPath in place of the usage check, and passes true to
	 * SignatureCreator.counterSign.
	 */
	@Override
	public void counterSignQualified(InputStream data, String identifier, X509Certificate certificate, PrivateKey privateKey, OutputStream result)
			throws IOException, PKIException {
		if (null == data) {
			throw new IllegalArgumentException("is is null");
		}
		if (null == certificate) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == result) {
			throw new IllegalArgumentException("os is null");
		}
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				policy = loadSignaturePolicy(true);
			}
			CertificateUsage.checkIsInQualifiedPath(certificate);
                        // The same identifier rule as in counterSign applies. The argument is
                        // parsed before counterSign is invoked, so a non-numeric string fails
                        // before anything is written.
                        new SignatureCreator().counterSign(data, certificate, privateKey, policy, true, Integer.parseInt(identifier), signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}

	/**
	 * Copies the signed content of an implicit signature to result. No signature check is made
	 * here.
	 */
	@Override
	public void getContent(InputStream signature, OutputStream result)
			throws UniETSIException, IOException 
		{
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		if (null == result) {
			throw new IllegalArgumentException("os is null");
		}
		try {
			SignedDataStream signed = new SignedDataStream(new ASN1InputStream(signature));
			// A detached signature has no embedded content to return, so it is rejected with
			// IllegalArgumentException. That exception is not converted into a UniETSIException.
			if (SignedDataStream.IMPLICIT != signed.getMode()) {
				throw new IllegalArgumentException("wymagany podpis wewnętrzny");
			}
			// Streams the encapsulated content from the parsed structure straight to result.
			IOUtils.copy(signed.getInputStream(), result);
		}
		catch (CMSParsingException ex) {
			logger.error("Błąd podczas wczytywania podpisu",ex);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	/**
	 * Returns the array last accepted by setSignaturePolicy, the same reference the caller passed,
	 * or null if none was accepted. The default policies loaded from resources are not returned
	 * here.
	 */
	@Override
	public byte[] getSignaturePolicy() {
		return signaturePolicyBytes;
	}

	@Override
	public SignatureType getSignatureType(InputStream signature)
			throws UniETSIException, IOException {
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		try {
			SignedDataStream signed = new SignedDataStream(new ASN1InputStream(
					signature));
			// Any mode other than IMPLICIT is reported as SignatureType.EXPLICIT.
			if (SignedDataStream.IMPLICIT == signed.getMode()) {
				return SignatureType.IMPLICIT;
			} else {
				return SignatureType.EXPLICIT;
			}
		} catch (CMSParsingException ex) {
			logger
					.error(
							"Błąd podczas wczytywania podpisu",
							ex);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	/**
	 * Zwraca domyślną politykę podpisu (kwalifikowaną lub nie), wczytując ją z zasobów przy pierwszym użyciu.
	 */
	private synchronized SignaturePolicy loadSignaturePolicy(boolean qualified)
			throws IOException, UniETSIException {
		SignaturePolicy policy = null;
		InputStream policyStream = null;
		if(qualified == true) {
			// Once qualifiedPolicy is set, later calls from any instance skip the resource and
			// return the same parsed object.
			if (qualifiedPolicy == null) {
				// The resource is looked up through this class's class loader by the relative path
				// QUALIFIED_POLICY_PATH.
				policyStream = getClass().getClassLoader().getResourceAsStream(QUALIFIED_POLICY_PATH);
				try {
					ASN1 asn1o = new ASN1(policyStream);
					qualifiedPolicy = new SignaturePolicy(
                                            asn1o.toASN1Object());
				} catch (CodingException ex) {
					logger
							.error(
									"Błąd podczas ustawiania polityki podpisu",
									ex);
					throw new UniETSIException(
							PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			policy = qualifiedPolicy;
		} else {
			// Same lazy load for the non-qualified default. The two caches are independent, so
			// loading one never loads the other.
			if (defaultPolicy == null) {
				policyStream = getClass().getClassLoader().getResourceAsStream(DEFAULT_POLICY_PATH);
				try {
					ASN1 asn1o = new ASN1(policyStream);
					defaultPolicy = new SignaturePolicy(
                                            asn1o.toASN1Object());
				} catch (CodingException ex) {
					logger
							.error(
									"Błąd podczas ustawiania polityki podpisu",
									ex);
					throw new UniETSIException(
							PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			policy = defaultPolicy;
		}
		// The URL and policy identifier are built only when debug logging is on, which keeps this
		// string work out of normal runs.
		if (logger.isDebugEnabled()) {
			logger.debug("Ustawiono politykę podpisu: " +PolicyInfoUtil.getPolicyURL(policy) +
					" (" + policy.getSignPolicyInfo().getSignPolicyIdentifier().getID() +")");
		}
		return policy;
	}

	/**
	 * Parses the bytes as an ASN.1 signature policy. When a parse step fails with CodingException,
	 * both fields keep their previous values and UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED is
	 * thrown.
	 */
	@Override
	public void setSignaturePolicy(byte[] policy) throws UniETSIException {
		// null clears the parsed policy, so the sign methods fall back to the built-in defaults
		// again.
		if (policy == null) {
			signaturePolicy = null;
			return;
		}
		try {
			ASN1 asn1o = new ASN1(policy);
			signaturePolicy = new SignaturePolicy(asn1o.toASN1Object());
			// The raw bytes are stored only after parsing succeeded, so getSignaturePolicy never
			// returns an array that failed to parse.
			signaturePolicyBytes = policy;
			if (logger.isDebugEnabled()) {
				logger.debug("Ustawiono politykę podpisu: " +PolicyInfoUtil.getPolicyURL(signaturePolicy) +
						" (" + signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier().getID() +")");
			}
		} catch (CodingException ex) {
			logger
					.error(
							"Błąd podczas ustawiania polityki podpisu",
							ex);
			throw new UniETSIException(
					PKIErrorCode.UNI_ETSI_LOADING_SIGNATURE_POLICY_FAILED);
		}
	}

	/**
	 * Reads the whole stream into memory and hands the bytes to the byte-array overload, which
	 * does the parsing and storing. The stream is read to its end but not closed here.
	 */
	@Override
	public void setSignaturePolicy(InputStream policyStream)
			throws UniETSIException, IOException {
		// A null stream clears the policy just as a null array does.
		if (policyStream == null) {
			signaturePolicy = null;
			return;
		}
		ByteArrayOutputStream policyBuff = new ByteArrayOutputStream();
		IOUtils.copy(policyStream,policyBuff);
		byte[] policy = policyBuff.toByteArray();
		setSignaturePolicy(policy);
	}

	/**
	 * Creates a new signature over data in implicit or explicit form. It uses the non-qualified
	 * default policy unless one was set.
	 */
	@Override
	public void sign(InputStream data, X509Certificate certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream result)
			throws IOException, UniETSIException, PKIException {
		if (data == null) {
			throw new IllegalArgumentException("is is null");
		}
		if (certificate == null) {
			throw new IllegalArgumentException("cert is null");
		}
		if (result == null) {
			throw new IllegalArgumentException("os is null");
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("privateKey is null");
		}
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				policy = loadSignaturePolicy(false);
			}
			if(!CertificateUsage.isForDigitalSignature(certificate)) {
 				throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));
			}
			// Maps the requested type to a SignedDataStream mode. EXPLICIT gives a detached
			// signature; any other value, such as IMPLICIT, keeps the default IMPLICIT mode with
			// the data embedded. signatureType must not be null, or equals throws
			// NullPointerException.
			int mode = SignedDataStream.IMPLICIT;
			if (signatureType.equals(SignatureType.EXPLICIT)) {
				mode = SignedDataStream.EXPLICIT;
			}
			
                        // Every checked exception from this call is logged and mapped to
                        // PKIException with EXTERNAL_EXCEPTION by the clauses below.
                        new SignatureCreator().sign(data, certificate, privateKey, mode, policy, false, signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (InvalidKeyException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchProviderException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (KeyStoreException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CodingException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}

	/**
	 * Qualified form of sign. It uses the qualified default policy, runs checkIsInQualifiedPath in
	 * place of the usage check, and passes true to SignatureCreator.sign; the mode mapping is the
	 * same.
	 */
	@Override
	public void signQualified(InputStream data, X509Certificate certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream result)
			throws IOException, UniETSIException, PKIException {
		if (data == null) {
			throw new IllegalArgumentException("data is null");
		}
		if (certificate == null) {
			throw new IllegalArgumentException("cert is null");
		}
		if (result == null) {
			throw new IllegalArgumentException("os is null");
		}
		if( !KeyUtils.isKeyPair(privateKey, certificate.getPublicKey() ))
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		try {
			SignaturePolicy policy;
			if (null != signaturePolicy) {
				policy = signaturePolicy;
			}
			else {
				policy = loadSignaturePolicy(true);
			}
			CertificateUsage.checkIsInQualifiedPath(certificate);
			int mode = SignedDataStream.IMPLICIT;
			if (signatureType.equals(SignatureType.EXPLICIT)) {
				mode = SignedDataStream.EXPLICIT;
			}			
                        new SignatureCreator().sign(data, certificate, privateKey, mode, policy, true, signProperties, result);
		}
		catch (CMSException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (InvalidKeyException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchProviderException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (KeyStoreException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CodingException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (CertificateException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
		catch (NoSuchAlgorithmException ex) {
			logger.error("Błąd podczas podpisywania",ex);
			throw new PKIException(ex,PKIErrorCode.EXTERNAL_EXCEPTION,ex.getClass().getName());
		}
	}

	/**
	 * Checks integrity only, by delegating to the three-argument overload with no output stream.
	 */
	@Override
	public void validate(InputStream signature, InputStream content)
			throws IOException, UniETSIException {
		this.validate(signature, content, null);
	}

	/**
	 * Checks integrity for the signer picked by signerIndex, which is passed on as a string to
	 * verifyIntegrity with no output stream. content may be null and is handed on as is.
	 */
	@Override
	public void validate(InputStream signature, String signerIndex,
			InputStream content) throws IOException, UniETSIException {
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		try {
			SignatureVerifier2 verifier = new SignatureVerifier2();
			verifier.verifyIntegrity(signature,content,null,signerIndex);
		} catch (CMSParsingException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CodingException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		}
		catch (PKIException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex);
		}
	}

	/**
	 * Checks integrity over all signers, with signerIndex null. result may be null and is handed
	 * to verifyIntegrity as the output stream.
	 */
	@Override
	public void validate(InputStream signature, InputStream content,
			OutputStream result) throws IOException, UniETSIException {
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		try {
			SignatureVerifier2 verifier = new SignatureVerifier2();
			verifier.verifyIntegrity(signature,content,result,null);
		} catch (CMSParsingException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CodingException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (UniETSIException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw ex;
		} catch (PKIException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		}
	}

	/**
	 * Full verification of all signers with validation data in the given format and no extra
	 * output. It goes through the five-argument overload, which reaches verifyInternal with
	 * signerIndex null.
	 */
	@Override
	public void verify(InputStream signature, InputStream content,
			ValidationDataFormat validationDataFormat, OutputStream result)
			throws IOException, PKIException {
		this.verify(signature,content,validationDataFormat,result,null);
	}

	/**
	 * Verification limited to the signer picked by signerIndex, with the extra output os set to
	 * null.
	 */
	@Override
	public void verify(InputStream signature, String signerIndex,
			InputStream content, ValidationDataFormat validationDataFormat, OutputStream result)
			throws IOException, PKIException {
		this.verifyInternal(signature,signerIndex,content,validationDataFormat,result,null);
	}

	/**
	 * Verification of all signers that also passes os, an extra output stream, to the verifier.
	 */
	@Override
	public void verify(InputStream signature, InputStream content,
			ValidationDataFormat validationDataFormat, OutputStream result,
			OutputStream os) throws IOException, PKIException {
		this.verifyInternal(signature,null,content,validationDataFormat,result,os);
	}

	/**
	 * Common body of the non-qualified verify overloads. signature, validationDataFormat and
	 * result are required. content, signerIndex and os may be null and are handed to
	 * SignatureVerifier2.verify together with qualified set to false and the instance's
	 * verifyProperties.
	 */
	public void verifyInternal(
			InputStream signature,
			String signerIndex,
			InputStream content,
			ValidationDataFormat validationDataFormat,
			OutputStream result,
			OutputStream os)
					throws IOException, PKIException {
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}
		if (validationDataFormat == null) {
			throw new IllegalArgumentException("validationDataFormat is null");
		}
		if (result == null) {
			throw new IllegalArgumentException("os is null");
		}
		try {
			SignatureVerifier2 verifier = new SignatureVerifier2();
			// verifyProperties is read at call time, so the object last set through
			// setVerifyProperties applies.
			verifier.verify(signature, content, validationDataFormat, false,verifyProperties, result, os, signerIndex);
		} catch (CMSParsingException ex) {
			logger
			.error(
					"Błąd podczas weryfikacji podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException ex) {
			logger
			.error(
					"Błąd podczas weryfikacji podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException ex) {
			logger
			.error(
					"Błąd podczas weryfikacji podpisu",
					ex);
			throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);			
		} catch (CertificateExpiredException ex) {
			logger
			.error(
					"Błąd podczas weryfikacji podpisu",
					ex);
			throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);			
		}
	}
	
	/**
	 * Qualified verification of all signers without extra output, via the six-argument overload.
	 */
	@Override
	public void verifyQualified(InputStream signature, InputStream content,
			ValidationDataFormat validationDataFormat, OutputStream result)
			throws PKIException, IOException {
		this.verifyQualified(signature,null,content,validationDataFormat,result,null);
	}

	/**
	 * Qualified verification of the one signer picked by signerIndex, via the six-argument
	 * overload with os null.
	 */
	@Override
	public void verifyQualified(InputStream signature, String signerIndex,
			InputStream content, ValidationDataFormat validationDataFormat,
			OutputStream result) throws PKIException, IOException {
		this.verifyQualified(signature,signerIndex,content,validationDataFormat,result,null);
	}

	/**
	 * Counterpart of verifyInternal with qualified set to true. The argument rules and exception
	 * mapping are the same; only the logged message differs.
	 */
	@Override
	public void verifyQualified(InputStream signature, String signerIndex,
			InputStream content, ValidationDataFormat validationDataFormat,
			OutputStream result, OutputStream os) throws PKIException,
			IOException {
		if (signature == null) {
			throw new IllegalArgumentException("signature is null");
		}
		if (validationDataFormat == null) {
			throw new IllegalArgumentException("validationDataFormat is null");
		}
		if (result == null) {
			throw new IllegalArgumentException("os is null");
		}
		
		try {
			SignatureVerifier2 verifier = new SignatureVerifier2();
			verifier.verify(signature, content, validationDataFormat, true,
					verifyProperties, result, os, signerIndex);
		} catch (CMSParsingException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (CMSException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex,PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);
		} catch (NoSuchAlgorithmException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);			
		} catch (CertificateExpiredException ex) {
			logger
			.error(
					"Błąd podczas sprawdzania integralności podpisu",
					ex);
			throw new UniETSIException(ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR);			
		}

	}
	
	/**
	 * Qualified verification of all signers that also passes os to the verifier.
	 */
	@Override
	public void verifyQualified(InputStream signature, InputStream content,
			ValidationDataFormat validationDataFormat, OutputStream result, OutputStream os)
			throws PKIException, IOException {
		this.verifyQualified(signature,null,content,validationDataFormat,result,os);
	}

	/**
	 * Returns the list built by SignatureVerifier2.parseSignatures from the signed data, exposed
	 * through the List<SignatureInfo> interface.
	 */
	@Override
	public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		SignatureInfoList signatureList = new SignatureInfoList();
		try {
			SignatureVerifier2 verifier = new SignatureVerifier2();
			signatureList = verifier.parseSignatures(signature);						
		}
		catch (CodingException ex) {
			logger.error("Błąd podczas tworzenia drzewa sygnatur",ex);
			throw new IOException(ex.getMessage());
		} catch (CMSException ex) {
			logger.error("Błąd podczas tworzenia drzewa sygnatur",ex);
			throw new PKIException(ex);					
		}
		return signatureList;
	}
	
	/**
	 * Stores the given object itself. Later changes to it, or to the object returned by
	 * getSignProperties, affect the next signing call.
	 */
	@Override
	public void setSignProperties(SignProperties properties) {
		signProperties = properties;
	}
	
	@Override
	public SignProperties getSignProperties() {
		return signProperties;
	}
	
	/**
	 * Returns the live object used by the verify methods, initially a fresh VerifyProperties.
	 * Changes made to it apply to later verifications.
	 */
	@Override
	public VerifyProperties getVerifyProperties() {
		return verifyProperties;
	}


   /**
    * Ustawia właściwości do weryfikacji podpisu.
    * @param verifyProperties właściwości weryfikacji
    * @see #getVerifyProperties()
    */
	@Override
	public void setVerifyProperties(VerifyProperties verifyProperties) {
		this.verifyProperties = verifyProperties;
	}


	/**
	 * Passes both streams to UniETSIUtils.checkContentDigest. Both are required here, unlike
	 * content in validate.
	 */
	@Override
	public void checkDataAndSignature(InputStream signature, InputStream document)
			throws IOException, PKIException {
		if (null == signature) {
			throw new IllegalArgumentException("signature is null");
		}
		if (null == document) {
			throw new IllegalArgumentException("document is null");
		}
		try {
			UniETSIUtils.checkContentDigest(signature, document);
		} 
		catch (NoSuchAlgorithmException ex) {
			throw new PKIException(ex);
		}
	}
}
