package pl.pelritec.procertum.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;

/**
 * Signing and verification of PDF documents.
 * 
 *
 */
public interface UniPDF {

    /**
     * Profile name for basic electronic signature.
     */
	String PADES_PROFILE_BASIC = "Basic";

    /**
     * Profile name for enhanced electronic signature.
     */
    String PADES_PROFILE_ENHANCED = "Enhanced";

    /**
	 * Sign PDF document.
	 * @param in Input PDF document to be signed.
	 * @param x509 A certificate that will be used to sign.
	 * @param pk Signing key that will be used to sign.
	 * @param out The signed document output (PDF).
	 * @throws IllegalArgumentException - if the input argument has improper format.
	 * @throws IOException - if processing fails because of I/O issues.
	 * @throws UniPDFException - if no signature created.
	 */
	void sign(InputStream in, X509Certificate x509, PrivateKey pk, OutputStream out) throws IllegalArgumentException, IOException, UniPDFException;

	/**
	 * Sign PDF document with a qualified signature.
	 * @param in Input PDF document to be signed.
	 * @param x509 A certificate that will be used to sign.
	 * @param pk Signing key that will be used to sign.
	 * @param out The signed document output (PDF).
	 * @throws IllegalArgumentException - if the input argument has improper format.
	 * @throws IOException  - if processing fails because of I/O issues.
	 * @throws UniPDFException - if no signature created.
	 */
	void signQualified(InputStream in, X509Certificate x509, PrivateKey pk, OutputStream out) throws IllegalArgumentException, IOException, UniPDFException;
	
	/**
	 * Signing PDF previously signed document.
	 * @param in Input PDF document to be signed.
	 * @param x509 A certificate that will be used to sign.
	 * @param pk Signing key that will be used to sign.
	 * @param out The signed document output (PDF).
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException - thrown if no signature created.
	 */
	void addSign(InputStream in, X509Certificate x509, PrivateKey pk, OutputStream out) throws IOException, UniPDFException;
	
	/**
	 * Signing PDF previously signed document with a qualified signature.
	 * @param in Input PDF document to be signed.
	 * @param x509 A certificate that will be used to sign.
	 * @param pk Signing key that will be used to sign.
	 * @param out The signed document output (PDF).
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException - thrown if no signature created.
	 */
	void addSignQualified(InputStream in, X509Certificate x509, PrivateKey pk, OutputStream out) throws IOException, UniPDFException;
	
	/**
	 * Validates all signatures within PDF document using an embedded OCSP response or CRL.
	 * @param in Input PDF document to be validated.
	 * @throws IllegalArgumentException - if the input argument has improper format.
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an embedded revocation data validation failure occurs.
	 */
	void validate(InputStream in) throws IllegalArgumentException, IOException, UniPDFException;
	
	/**
	 * Validates given signature within PDF document using an embedded OCSP response or CRL.
     * 
	 * @param in Input PDF document to be validated.
	 * @param signatureName the name of signature hat will be validated.
	 * @throws IllegalArgumentException - if the input argument has improper format.
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an embedded revocation data validation failure occurs.
	 */
	void validate(InputStream in, String signatureName) throws IllegalArgumentException, IOException, UniPDFException;
	
	/**
	 * Esential PDF features verification.
	 * @param input Input PDF document to be verified.
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an error occurs.
	 */
	void verify(InputStream input) throws IOException, UniPDFException;
	
	/**
	 * Esential PDF Features and Corresponding Signature Verification.
	 * @param input Input PDF document to be verified.
	 * @param signatureName name of the signture that will be verifyfied
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an error occurs.
	 */
	void verify(InputStream input, String signatureName) throws IOException, UniPDFException;
	
	/**
	 * Essential PDF Features with Qualified Signature Verification.
	 * @param in Input PDF document to be verified.
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an error occurs.
	 */
	void verifyQualified(InputStream in) throws IOException, UniPDFException;

	/**
	 * Essential PDF Features with Qualified Signature Verification.
	 * @param in Input PDF document to be verified.
	 * @param signatureName name of the signture that will be verifyfied
	 * @throws IOException Thrown if processing fails because of I/O issues.
	 * @throws UniPDFException Thrown if an error occurs.
	 */
	void verifyQualified(InputStream in, String signatureName) throws IOException, UniPDFException;

	/**
	 * Verifying signature with extending validation data.
	 * 
	 * @param in InputStream with container to be verified.
	 * @param signatureName name of the signture that will be verifyfied
	 * @param format of validation data.
	 * @param out OutputStream of document with signature with extended validation data.
	 * @throws UniPDFException - if no signature created or if certificate doesn't exist.
	 */
	void verify(InputStream in, String signatureName, ValidationDataFormat format, OutputStream out) throws UniPDFException;
	
	/**
	 * Verifying container with extending validation data.
	 * 
	 * @param in InputStream with container to be verified.
	 * @param format of validation data.
	 * @param out OutputStream of document with signature with extended validation data.
	 * @throws UniPDFException - if no signature created or if certificate doesn't exist.
	 */
	void verify(InputStream in, ValidationDataFormat format, OutputStream out) throws UniPDFException;

	/**
	 * Verifying if signature is qualified with extending validation data.
	 * 
	 * @param in InputStream with container to be verified.
	 * @param signatureName name of the signture that will be verifyfied
	 * @param format of validation data.
	 * @param out OutputStream of document with signature with extended validation data.
	 * @throws UniPDFException - if no signature created or if certificate doesn't exist.
	 */
	void verifyQualified(InputStream in, String signatureName, ValidationDataFormat format, OutputStream out) throws UniPDFException;
	
	/**
	 * Verifying if signatures are qualified with extending validation data.
	 * 
	 * @param in InputStream with container to be verified.
	 * @param format of validation data.
	 * @param out OutputStream of document with signature with extended validation data.
	 * @throws UniPDFException - if no signature created or if certificate doesn't exist.
	 */
	void verifyQualified(InputStream in, ValidationDataFormat format, OutputStream out) throws UniPDFException;
	
	/**
	 * Allows to set custom settings for signature ocreation.
	 * @param pdfProperties signing settings
	 */
	void setSignProperties(SignProperties pdfProperties);

	/**
	 * Gets settings used to produce signatures.
	 * @return signing settings.
	 */
	SignProperties getSignProperties();

	/**
	 * Allows to gather specific verification settings.
	 * @param pdfProperties verification settings
	 */
	void setVerifyProperties(VerifyProperties pdfProperties);

	/**
	 * Gets settings used to verify signatures.
	 * @return verification settings.
	 */
	VerifyProperties getVerifyProperties();
 
	/**
     * Parse signature, allows to get all signature information.
     * 
     * @param source inputstream of container to be parsed
     * @return information about all signatures in container.
     * @throws IOException     - if processing fails because of I/O issues.
     * @throws UniPDFException - if parse fail.
     */
    List<SignatureInfo> getSignatures(InputStream source) throws IllegalArgumentException, IOException, UniPDFException;

    /**
     * @return Signature policy identifier CMS signed attribute while signing document or null if not present.
     */
    byte[] getSignaturePolicy();

    /**
     * @param signPolicy Signature policy identifier CMS signed attribute used while signing document.
     */
    void setSignaturePolicy(byte[] signPolicy) throws UniPDFException;

    /**
	 * Allows to add timestamp directly to container.
	 * 
	 * @param inContainer document or meta data to be signed or timestamped.
	 * @param outContainer document or meta data with added timestamp.
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws UniPDFException
	 */
	void addDocumentTimeStamp (InputStream inContainer, OutputStream outContainer) throws IllegalArgumentException, IOException, UniPDFException;

}
