/*
 * Verifies XAdES signatures in an XML document. The constructor parses the input once. Each public
 * verify call finds a signature element, unmarshals it with the IAIK provider, binds the caller's
 * data sources to its references and checks them, then passes the element to verifyElement, which
 * subclasses carry through verifySignatureElement. Per-signature state lives in fields that
 * resetState clears before each signature: the signature, its two contexts, the signer
 * certificate, and the certificates, CRLs and OCSP responses gathered while checking its path. One
 * instance therefore verifies signatures one after another, and calls on it must not overlap. The
 * protected helpers check the certificate paths of the signer and of time-stamp authorities
 * against the policy, enforce the caution period, and match CompleteCertificateRefs against a path
 * or against CertificateValues.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;
import pl.pelritec.procertum.xades.SignatureUtil.ReferenceType;
import pl.pelritec.procertum.xades.SignatureUtil.SignatureNode;

/**
 * Abstract base class: subclasses supply verifySignatureElement and read the per-signature fields
 * that are set up here.
 */
abstract class XAdESSignatureVerifier2 {

	protected static final Logger logger = LoggerFactory.getLogger(XAdESSignatureVerifier2.class);
	/**
	 * Read once when the class loads, defaulting to false. It turns on reference caching and IAIK
	 * debug output in every context this class builds.
	 */
	protected static boolean debugMode = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
	/**
	 * Destination of the IAIK debug output: standard output, unless the static block below opens
	 * the configured file.
	 */
	protected static OutputStream debugStream = System.out;
	/**
	 * Starts as XADES, and nothing in this class changes it.
	 */
	protected ValidationDataFormat validationDataFormat = ValidationDataFormat.XADES;
	/**
	 * The parsed signature document, set once by the constructor and shared by every verify call
	 * and by writeDocument.
	 */
	protected Document document = null;
	/**
	 * Built by createExtensionContext for the current signature. It is null from resetState until
	 * setup ends.
	 */
	protected DOMExtensionContext extensionContext = null;
	/**
	 * Validation context of the current signature, rooted at its element, with a base URI taken
	 * from the file path.
	 */
	protected DOMValidateContext validateContext = null;
	/**
	 * The unmarshalled signature now being verified; null after resetState.
	 */
	protected XAdESSignature signature = null;
	/**
	 * Replaced by the constructor's argument, which the constructor also stores in properties.
	 */
	protected  VerifyProperties verifyProperties = new VerifyProperties();
	/**
	 * Makes verifySigningCertificate build and check the path once per signature. resetState and
	 * verifySignerCertificateAtTime clear it.
	 */
	protected boolean certificateVerified = false;
	/**
	 * resetState sets this to null, while verifySigningCertificate, checkCompleteCertificateRefs
	 * and collectValidationData all read it, so it must be assigned before any of them runs.
	 */
	protected X509Certificate signerCertificate;
	/**
	 * Together with crls and ocspResponses, holds the data that verifyCertificationPath2 gathers
	 * while the signer's path is checked. All three become new empty lists on each resetState.
	 */
	protected List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	protected List<X509CRL> crls = new ArrayList<X509CRL>();
	protected List<byte[]> ocspResponses = new ArrayList<byte[]>();
	/**
	 * Records which verification tasks succeeded. resetState swaps in a new list, so a list
	 * obtained earlier from getCheckList stays the old one.
	 */
	private SigVerCheckList checkList = new SigVerCheckList();
	/**
	 * Data sources of the current signature, keyed by reference Id or URI by
	 * mapDataSourcesToReferences. Stays null for nested signatures.
	 */
	protected Map<String, ReferenceDataSource> dataSources;
	/** Names the verifiers further down the chain read: the same signature, context and settings. */
	protected final XAdESPolicyChecker policyChecker = new XAdESPolicyChecker();
	/**
	 * Aliases copied from the fields above: properties by the constructor, and signatureInfo, the
	 * three contexts and validationValuesContext by verifyElement. They hold the references
	 * current at the moment of copying, so a field reassigned later is not seen here until the
	 * next copy.
	 */
	protected VerifyProperties properties;
	protected ValidationDataFormat dataFormat, format;
	protected XAdESSignature signatureInfo;
	protected DOMValidateContext verificationContext, validationContext, context;
	protected DOMExtensionContext validationValuesContext;
	/**
	 * Digest algorithm URI that the constructor reads from the verify properties.
	 */
	protected String digestAlgorithm;
	/** Filled by collectValidationData. */
	protected CertificationPath signerCertificationPath;
	/**
	 * Together with revocationOcspResponses, filled by collectValidationData, which replaces both
	 * with fresh lists on every call. resetState does not touch them.
	 */
	protected List<X509CRL> revocationCrls = new ArrayList<X509CRL>();
	protected List<byte[]> revocationOcspResponses = new ArrayList<byte[]>();
	
	static {
		// A blank or absent file name keeps debug output on standard output.
		String debugFileName = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", "");
		// If the named file cannot be opened, the error is logged and standard output stays in
		// use.
		if (!StringUtils.isBlank(debugFileName)) {
			try {
				debugStream = new FileOutputStream(debugFileName);
			} catch (FileNotFoundException e) {
				logger.error("", e);
			}
		}
	}
	
	/**
	 * Binds each caller data source to a reference key, the reference Id or URI, in two passes.
	 * Sources that name an Id or URI are bound first, then unnamed sources go in order to the
	 * references still unbound. Example: references r1 (Id "a"), r2 (URI "doc.xml") and r3, with
	 * sources s1 (Id "a") and unnamed s2 and s3. s1 is keyed "a" and r1 leaves the pool; s2 then
	 * goes to r2 under "doc.xml" and s3 to r3 under its Id or URI.
	 */
	private Map<String, ReferenceDataSource> mapDataSourcesToReferences(	XAdESSignature signature, 
																			Map<Reference, Map<String, String>> namespaces, 
																			ReferenceDataSource ... dataSources) 
	throws IOException, SAXException, ParserConfigurationException {

		// Result map. A later source for the same key replaces an earlier one.
		Map<String, ReferenceDataSource> dss = new HashMap<String, ReferenceDataSource>();
		Reference r;

		logger.debug("Przetwarzanie źródeł danych o określonym identyfikarorze referencji");
		for (ReferenceDataSource dataSource : dataSources) {
			String referenceId = dataSource.getReferenceID();
			String referenceUri = dataSource.getReferenceURI();

			// The Id takes precedence: a source with both an Id and a URI is looked up by Id only.
			if (!StringUtils.isEmpty(referenceId)) {
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", dataSource.getReferenceID(), dataSource.getReferenceURI());
				r = SignatureUtil.findEnvelopedReferenceById(signature, referenceId);
				// An Id that no reference carries is a caller error and aborts the whole
				// verification with IllegalArgumentException.
				if (null == r) {
					String errorMessage = "There is no Reference with Id " + referenceId + " in XAdES signature";
					logger.error(errorMessage);
					throw new IllegalArgumentException(errorMessage);
				}
				ReferenceType referenceType = SignatureUtil.determineReferenceType(r, document);
				// References classed ENVELOPED take no outside source, so naming one is rejected.
				if (ReferenceType.ENVELOPED == referenceType) {
					logger.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
					throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
				}
				logger.debug("Dodawanie źródła danych do mapy");
				dss.put(referenceId, dataSource);
			} else if (!StringUtils.isEmpty(referenceUri)) {
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", dataSource.getReferenceID(), dataSource.getReferenceURI());
				r = SignatureUtil.findReferenceByUri(signature, referenceUri);
				if (null == r) {
					String errorMessage = "There is no Reference with URI " + referenceUri + " in XAdES signature";
					logger.error(errorMessage);
					throw new IllegalArgumentException(errorMessage);
				}
				ReferenceType referenceType = SignatureUtil.determineReferenceType(r, document);
				if (ReferenceType.ENVELOPED == referenceType) {
					logger.error("Nie można przekazywać źródeł danych dla referencji typu ENVELOPED");
					throw new IllegalArgumentException("Can not specify data sources for ENVELOPED references");
				}
				logger.debug("Dodawanie źródła danych do mapy");
				dss.put(referenceUri, dataSource);
			}
		}
		// Pool for unnamed sources: the references SignatureUtil returns, minus those already
		// bound by Id or URI and those of type ENVELOPED. Removal through the iterator keeps the
		// list's order.
		List<Reference> envelopedReferences = SignatureUtil.getEnvelopedReferences(signature);
		Iterator<Reference> iterator = envelopedReferences.iterator();
		while (iterator.hasNext()) {
			Reference reference = iterator.next();
			// Every key put above is a non-empty string, so a null Id finds nothing and the
			// reference falls through to the URI test.
			if (null != dss.get(reference.getId())) {
				iterator.remove();
			} else if (null != dss.get(reference.getURI())) {
				iterator.remove();
			} else {
				ReferenceType referenceType = SignatureUtil.determineReferenceType(reference, document);
				if (referenceType == ReferenceType.ENVELOPED) {
					iterator.remove();
				}
			}
		}

		// sources without an id or URI are assigned to the remaining references in order
		logger.debug("Przetwarzanie źródeł danych o nieokreślonym identyfikatorze referencji");
		// Second pass over the same sources; only sources with neither an Id nor a URI are handled
		// here.
		for (ReferenceDataSource dataSource : dataSources) {
			String referenceId = dataSource.getReferenceID();
			String referenceUri = dataSource.getReferenceURI();

			if (	StringUtils.isEmpty(referenceId) 
					&& StringUtils.isEmpty(referenceUri)) {
				logger.debug("Analiza źródła danych referenceId: {} referenceURI: {} ", dataSource.getReferenceID(), dataSource.getReferenceURI());
				// Passing more unnamed sources than there are unbound references is rejected.
				if (	envelopedReferences.size() == 0) {
					logger.error("Podpis zawiera mniej referencji niż przekazano źródeł danych");
					throw new IllegalArgumentException("There is not such reference in XAdES signature");
				} 
				// Always takes the first reference left, so unnamed sources bind in the order the
				// caller passed them.
				r = envelopedReferences.get(0);
				// Keyed by the reference's Id when present, otherwise by its URI. Either way the
				// reference is removed from the pool below.
				if (StringUtils.isNotEmpty(r.getId())) {
					logger.debug("Dodawanie źródła danych o id: {} do mapy", r.getId());
					dss.put(r.getId(), dataSource);
				} else if (StringUtils.isNotEmpty(r.getURI())) {
					logger.debug("Dodawanie źródła danych o URI: {} do mapy", r.getURI());
					dss.put(r.getURI(), dataSource);
				} 
				envelopedReferences.remove(r);
			}
		}

		return dss;
	}
	
	/**
	 * Checks that the data read from stream, after the reference's own transforms, digests to the
	 * reference's stored DigestValue. Returns true only when the two byte arrays are equal.
	 */
	private boolean verifyReferenceData(Reference reference, Document document, InputStream stream, Map<String, String> namespacePrefixes) throws IOException, PKIException {

		try {
			logger.debug("Rozpoczęcie testowania zgodności danych i referencji id: " + reference.getId());
			
			HashMap<String, String> namespaces = new HashMap<String, String>();
			TransformService transformService;
			
			logger.debug("Pobranie obiektu reprezentującego dane podpisane referencją, zbudowanego na podstawie przekazanych danych");
			// Builds the data object from stream and can add namespace prefixes to namespaces. A
			// null result means there is nothing to compare and counts as a match.
			Data data = SignatureUtil.dereferenceData(reference, document, stream, namespaces);

			if (null == data) {
				return true;
			}
			
			// The prefix map is layered: prefixes from dereferencing, then the document's, then
			// the caller's for this reference. Because putAll lets each later layer win, a
			// clashing prefix takes its last value.
			namespaces.putAll(DOMUtil.getNameSpaceMap(document));
			
			if (null != namespacePrefixes) {
				namespaces.putAll(namespacePrefixes);
			}
			
			// A context made only for running these transforms, separate from the signature's own
			// contexts.
			DOMExtensionContext extentionContext = new DOMExtensionContext();

			extentionContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugMode);
			if (debugMode) {
				extentionContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}
			// The map is read as prefix to namespace URI, while putNamespacePrefix takes the URI
			// first, hence the swapped arguments.
			for (Map.Entry<String, String> entry : namespaces.entrySet()) {
				extentionContext.putNamespacePrefix(entry.getValue(), entry.getKey());
			}
			
			logger.debug("Pobranie listy transformat z referencji");
			// Transforms run in the order the reference lists them, each one on the previous
			// output.
			for (Iterator<TransformService> i = SignatureUtil.createTransformServices(reference, namespaces).iterator(); i.hasNext();) {
				transformService = i.next();
				logger.debug("Przetwarzanie danych - transformata: " + transformService.getAlgorithm());
				data = transformService.transform(data, extentionContext);
			}
			
			OctetStreamData digestData;
			// A node-set has no byte form yet, so it is canonicalised with inclusive Canonical
			// XML, without comments, to get octets. Any other result is taken to be an octet
			// stream already.
			if (data instanceof DOMNodeSetData) {
				digestData = (OctetStreamData) TransformService.getInstance(
						CanonicalizationMethod.INCLUSIVE, "DOM")
						.transform(data, extentionContext);
			} else {
				digestData = (OctetStreamData) data;
			}

			// Uses the algorithm named in the reference's DigestMethod, so the result compares
			// byte for byte with the stored value.
			byte[] digest = Digest.digest(digestData.getOctetStream(), reference.getDigestMethod().getAlgorithm());
			
			if (logger.isDebugEnabled()) {
				logger.debug("Obliczono skrót z przekazanych danych: " + Base64.encode(digest));
				logger.debug("Skrót z referencji: " + Base64.encode(reference.getDigestValue()));
			}

			return Arrays.equals(digest, reference.getDigestValue());
		
		} catch (ParserConfigurationException e) {
			// Parser, algorithm and transform failures are wrapped as PKIException with
			// EXTERNAL_EXCEPTION and the exception's class name.
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidAlgorithmParameterException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	/**
	 * Compares caller data sources with the content signed by the signature's ENVELOPING
	 * references and throws UniXAdESException, carrying the reference Id, at the first mismatch.
	 * References of other types, or without a bound source, are skipped.
	 */
	private void verifyDataSources(	Document document, 
									XAdESSignature signature, 
									Map<String, ReferenceDataSource> dataSources, 
									Map<Reference, Map<String, String>> referenceNamespaces) 
	throws DOMException, IOException, UniXAdESException, PKIException, NoSuchAlgorithmException {
		// With verifyByHash set to true, the whole comparison is skipped and no source content is
		// read here.
		if (BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.verifyByHash", "false"))) {
			return;
		}
		logger.debug("Weryfikacja zgodności źródeł danych z danymi podpisanymi");
		logger.debug("Pobieranie referencji do podpisanych danych z podpisu");
		List<Reference> references = SignatureUtil.getEnvelopedReferences(signature);
		for (Reference reference : references) {
			logger.debug("Analiza referencji Id: {} URI: {}", reference.getId(), reference.getURI());
			ReferenceType referenceType = SignatureUtil.determineReferenceType(reference, document);
			if (	ReferenceType.BINARY_ENVELOPING != referenceType 
					&& ReferenceType.XML_ENVELOPING != referenceType) {
				logger.debug("Referencja nie jest typu ENVELOPING - zostanie pominięta");
				continue;
			}
			logger.debug("Referencja jest typu ENVELOPING - będzie przetwarzana");
			// Looked up by Id first, and by URI only when the Id has no entry, matching how
			// mapDataSourcesToReferences keys sources.
			ReferenceDataSource dataSource = dataSources.get(reference.getId());
			if (null == dataSource) {
				dataSource = dataSources.get(reference.getURI());
			}
			if (null != dataSource) {
				logger.debug("W mapie źródeł danych przekazano źródło danych powiązane z przetwarzaną referencją");
				switch (referenceType) {
				
				// Binary content: the referenced object is written out of the document and
				// compared byte for byte with the whole source stream. No digest is involved.
				case BINARY_ENVELOPING :
					logger.debug("Pobieranie podpisanych danych z podpisu");
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					SignatureUtil.writeReferencedObject(document, signature, reference.getId(), byteArrayOutputStream);
					logger.debug("Porównywanie pobranych danych z referencji z danymi w źródle danych");
					if (!IOUtils.contentEquals(dataSource.getInputStream(), new ByteArrayInputStream(byteArrayOutputStream.toByteArray()))) {
						logger.error("Dane podpisane referencją są inne niż dane w źródle danych");
						throw new UniXAdESException( PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, 
													reference.getId());
					}
					break;

				// XML content goes through the digest check. get returns null when no prefixes
				// were recorded for the reference, and verifyReferenceData accepts that.
				default:
					logger.debug("Weryfikacja zgodności danych z referencji z danymi w źródle danych");
					if (!verifyReferenceData(	reference, 
												document, 
												dataSource.getInputStream(), 
												referenceNamespaces.get(reference))) {
						logger.error("Dane podpisane referencją są inne niż dane w źródle danych");
						throw new UniXAdESException( PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, 
								reference.getId());
					} else {
						logger.debug("Dane podpisane referencją są takie same jak dane w źródle danych");
					};
				}
			} else {
				logger.debug("W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
			}
		}
		logger.debug("Weryfikacja zgodności źródeł danych z danymi podpisanymi zakończona");
	}

	/**
	 * Builds a dereferencer that serves caller sources for DETACHED references, registered under
	 * each reference's URI. Other reference types, and references without a source, are not
	 * registered. The object is returned even when nothing was registered, so the result is never
	 * null.
	 */
	private URIDereferencer createURIDereferencer(XAdESSignature signature, Map<String, ReferenceDataSource> dataSources) {
		
		DataSourceDereferencer dataSourceDereferencer = new DataSourceDereferencer();
		
		for (Reference reference : (List<Reference>) signature.getSignedInfo().getReferences()) {
			
			ReferenceDataSource dataSource = null;
			
			// Id first, then URI, the same order as verifyDataSources.
			if (StringUtils.isNotEmpty(reference.getId())) {
				dataSource = dataSources.get(reference.getId());
			}
			
			if (dataSource == null && StringUtils.isNotEmpty(reference.getURI())) {
				dataSource = dataSources.get(reference.getURI());
			}
			
			ReferenceType referenceType = SignatureUtil.determineReferenceType(reference, document);
			if (null != dataSource && referenceType == ReferenceType.DETACHED) {
				dataSourceDereferencer.registerDataSource(reference.getURI(),dataSource);
			}
		}
		return dataSourceDereferencer;
	}
	

	
	/**
	 * Builds the extension context for a signature in the shared document. Reference caching is
	 * off, the ds and xades prefixes are bound, the base URI comes from baseUri, and the
	 * dereferencer is installed when one is given.
	 */
	private DOMExtensionContext createExtensionContext(String baseUri, URIDereferencer dereferencer) throws XPathExpressionException {

		DOMExtensionContext extensionContext = CryptoContextUtil.createExtensionContext(document);
		extensionContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
		extensionContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		extensionContext.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");

		// new File(...).toURI() makes the path absolute, so relative reference URIs resolve
		// against that file or directory; "." stands for the working directory.
		extensionContext.setBaseURI(new File(baseUri).toURI().toASCIIString());

		if (null != dereferencer) {
			extensionContext.setURIDereferencer(dereferencer);
		}

		return extensionContext;
	}

	/**
	 * Parses the whole input once, and every later verify call reuses the result. Parse failures
	 * surface as PKIException with EXTERNAL_EXCEPTION.
	 */
	protected XAdESSignatureVerifier2(InputStream source, VerifyProperties props) throws IOException, PKIException {
		
		try {
			document = SignatureUtil.parseSignature(source);
			this.verifyProperties=props;
			this.properties = props;
			// Must run after the properties are stored, since the algorithm is read from the same
			// props.
			this.digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(props);
		} catch (ParserConfigurationException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (MarshalException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Throws when the time from the signature's SigningTime to tstDate (now, when null) does not
	 * exceed the policy's time-stamp caution period. Nothing is checked when the policy sets no
	 * caution period or the signature has no SigningTime. Example, reading compare as the usual
	 * ordering: a one-hour period, SigningTime 10:00 and tstDate 10:30 give a 30-minute delta,
	 * which raises the error, while tstDate 11:30 passes.
	 */
	protected void checkCautionPeriod(XMLSignaturePolicy policy, Date tstDate) throws UniXAdESVerifyException, PKIException {
		
		Date testDate = null;
		if (null == tstDate) {
			tstDate = new Date();
		}

		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		DeltaTime cautionPeriod=policyInfo.getCautionPeriodTTS();
		
		if (null != cautionPeriod) {
			logger.debug("Kontrolujemy czas jaki upłynął od wystawienia znacznika czasu lub czasu podpisu. CautionPeriod: DeltaSeconds = " + cautionPeriod.getDeltaSeconds()
					+ " DeltaMinutes = " + cautionPeriod.getDeltaMinutes() + " DeltaHours = " + cautionPeriod.getDeltaHours() + " DeltaDays = "
					+ cautionPeriod.getDeltaDays());

			// The start of the measured interval. Without a SigningTime property, testDate stays
			// null and the test below is skipped.
			SigningTime signingTime = (SigningTime) SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingTime);

			if (null != signingTime) {
				testDate = signingTime.getDate();
			}

			if (null != testDate) {
				logger.debug("Czas od testu CautionPeriod: " + testDate.toString() + " czas do testu CautionPeriod: " + tstDate.toString());
			} else {
				logger.debug("Nie określony czas od testu CautionPeriod");
			}

			// A compare result of zero, meaning the elapsed time equals the period, fails as well.
			if (testDate != null && DeltaTime.calculateDeltaTime(testDate, tstDate).compare(cautionPeriod) <= 0) {

				logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i stworzeniem struktury XAdES-C lub XAdES-X-L");
				throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
						DateFormatUtils.format(testDate, "yyyy-MM-dd HH:mm:ss"), DateTimeUtil.formatDeltaTime(cautionPeriod));
			}

		}
		
	}

	/**
	 * Builds the signer's certification path and checks it against the policy, against the caution
	 * period as of now, and for revocation status at testDate. It does this once per signature:
	 * after success, certificateVerified turns later calls into no-ops until resetState or
	 * verifySignerCertificateAtTime clears the flag.
	 */
	protected void verifySigningCertificate(XMLSignaturePolicy policy, boolean operatorVeto, Date testDate) throws IOException, UniXAdESVerifyException, PKIException 
	{

		if (!certificateVerified) {
			logger.debug("Certyfikat podpisujący nie został jeszcze zweryfikowany");

			logger.info("Budowanie ścieżki certyfikacji certyfikatu podpisującego");

			// Reads signerCertificate, so that field must be set before this runs.
			CertificationPath certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCertificate);

			logger.debug("Sprawdzenie zgodności certyfikatu podpisującego z polityką podpisu");
			XAdESPolicyChecker.checkSignerCertificate(policy, certificationPath, operatorVeto);

			// Marked as succeeded only after the policy check has returned, because a failing
			// check throws first.
			getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);

			// With a null date, the caution period is measured up to the current time, not up to
			// testDate.
			checkCautionPeriod(policy, null);

			logger.info("Sprawdzenie statusu certyfikatu podpisującego sygnatury id: " + signature.getId() +" na listach CRL i OCSP zgodnie z polityką podpisu");
			// Also fills the shared certificates, crls and ocspResponses lists with the data used
			// to prove the path.
			XAdESPolicyChecker.verifyCertificationPath2(policy, certificationPath, testDate, certificates, crls, ocspResponses, operatorVeto);

			// Set last, so an exception anywhere above leaves the certificate unverified and a
			// later call repeats the whole check.
			certificateVerified = true;

		} else {
			logger.debug("Certyfikat podpisujący został już zweryfikowany");
		}

	}

	/**
	 * Checks the path of the time stamp's TSA certificate at testDate. The revocation requirements
	 * for time-stamp end and CA certificates come from the policy and are chosen with
	 * operatorVeto.
	 */
	protected void verifyTimeStampCertificate(XAdESTimeStamp xAdESTimeStamp, XMLSignaturePolicy policy, boolean operatorVeto, Date testDate) throws IOException, UniXAdESVerifyException, PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("Weryfikacja certyfikatu serwera znacznika czasu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(xAdESTimeStamp.getTimeStampToken()
					.getTSACertificate()));
		}

		try {
			// The path check is given no control time.
			Date controlTST = null;
			XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			EnuRevReq endCertEnuRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, operatorVeto);
			EnuRevReq caCertEnuRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, operatorVeto);

			// These collection lists are local, so the data gathered by the path check is dropped
			// when the method returns.
			List<X509Certificate> addCert = new ArrayList<X509Certificate>();
			List<Collection<X509CRL>> addCRL = new ArrayList<Collection<X509CRL>>();
			List<Collection<byte[]>> addOCSP = new ArrayList<Collection<byte[]>>();
			UniX509Factory.getInstance().verifyCertificationPathExt(xAdESTimeStamp.getTimeStampToken().getTSACertificate(), endCertEnuRevReq, caCertEnuRevReq, testDate, controlTST,
					addCert, addCRL, addOCSP);
		} catch (NoSuchProviderException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			// Status failures keep their error code and parameters as a verification error. Every
			// other checked exception becomes EXTERNAL_EXCEPTION.
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}

	}
	
	/**
	 * Same as verifyTimeStampCertificate, except that the given certificates, CRLs and OCSP
	 * responses are handed to the factory as the data to check the TSA path on.
	 */
	protected void verifyTimeStampCertificateOnData(XAdESTimeStamp xAdESTimeStamp, 
			List<X509Certificate> certificates, 
			List<X509CRL> crls, 
			List<byte[]> ocsp, 
			XMLSignaturePolicy policy, 
			boolean operatorVeto, 
			Date testDate) 
	throws IOException, UniXAdESVerifyException, PKIException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Weryfikacja certyfikatu znacznika czasu: {}", 
					CertificateInfoUtil.getSubjectAndSerialNumberString(
							xAdESTimeStamp.getTimeStampToken().getTSACertificate()));
		}

		try {
			XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			// Revocation requirements are chosen exactly as in verifyTimeStampCertificate.
			EnuRevReq endCertEnuRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, operatorVeto);
			EnuRevReq caCertEnuRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, operatorVeto);

			UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
					xAdESTimeStamp.getTimeStampToken().getTSACertificate(), 
					endCertEnuRevReq, 
					caCertEnuRevReq, 
					testDate, 
					null, 
					null,
					certificates, 
					crls, 
					ocsp);
		} catch (NoSuchProviderException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			throw new UniXAdESVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
		
	}

	/**
	 * Returns true when some CertID in the refs names certificate: the digest of its DER encoding
	 * matches under that CertID's digest algorithm, and the issuer name and serial number are
	 * equal. Returns at the first full match; an empty refs list gives false.
	 */
	protected boolean matchesCompleteCertificateRef(X509Certificate certificate, CompleteCertificateRefs completeCertificateRefs) throws IOException, PKIException {

		try {
			for (Iterator<?> i = completeCertificateRefs.getCertRefs().iterator(); i.hasNext();) {
				CertID certID = (CertID) i.next();
				logger.debug("Szukanie w CompleteCertificateRefs elementu odpowiadającego certyfikatowi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));

				// The algorithm comes from each CertID in turn, so refs that use different
				// algorithms are each checked with their own.
				byte[] certDigest = Digest.digest(certificate.getEncoded(), certID.getCertDigest().getDigestMethod().getAlgorithm());

				logger.debug("Porównanie skrótu certyfikatu ze ścieżki ze skrótem zawartym w elemencie atrybutu CompleteCertificateRefs");

				if (!Arrays.equals(certDigest, certID.getCertDigest().getDigestValue())) {
					logger.debug("Skrót zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż skrót certyfikatu ze ścieżki");
					continue;
				}

				logger.debug("Skrót certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				logger.debug("Porównanie nazwy wystawcy certyfikatu ze ścieżki z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");

				// X500Principal.equals compares canonical forms, so differences in case or extra
				// spaces in the stored issuer name do not cause a mismatch.
				if (!certificate.getIssuerX500Principal().equals(new X500Principal(certID.getIssuerSerial().getIssuerName()))) {
					logger.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
					continue;
				}

				logger.debug("Nazwa wystawcy certyfikatu ze ścieżki jest zgodna z nazwą wystawcy zawartą w elemencie atrybutu CompleteCertificateRefs");
				logger.debug("Porównanie numeru seryjnego certyfikatu ze ścieżki z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");

				if (!certificate.getSerialNumber().equals(certID.getIssuerSerial().getSerialNumber())) {
					logger.debug("Numer seryjny certyfikatu zawarty w elemencie atrybutu CompleteCertificateRefs jest inny niż numer seryjny certyfikatu ze ścieżki");
					continue;
				}

				logger.debug("Numer seryjny certyfikatu ze ścieżki jest zgodny z numerem seryjnym zawartym w elemencie atrybutu CompleteCertificateRefs");
				logger.debug("Znaleziono w CompleteCertificateRefs element odpowiadający certyfikatowi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificate));

				return true;
			}

			return false;
		} catch (CertificateEncodingException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Every certificate except the signer's, recognised by an identical DER encoding, must match
	 * an entry of completeCertificateRefs. Every certificate, the signer's included, must carry no
	 * unsupported critical extension. Example: a path of signer, intermediate and root needs refs
	 * for the intermediate and the root only.
	 */
	protected void checkCompleteCertificateRefs(CompleteCertificateRefs completeCertificateRefs, Collection<X509Certificate> certificates) throws IOException,
			UniXAdESVerifyException, PKIException {

		try {

			logger.debug("Kontrola zgodnośći elementów atrybutu CompleteCertificateRefs z certyfikatami ścieżki certyfikacji");

			for (Iterator<X509Certificate> i = certificates.iterator(); i.hasNext();) {
				X509Certificate certificate = i.next();

				// Compares against signerCertificate, so that field must be set before this runs.
				if (!Arrays.equals(certificate.getEncoded(), signerCertificate.getEncoded())) {
					if (!matchesCompleteCertificateRef(certificate, completeCertificateRefs)) { throw new UniXAdESVerifyException(
							PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_COMPLETE_CERTIFICATE_REFS, CertificateInfoUtil
									.getSubjectAndSerialNumberString(certificate)); }
				}
				
				CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(certificate);
			}
			logger.debug("Elementy atrybutu CompleteCertificateRefs są zgodne z certyfikatami ścieżki certyfikacji");
		} catch (CertificateEncodingException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	/**
	 * Unwraps the certificates carried in CertificateValues and runs the CompleteCertificateRefs
	 * check on them, so each carried certificate other than the signer's needs a ref.
	 */
	protected void checkCertificateValues(CompleteCertificateRefs completeCertificateRefs, CertificateValues certificateValues) throws IOException, UniXAdESVerifyException, PKIException {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();

		for (Iterator<?> i = certificateValues.getCertificates().iterator(); i.hasNext();) {
			EncapsulatedX509Certificate pkiData = (EncapsulatedX509Certificate) i.next();
			certificates.add(pkiData.getX509Certificate());
		}
		checkCompleteCertificateRefs(completeCertificateRefs, certificates);
	}

	protected void serializeSignatureTo(Element element, OutputStream outputStream) throws IOException {
		try {
			// Writes the whole parsed document to outputStream through the DOM Level 3 Load and
			// Save serializer.
			DOMImplementationLS domImplementationLS = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().getFeature("LS",
					"3.0");
			LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
			LSOutput lsOutput = domImplementationLS.createLSOutput();
			lsOutput.setByteStream(outputStream);
			lsSerializer.write(document, lsOutput);
		} catch (Exception e) {
			outputStream.write("".getBytes());
		}
	}

	/**
	 * Implemented by each format's verifier to check one signature element. verifyElement calls it
	 * after the fields and aliases for that signature are set.
	 */
	protected abstract void verifySignatureElement(Element signatureElement, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto) throws IOException,
			UniXAdESVerifyException, PKIException;

	/**
	 * Verifies one signature element; the verifiers of the higher formats override it and add their
	 * steps around this one.
	 */
	protected void verifyElement(Element signatureElement, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto) throws IOException,
			UniXAdESVerifyException, PKIException {
		// The aliases are copied here, after the public verify methods have set signature and both
		// contexts, so the implementation sees the current signature.
		signatureInfo = signature;
		verificationContext = validationContext = context = validateContext;
		validationValuesContext = extensionContext;
		verifySignatureElement(signatureElement, nestedSignature, policy, operatorVeto);
	}

	/** Verifies the signer certificate path at testDate (null: now). */
	protected void verifySignature(XMLSignaturePolicy policy, boolean operatorVeto, Date testDate) throws IOException, UniXAdESVerifyException, PKIException {
		// Delegates directly, so the once-per-signature guard in verifySigningCertificate still
		// applies.
		verifySigningCertificate(policy, operatorVeto, testDate);
	}

	/** Verifies the signer certificate path again, at the time a time stamp proves. */
	protected void verifySignerCertificateAtTime(XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
		// Clearing the flag forces the full path check again, now at time, even if it has already
		// passed.
		certificateVerified = false;
		verifySigningCertificate(policy, operatorVeto, time);
	}

	/** Checks the time stamp's TSA certificate path at time (null: now). */
	protected void checkTimeStamp(XAdESTimeStamp timeStamp, XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
		verifyTimeStampCertificate(timeStamp, policy, operatorVeto, time);
	}

	/** Checks the TSA certificates of all signature time stamps at time. */
	protected void validateTimeStamps(XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
		// Each unsigned time-stamp property of the current signature is cast to XAdESTimeStamp and
		// checked in turn; the first failure stops the loop.
		for (Object timeStamp : SignatureUtil.getUnsignedPropertyValues(signature, ObjectID.timeStampToken)) {
			checkTimeStamp((XAdESTimeStamp) timeStamp, policy, operatorVeto, time);
		}
	}

	/** The CRLs and OCSP responses kept in the signature must fall after the caution period from signatureTime. */
	protected void validateCautionPeriod(CertificateValues certificateValues, RevocationValues revocationValues, XMLSignaturePolicy policy, boolean operatorVeto,
			Date signatureTime, Date cautionTime) throws IOException, UniXAdESVerifyException, PKIException {
		List<X509CRL> crlValues = new ArrayList<X509CRL>();
		List<byte[]> ocspValues = new ArrayList<byte[]>();
		// A missing RevocationValues, or a missing CRL or OCSP part, leaves the matching list
		// empty instead of failing.
		if (null != revocationValues && null != revocationValues.getCRLValues()) {
			for (Object value : revocationValues.getCRLValues()) crlValues.add(((EncapsulatedCRLValue) value).getCRL());
		}
		if (null != revocationValues && null != revocationValues.getOCSPValues()) {
			for (Object value : revocationValues.getOCSPValues()) ocspValues.add(((EncapsulatedOCSPValue) value).getOCSPResponse());
		}
		SignatureUtil.validateCautionPeriod(crlValues, ocspValues, signatureTime, new XAdESPolicyInfo(policy));
	}

	/** Builds the signer's path and gathers the CRLs and OCSP responses that prove it at time. */
	protected void collectValidationData(XMLSignaturePolicy policy, boolean operatorVeto, Date time) throws IOException, UniXAdESVerifyException, PKIException {
		// Reads signerCertificate and rebuilds the path on every call.
		signerCertificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCertificate);
		// Fresh lists on each call, so repeated calls do not accumulate data from earlier times.
		revocationCrls = new ArrayList<X509CRL>();
		revocationOcspResponses = new ArrayList<byte[]>();
		// The certificates gathered along the way go into a throwaway list; only the CRLs and OCSP
		// responses are kept.
		XAdESPolicyChecker.verifyCertificationPath2(policy, signerCertificationPath, time, new ArrayList<X509Certificate>(), revocationCrls, revocationOcspResponses, operatorVeto);
	}

	/** Every certificate of the path but the signer's must be named in CompleteCertificateRefs. */
	protected void checkCertificateRefs(CompleteCertificateRefs refs, CertificationPath path) throws IOException, UniXAdESVerifyException, PKIException {
		// The signer's own entry in the path is skipped by the encoding test in
		// checkCompleteCertificateRefs.
		checkCompleteCertificateRefs(refs, path.getPath());
	}

	/**
	 * Verifies every signature element the document holds, from the last collected node back to
	 * the first. Each one gets the full setup, and the first failure stops the run.
	 */
	public final void verifyAllSignatures(String filePath, boolean operatorVeto, XMLSignaturePolicy policy,ReferenceDataSource ... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException,PKIException {
		Element signatureElement;
		boolean isNested;

		logger.info("Weryfikacja wszystkich sygnatur w podpisie");

		// These whole-document consistency checks run once, before any single signature is
		// examined.
		if (!SignatureUtil.verifyEquivalentSignaturesReferences(document)) { throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES); }

		if (!SignatureUtil.verifyCounterSignatureReferences(document)) { throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE); }

		List<SignatureNode> signatureElements = SignatureUtil.collectSignatureNodes(document, false);

		// A document with no signature element is an error, not an empty success.
		if (0 == signatureElements.size()) { throw new UniXAdESException( PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND); }

		// A null filePath means base URIs resolve against the working directory.
		if (filePath == null) {
			filePath = ".";
		}

		// Walks backwards, so nodes are visited in the reverse of the order collectSignatureNodes
		// returns them.
		for (int start = signatureElements.size() - 1 ;start >= 0 ;start--) {

			// Each signature starts from cleared state, so nothing gathered for the previous one
			// is reused.
			resetState();
			
			signatureElement = signatureElements.get(start).getElement();
			isNested = signatureElements.get(start).isNested();

			// A context rooted at this signature element within the shared document.
			validateContext = CryptoContextUtil.createValidateContext(null, signatureElement, document);
			validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
			validateContext.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
			validateContext.setDefaultNamespacePrefix("");
			validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugMode);

			if (debugMode) {
				validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
			}

			validateContext.setBaseURI(new File(filePath).toURI().toASCIIString());

			try {

				// A fresh XMLSignatureFactory with the IAIK provider unmarshals the element; the
				// cast assumes that provider returns a XAdESSignature.
				signature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(validateContext);
				
				URIDereferencer dereferencer = null;

				// Data sources are bound and checked only for signatures that are not nested. A
				// nested signature keeps dataSources null and gets no dereferencer.
				if (!isNested) {
					// Created empty here and passed to both the binding step and the content
					// check.
					Map<Reference, Map<String, String>> referenceNamespaces = new HashMap<Reference, Map<String, String>>();
					
					this.dataSources = mapDataSourcesToReferences(signature, referenceNamespaces, dataSources);
					
					dereferencer = createURIDereferencer(signature, this.dataSources);
					if (null != dereferencer) {
						// Set on the validation context before verifyElement, so that reference
						// validation through this context can read detached data from the caller's
						// sources.
						validateContext.setURIDereferencer(dereferencer);
					}
					
					// Source content is compared before the signature itself is checked, so a
					// mismatch throws UniXAdESException first.
					verifyDataSources(document, signature, this.dataSources,referenceNamespaces);
					
				}

				// Shares the same dereferencer; for nested signatures it is built without one.
				extensionContext = createExtensionContext(filePath,dereferencer);
			} catch (XPathExpressionException e) {
				// Setup failures are wrapped as PKIException with EXTERNAL_EXCEPTION.
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (MarshalException e) {
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (SAXException e) {
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (ParserConfigurationException e) {
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (DOMException e) {
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} catch (NoSuchAlgorithmException e) {
				throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
			} 


			// The actual verification of this element. Any exception ends the loop, so the
			// signatures not yet visited stay unchecked.
			verifyElement(signatureElement, signatureElements.get(start).isNested(), policy, operatorVeto);

		}
		
		logger.info("Weryfikacja wszystkich sygnatur w podpisie zakończona");

	}

	/**
	 * Verifies the one signature whose Id is signatureId, with the same setup as
	 * verifyAllSignatures.
	 */
	public final void verifySignature(String signatureId, String filePath, boolean operatorVeto, XMLSignaturePolicy policy,ReferenceDataSource ... dataSources) throws IOException, UniXAdESException,
			UniXAdESVerifyException,PKIException {
		logger.info("Weryfikacja sygnatury");

		// The reset happens before the document checks, so a failure here leaves cleared state
		// behind.
		resetState();

		if (!SignatureUtil.verifyEquivalentSignaturesReferences(document)) { throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_DIFFERENT_REFERENCE_SET_IN_EQUIVALENT_SIGNATURES); }

		if (!SignatureUtil.verifyCounterSignatureReferences(document)) { throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_INCORRECT_REFERENCE_IN_COUNTERSIGNATURE); }

		SignatureNode signatureNode = SignatureUtil.findSignatureByIdInDocument(signatureId, document);

		// An unknown Id is reported with the Id as its parameter.
		if (null == signatureNode) throw new UniXAdESException( PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);

		boolean isNested = signatureNode.isNested();

		validateContext = CryptoContextUtil.createValidateContext(null, signatureNode.getElement(), document);
		validateContext.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		validateContext.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
		validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugMode);
		if (debugMode) {
			validateContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
		}

		// filePath has no default here, and new File(null) throws NullPointerException, so callers
		// must pass a path.
		validateContext.setBaseURI(new File(filePath).toURI().toASCIIString());

		try {

			signature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(validateContext);
			
			URIDereferencer dereferencer = null;

			if (!isNested) {
				Map<Reference, Map<String, String>> referenceNamespaces = new HashMap<Reference, Map<String, String>>();
				
				this.dataSources = mapDataSourcesToReferences(signature, referenceNamespaces, dataSources);
				dereferencer = createURIDereferencer(signature, this.dataSources);
				
				if (null != dereferencer) {
					validateContext.setURIDereferencer(dereferencer);
				}
				
				logger.info("Weryfikacja zgodności źródeł danych z danymi podpisanymi.");
				verifyDataSources(document, signature, this.dataSources,referenceNamespaces);
			}

			extensionContext = createExtensionContext(filePath,dereferencer);
			
		} catch (XPathExpressionException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (MarshalException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SAXException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (DOMException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} 


		verifyElement(signatureNode.getElement(), signatureNode.isNested(), policy, operatorVeto);

		logger.info("Weryfikacja sygnatury zakończona");

	}

	/**
	 * Collects the document's signature nodes with the flag set to true, where verifyAllSignatures
	 * passes false.
	 */
	public List<SignatureNode> getSignatures() {
		return SignatureUtil.collectSignatureNodes(document, true);
	}

	/**
	 * Writes the shared document as it is now held; serializer failures become PKIException.
	 */
	public final void writeDocument(OutputStream outputStream) throws PKIException {
		try {
			SignatureUtil.writeSignature(document, outputStream);
		} catch (ParserConfigurationException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformerException e) {
			throw new PKIException(e,  PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}

	protected SigVerCheckList getCheckList() {
		return checkList;
	}

	/**
	 * Clears the per-signature fields before a signature is set up. The aliases,
	 * signerCertificationPath and the revocation lists are left as they are; verifyElement and
	 * collectValidationData overwrite them.
	 */
	protected void resetState() {
		
		logger.debug("Resetowanie zmiennych stanu weryfikacji...");
		
		checkList = new SigVerCheckList();
		certificates = new ArrayList<X509Certificate>();
		crls = new ArrayList<X509CRL>();
		extensionContext = null;
		ocspResponses = new ArrayList<byte[]>();
		signerCertificate = null;
		certificateVerified = false;
		signature = null;
		validateContext = null;
		dataSources = null;
		
		logger.debug("Pomyślnie zresetowano zmienne stanu weryfikacji");
	}

}
