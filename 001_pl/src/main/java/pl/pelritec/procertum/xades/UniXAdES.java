/*
 * Declares a signing and checking service for XML signatures. Documents come in as an InputStream
 * or URI, and signing, verifying and getContent write their results to an OutputStream the caller
 * supplies. Signing calls take the signer as an X509Certificate with its matching PrivateKey on
 * each call. The methods fall into groups: creating signatures, adding a signature or
 * counter-signature to already signed input, validating or verifying, reading parts back out of a
 * signed document, and setting a signature policy and sign and verify properties. Signing, adding,
 * counter-signing and verifying each come in plain and Qualified forms with matching parameter
 * lists, while validate has no Qualified form.
 */
package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Instances come from UniXAdESFactory.getInstance, which builds a new object on each call. The
 * many overloads mostly differ in argument order or in whether trailing ReferenceDataSource or URI
 * values are passed as varargs.
 */
public interface UniXAdES {

	/**
	 * Reference... accepts zero or more references. A call that passes none gives the
	 * implementation an empty array, while a literal null argument gives it a null array, so these
	 * two cases reach the method as different values.
	 */
	void sign(X509Certificate signersCert, PrivateKey signersKey, OutputStream output, Reference... references) throws IOException, PKIException;
	
	void signQualified(X509Certificate signersCert, PrivateKey signersKey, OutputStream output, Reference... references) throws IOException, PKIException;
	
	/**
	 * Declares UniTSTException and UniXAdESException besides PKIException. Because
	 * UniXAdESException extends PKIException, a caller that catches both must list
	 * UniXAdESException first, or the compiler rejects the later catch as unreachable.
	 */
	void addSign(InputStream inputFile, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignQualified(InputStream inputFile, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void validate(InputStream inputSignedDocument, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * Takes the same parameter types as the next overload in swapped order, so the static type at
	 * each position decides which one is bound. Swapping the String and the stream by mistake
	 * silently picks the sibling instead of failing to compile.
	 */
	void validate(String signatureId, InputStream inputSignedDocument, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(InputStream inputSignedDocument, String signatureId, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(String signatureId, InputStream inputSignedDocument, String newSignatureId, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * Unlike validate, verify takes a ValidationDataFormat and an OutputStream. Validate returns
	 * void and takes no output stream, so its signature leaves a thrown exception as its only way
	 * to report back to the caller.
	 */
	void verify(InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream inputSignedDocument, String signatureId, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, String signatureId, ValidationDataFormat validationDataFormat, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * The signXML forms taking an InputStream input and a URI input are otherwise identical, so
	 * the static type of the first argument alone selects which one runs.
	 */
	void signXML(InputStream input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signXML(URI input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	/**
	 * With a literal null as the second argument, this call is ambiguous against the signaturePath
	 * overload, which has a URI in that slot. The null must be cast to String or URI.
	 */
	void signXML(InputStream input, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signXML(URI input, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signXML(InputStream inputFile, URI signaturePath, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signXML(InputStream inputFile, URI signaturePath, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	/**
	 * The only signXML form without a single input document. Its URI varargs come last, so a call
	 * that lists no paths still compiles and hands the implementation an empty array.
	 */
	void signXML(X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output, URI... signaturePaths) throws IOException, PKIException;
	
	/**
	 * signBinary repeats the signXML shapes, except that no overload takes a documentId.
	 */
	void signBinary(InputStream input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signBinary(URI input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signBinary(InputStream inputFile, URI signaturePath, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signBinary(X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output, URI... signaturePaths) throws IOException, PKIException;
	
	/**
	 * Declares UniCertificateStoreManagerException, which plain signXML does not. Changing a call
	 * from signXML to this form therefore needs a new catch or throws clause.
	 */
	void signXMLQualified(InputStream input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signXMLQualified(URI input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signXMLQualified(InputStream input, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signXMLQualified(URI input, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signXMLQualified(InputStream inputFile, URI signaturePath, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, PKIException;
	
	void signXMLQualified(InputStream inputFile, URI signaturePath, String documentId, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signXMLQualified(X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output, URI... signaturePaths) throws IOException, PKIException;
	
	void signBinaryQualified(InputStream input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signBinaryQualified(URI input, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signBinaryQualified(InputStream inputFile, URI signaturePath, X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output) throws IOException, UniCertificateStoreManagerException, PKIException;
	
	void signBinaryQualified(X509Certificate signersCert, PrivateKey signersKey, SignatureType signatureType, OutputStream output, URI... signaturePaths) throws IOException, PKIException;
	
	void counterSign(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void counterSign(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	/**
	 * counterSignQualified lists UniCertificateStoreManagerException where counterSign lists
	 * UniTSTException, so catch clauses written for one pair do not carry over to the other.
	 */
	void counterSignQualified(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void counterSignQualified(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	/**
	 * A call passing only these four arguments binds here, not to the ReferenceDataSource varargs
	 * overload below, because Java tries fixed-arity matches before variable-arity ones. For
	 * example, addSignXML(in, cert, key, out) never reaches the varargs form with an empty array.
	 */
	void addSignXML(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXML(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	/**
	 * Takes two InputStream parameters in a row, so swapping the signed document and the signature
	 * file still compiles. Only their position tells the implementation which is which.
	 */
	void addSignXML(InputStream inputSignedDocument, InputStream inputSignatureFile, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXML(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXML(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream inputSignedDocument, InputStream inputSignatureFile, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream inputSignedDocument, InputStream inputSignatureFile, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	/**
	 * These ReferenceDataSource forms declare UniTSTException, while the three forms above declare
	 * UniCertificateStoreManagerException instead, so moving a call between them changes which
	 * checked exceptions must be handled. addSignBinaryQualified follows the same split.
	 */
	void addSignXMLQualified(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream inputSignedDocument, InputStream inputSignatureFile, X509Certificate signersCert, PrivateKey signersKey, OutputStream output) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream inputSignedDocument, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream inputSignedDocument, String signatureId, X509Certificate signersCert, PrivateKey signersKey, OutputStream output, ReferenceDataSource... externalReferences) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	/**
	 * validate(in) resolves to this fixed-arity form rather than to the varargs form with an empty
	 * ReferenceDataSource array, since fixed-arity candidates are tried first.
	 */
	void validate(InputStream inputSignedDocument) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * validate(null, in) does not compile. Both this form and the form taking two InputStreams
	 * match, and neither String nor InputStream is more specific, so a cast is required.
	 */
	void validate(String signatureId, InputStream inputSignedDocument) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(InputStream inputSignedDocument, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * The signed document comes first and the data file second. Both are InputStreams, so reversed
	 * arguments compile and reach the implementation swapped.
	 */
	void validate(InputStream inputSignedDocument, InputStream dataFile) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(InputStream inputSignedDocument, InputStream dataFile, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(String signatureId, InputStream inputSignedDocument, String newSignatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(String signatureId, InputStream inputSignedDocument, InputStream dataFile) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(String signatureId, InputStream inputSignedDocument, InputStream dataFile, String newSignatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream inputSignedDocument, String signatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream inputSignedDocument, String newSignatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream inputSignedDocument, InputStream dataFile, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream inputSignedDocument, InputStream dataFile, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * The String here sits after dataFile, whereas the String-first verify forms put an identifier
	 * before the signed document. The position of each String decides which overload is bound.
	 */
	void verify(InputStream inputSignedDocument, InputStream dataFile, String newSignatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream inputSignedDocument, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, String signatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream inputSignedDocument, String newSignatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, InputStream dataFile, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream inputSignedDocument, InputStream dataFile, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream inputSignedDocument, InputStream dataFile, String newSignatureId, ValidationDataFormat validationDataFormat, OutputStream output) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	byte[] getSignaturePolicy();
	
	/**
	 * The policy can be supplied as raw bytes or read from a stream. Both setters declare
	 * UniXAdESException, while getSignaturePolicy declares no exception.
	 */
	void setSignaturePolicy(byte[] signaturePolicy) throws UniXAdESException;
	
	void setSignaturePolicy(InputStream signaturePolicyInput) throws UniXAdESException;
	
	/**
	 * Unlike the signing methods, this and the following accessors take no certificate or key.
	 * They take only the signed input and, for some, identifiers or an output stream.
	 */
	List<SignatureInfo> getSignatures(InputStream signedXML) throws IOException, PKIException;
	
	XMLObject getXMLObjectById(InputStream signedXML, String id) throws IOException, PKIException;
	
	void getContent(InputStream signedXML, OutputStream output) throws IOException, PKIException;
	
	/**
	 * The narrower form of getContent takes signatureId and objectId as two plain Strings in that
	 * order, so swapping them still compiles.
	 */
	void getContent(InputStream signedXML, String signatureId, String objectId, OutputStream output) throws IOException, PKIException;
	
	/**
	 * Takes the data file first and the signature second, the reverse of
	 * validate(inputSignedDocument, dataFile) above. Both are InputStreams, so mixing up the two
	 * orders compiles without warning.
	 */
	void checkDataAndSignature(InputStream dataFile, InputStream signatureFile) throws IOException, PKIException;
	
	/**
	 * Each list element is a separate byte array, and the interface offers no text form for these
	 * values.
	 */
	List <byte[]> getOCSPValues(InputStream signedXML) throws IOException, PKIException;
	
	/**
	 * No signing or verifying method takes SignProperties or VerifyProperties as a parameter, so
	 * these setters are the interface's only way to supply them. The getters read back whatever an
	 * implementation holds.
	 */
	void setSignProperties(SignProperties signProperties);
	
	SignProperties getSignProperties();
	
	void setVerifyProperties(VerifyProperties verifyProperties);
	
	VerifyProperties getVerifyProperties();
	
}
