package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.xades.SignatureUtil.ReferenceType;
import pl.pelritec.procertum.xades.SignatureUtil.SignatureNode;

/**
 * Silnik podpisu XAdES: tworzy podpis otaczający, zewnętrzny i otoczony (BES; XAdES-T lub XAdES-C, gdy
 * polityka wymaga znacznika czasu podpisu lub odwołań do danych weryfikacyjnych), dodaje podpisy
 * równoległe i kontrasygnaty oraz udostępnia podpisane dane i podpisy dokumentu.
 */
class XAdESProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(XAdESProcessor.class);

	/**
	 * Type URI set on the reference that a countersignature makes to the SignatureValue.
	 */
	private static final String COUNTERSIGNED_SIGNATURE = "http://uri.solsavan.org/01903#CountersignedSignature";
	/**
	 * Encoding attribute written on Object elements that hold binary data.
	 */
	private static final String BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";
	/** XPath usuwające z danych otoczonych wszystkie podpisy, tak że kolejne podpisy nie psują wcześniejszych. */
	private static final String NOT_SIGNATURE = "not(ancestor-or-self::ds:Signature)";

	/**
	 * One factory per processor, bound to the IAIK XSec provider; sign and unmarshal cast its
	 * signatures to XAdESSignature.
	 */
	private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
	private final SignProperties signProperties;
	/**
	 * Not final: the signing constructor replaces it with the parsed ENVELOPED source.
	 */
	private Document document;

	/**
	 * Wczytuje istniejący podpis.
	 */
	public XAdESProcessor(InputStream in, SignProperties signProperties) throws IOException, PKIException {
		this.signProperties = signProperties;
		// PKIException and IOException pass through unchanged; anything else is wrapped as
		// EXTERNAL_EXCEPTION.
		try {
			document = SignatureUtil.parseSignature(in);
		} catch (PKIException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw external(e);
		}
	}

	public XAdESProcessor(Document document, SignProperties signProperties) {
		this.signProperties = signProperties;
		this.document = document;
	}

	/**
	 * Tworzy nowy podpis nad danymi ze źródeł, w kolejności źródeł. Podpis otoczony trafia do
	 * dokumentu ze źródła ENVELOPED, pozostałe podpisy są elementem głównym nowego dokumentu.
	 */
	public XAdESProcessor(CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified, SignProperties signProperties, ReferenceDataSource... dataSources) throws IOException, PKIException {
		this.signProperties = signProperties;
		try {
			// An empty document; an ENVELOPED source replaces it below.
			document = DOMUtils.newDocument(true, false, false);
			// One random suffix per signature keeps its Ids unique when several signatures share a
			// document.
			String suffix = newSuffix();
			List<Reference> refs = new ArrayList<Reference>();
			List<XMLObject> objects = new ArrayList<XMLObject>();
			List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
			ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
			for (int i = 0; i < dataSources.length; i++) {
				ReferenceDataSource ds = dataSources[i];
				// Ids are numbered from 1 in source order, e.g. the second source gets
				// "Reference2" with the suffix.
				String refId = SignatureUtil.buildId("Reference" + (i + 1), suffix);
				// A source without a signature type is treated as ENVELOPING.
				SignatureType type = null == ds.getSignatureType() ? SignatureType.ENVELOPING : ds.getSignatureType();
				List<Transform> transforms = new ArrayList<Transform>();
				String uri;
				if (SignatureType.ENVELOPED == type) {
					// The signature goes into this parsed document; with several ENVELOPED sources
					// the last one parsed is kept.
					document = DOMUtils.parse(ds.getInputStream());
					// Excludes every ds:Signature from the digest, so the new signature and any
					// later ones leave this digest unchanged; "ds" is bound to the XMLDSig
					// namespace.
					transforms.add(fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec(NOT_SIGNATURE, Collections.singletonMap("ds", XMLSignature.XMLNS))));
					// An empty URI refers to the whole document.
					uri = "";
				} else if (SignatureType.ENVELOPING == type) {
					String objectId = SignatureUtil.buildId("Object" + (i + 1), suffix);
					objects.add(newObject(ds.getInputStream(), ds.isBinary(), objectId, mimeType(ds), null));
					uri = "#" + objectId;
				} else {
					// Detached XML is canonicalized with inclusive C14N; binary data is digested
					// as is.
					if (!ds.isBinary()) {
						transforms.add(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
					}
					uri = ds.getReferenceURI();
					// Detached data is served by the dereferencer from the source, keyed by this
					// URI.
					dereferencer.addSource(uri, ds);
				}
				// Added after the other transforms, so the XPath 2 intersect works on their
				// output.
				if (null != ds.getElementsToSign()) {
					transforms.add(elementsFilter(ds.getElementsToSign()));
				}
				refs.add(fac.newReference(uri, digestMethod(), transforms, null, refId));
				formats.add(SignatureUtil.createDataObjectFormat(description(ds), mimeType(ds), "#" + refId, null));
			}
			// With no ENVELOPED source the document is empty and the signature becomes its root;
			// otherwise it is appended under the root.
			Node parent = null == document.getDocumentElement() ? document : document.getDocumentElement();
			sign(parent, suffix, cp, key, policy, qualified, refs, objects, formats, dereferencer);
		} catch (PKIException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * Dodaje podpis równoległy: nowy podpis ma te same referencje (URI, transformaty, algorytm
	 * skrótu) co pierwszy podpis dokumentu. Dane otaczane i zewnętrzne pochodzą ze źródeł
	 * (dopasowanych po Id lub URI referencji, a pozostałe kolejno), dane zewnętrzne bez źródła z
	 * katalogu localDir. Dane muszą być zgodne z danymi podpisanymi przez istniejący podpis.
	 */
	public void addSignature(String localDir, CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified, ReferenceDataSource... dataSources) throws IOException, PKIException {
		try {
			List<SignatureNode> nodes = SignatureUtil.collectSignatureNodes(document, true);
			if (nodes.isEmpty()) {
				// IllegalArgumentException passes through the catch below unwrapped.
				throw new IllegalArgumentException("Signature does not contain any Signature element");
			}
			// Only the first signature's references are copied into the new one.
			Element first = nodes.get(0).getElement();
			XAdESSignature existing = unmarshal(first);
			Map<Reference, ReferenceDataSource> sources = mapSources(existing, dataSources);
			// Besides checking, this replaces each mapped source with an in-memory copy, which the
			// loop below reads again.
			checkSources(existing, first, sources);

			String suffix = newSuffix();
			List<Reference> refs = new ArrayList<Reference>();
			List<XMLObject> objects = new ArrayList<XMLObject>();
			Map<String, String> refIds = new HashMap<String, String>();
			ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
			boolean enveloped = false;
			int i = 0;
			for (Reference r : SignatureUtil.getEnvelopedReferences(existing)) {
				// i also numbers the Objects, so "Object2" belongs with "Reference2".
				String refId = SignatureUtil.buildId("Reference" + (++i), suffix);
				// Maps old reference Ids to new ones so the copied DataObjectFormats point at the
				// new references.
				refIds.put(r.getId(), refId);
				ReferenceType type = SignatureUtil.determineReferenceType(r, document);
				ReferenceDataSource ds = sources.get(r);
				String uri = r.getURI();
				// An ENVELOPED reference keeps its URI and transforms; its data is the document
				// itself.
				if (ReferenceType.ENVELOPED == type) {
					enveloped = true;
				} else if (ReferenceType.BINARY_ENVELOPING == type || ReferenceType.XML_ENVELOPING == type) {
					// ds is not null here, because checkSources rejects enveloping references
					// without a source. substring(1) drops the leading '#'; empty MimeType and
					// Encoding attributes become null.
					Element object = DOMUtil.getElementById(document, uri.substring(1));
					String objectId = SignatureUtil.buildId("Object" + i, suffix);
					objects.add(newObject(ds.getInputStream(), ReferenceType.BINARY_ENVELOPING == type, objectId,
							StringUtils.defaultIfEmpty(object.getAttribute("MimeType"), null), StringUtils.defaultIfEmpty(object.getAttribute("Encoding"), null)));
					// The new signature gets its own copy of the data, referenced under the new
					// Object Id.
					uri = "#" + objectId;
				} else if (null != ds) {
					dereferencer.addSource(uri, ds);
				} else {
					// Detached data without a source is looked up under localDir.
					if (null == localDir) {
						throw new IllegalArgumentException("Signature must not contain reference to DETACHED data");
					}
					// The URI is URL-decoded, e.g. "my%20file.xml" resolves to "my file.xml" under
					// localDir.
					File file = new File(localDir, URLDecoder.decode(uri, "UTF-8"));
					if (!file.isFile()) {
						throw new IllegalArgumentException("There is no datasource for DETACHED reference with Id " + r.getId());
					}
					dereferencer.addSource(uri, new FileReferenceDataSource(file, uri, SignatureType.DETACHED));
				}
				List<Transform> transforms = new ArrayList<Transform>();
				// Transforms, digest method and Type are taken over, so the new reference digests
				// the data the same way.
				for (Object t : r.getTransforms()) {
					transforms.add(SignatureUtil.copyTransform((Transform) t, null));
				}
				refs.add(fac.newReference(uri, r.getDigestMethod(), transforms, r.getType(), refId));
			}
			List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
			for (Object dof : SignatureUtil.getSignedDataObjectElements(existing, "dataObjectFormat")) {
				formats.add(SignatureUtil.copyDataObjectFormat((DataObjectFormat) dof, refIds));
			}
			Node parent = document.getDocumentElement();
			// A root signature without an ENVELOPED reference has no parent to share, so it is
			// wrapped in a new Signatures root without a namespace.
			if (!enveloped && first == parent) {
				// Podpis jest elementem głównym, więc podpisy równoległe umieszczane są we wspólnym elemencie.
				Element signatures = document.createElementNS(null, "Signatures");
				document.replaceChild(signatures, first);
				signatures.appendChild(first);
				parent = signatures;
			}
			sign(parent, suffix, cp, key, policy, qualified, refs, objects, formats, dereferencer);
		} catch (PKIException | IOException | IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * Kontrasygnuje pierwszy podpis dokumentu.
	 */
	public void addSignature(CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified) throws IOException, PKIException {
		// The first signature in the order of collectSignatureNodes.
		counterSign(firstSignatureElement(), cp, key, policy, qualified);
	}

	/**
	 * Kontrasygnuje podpis (także kontrasygnatę) o podanym identyfikatorze.
	 */
	public void addSignature(String signatureId, CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified) throws IOException, PKIException {
		SignatureNode node = SignatureUtil.findSignatureByIdInDocument(signatureId, document);
		if (null == node) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
		}
		counterSign(node.getElement(), cp, key, policy, qualified);
	}

	/**
	 * Kontrasygnata XAdES: podpis elementu SignatureValue umieszczony w
	 * UnsignedSignatureProperties/CounterSignature podpisu kontrasygnowanego.
	 */
	private void counterSign(Element target, CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified) throws IOException, PKIException {
		try {
			String suffix = newSuffix();
			// The countersignature references SignatureValue by Id; a missing Id is added, which
			// changes the countersigned signature.
			Element value = DOMUtil.getChildElement(target, XMLSignature.XMLNS, "SignatureValue");
			if (StringUtils.isEmpty(value.getAttribute("Id"))) {
				value.setAttributeNS(null, "Id", SignatureUtil.buildId("SignatureValue", suffix));
			}
			Element qp = null;
			// The first QualifyingProperties found in any ds:Object is used.
			for (Element object : DOMUtil.getChildElements(target, XMLSignature.XMLNS, "Object")) {
				for (Element child : DOMUtil.getChildElements(object)) {
					if (null == qp && "QualifyingProperties".equals(child.getLocalName())) {
						qp = child;
					}
				}
			}
			if (null == qp) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_NOT_SIGNED);
			}
			// UnsignedProperties and UnsignedSignatureProperties are created when missing, with
			// the namespace and prefix of QualifyingProperties.
			Element usp = child(child(qp, "UnsignedProperties"), "UnsignedSignatureProperties");
			// Appended after any existing unsigned properties; the new signature is placed inside
			// this element.
			Element counterSignature = (Element) usp.appendChild(document.createElementNS(qp.getNamespaceURI(), qName(qp, "CounterSignature")));
			String refId = SignatureUtil.buildId("Reference1", suffix);
			List<Reference> refs = new ArrayList<Reference>();
			// The only reference: the SignatureValue, canonicalized with inclusive C14N and typed
			// as a countersigned signature.
			refs.add(fac.newReference("#" + value.getAttribute("Id"), digestMethod(),
					Collections.singletonList(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), COUNTERSIGNED_SIGNATURE, refId));
			List<DataObjectFormat> formats = new ArrayList<DataObjectFormat>();
			formats.add(SignatureUtil.createDataObjectFormat("CounterSignature", "text/xml", "#" + refId, null));
			// No dereferencer is needed, since the reference points into the same document.
			sign(counterSignature, suffix, cp, key, policy, qualified, refs, new ArrayList<XMLObject>(), formats, null);
		} catch (PKIException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * Składa podpis pod elementem parent; gdy polityka wymaga znacznika czasu podpisu, dodaje go z
	 * serwera TSA wskazanego we właściwościach podpisu.
	 */
	private XAdESSignature sign(Node parent, String suffix, CertificationPath cp, PrivateKey key, XMLSignaturePolicy policy, boolean qualified, List<Reference> refs, List<XMLObject> objects,
			List<DataObjectFormat> formats, ReferenceDataDereferencer dereferencer) throws Exception {
		PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		// The QualifyingProperties Object is appended after the data Objects, to the list passed
		// in by the caller.
		objects.add(fac.newXMLObject(Collections.singletonList(SignatureUtil.createQualifyingProperties(signProperties, policyInfo, cp, formats, suffix)), null, null, null));
		XMLSignature signature = fac.newXMLSignature(SignatureUtil.createSignedInfo(signProperties, false, policyInfo, suffix, refs),
				SignatureUtil.createKeyInfo(signProperties, policyInfo, suffix, cp, "CERTIFICATE"), objects, SignatureUtil.buildId("Signature", suffix),
				SignatureUtil.buildId("SignatureValue", suffix));
		DOMSignContext context = CryptoContextUtil.createSignContext(key, parent, document.getDocumentElement());
		// XMLDSig elements are written with the "ds" prefix.
		context.putNamespacePrefix(XMLSignature.XMLNS, "ds");
		// Dereferenced data is not cached after signing, so large data is not held in memory.
		context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
		if (null != dereferencer) {
			context.setURIDereferencer(dereferencer);
		}
		LOG.debug("Składanie podpisu id: {}", signature.getId());
		// Signing must come first: the signature timestamp and the validation references are added
		// to the finished signature.
		signature.sign(context);
		XAdESSignature xadesSignature = (XAdESSignature) signature;
		// Unsigned properties are added only when the policy requires them.
		if (policyInfo.isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
			SignatureUtil.addSignatureTimeStamp(document, xadesSignature, suffix, policy, qualified, signProperties);
		}
		if (policyInfo.isUnsignedPropertyRequired(ObjectID.id_aa_ets_certificaterefs) || policyInfo.isUnsignedPropertyRequired(ObjectID.id_aa_ets_revocationRefs)) {
			// XAdES-C: odwołania do certyfikatów ścieżki i do danych o unieważnieniu (CRL, OCSP) zebranych przy jej weryfikacji.
			List<X509CRL> crls = new ArrayList<X509CRL>();
			List<byte[]> ocsps = new ArrayList<byte[]>();
			// Verification at the current time fills crls and ocsps; the certificate list passed
			// in is not used afterwards.
			XAdESPolicyChecker.verifyCertificationPath2(policy, cp, new Date(), new ArrayList<X509Certificate>(), crls, ocsps, qualified);
			xadesSignature.appendValidationRefs(SignatureUtil.createCompleteCertificateRefsFromPath(signProperties, cp, suffix),
					SignatureUtil.createCompleteRevocationRefs(signProperties, crls, ocsps, suffix), null, null, SignatureUtil.getDigestAlgorithmUri(signProperties));
		}
		return xadesSignature;
	}

	/**
	 * Przypisuje źródła danych referencjom podpisu: najpierw po Id, potem po URI, a źródła bez
	 * nazwy kolejno pozostałym referencjom innym niż ENVELOPED.
	 */
	private Map<Reference, ReferenceDataSource> mapSources(XAdESSignature signature, ReferenceDataSource... dataSources) {
		Map<Reference, ReferenceDataSource> result = new HashMap<Reference, ReferenceDataSource>();
		List<Reference> free = new ArrayList<Reference>();
		boolean enveloped = false;
		// ENVELOPED references never take a source; all others are free to be matched.
		for (Reference r : SignatureUtil.getEnvelopedReferences(signature)) {
			if (ReferenceType.ENVELOPED == SignatureUtil.determineReferenceType(r, document)) {
				enveloped = true;
			} else {
				free.add(r);
			}
		}
		List<ReferenceDataSource> unnamed = new ArrayList<ReferenceDataSource>();
		for (ReferenceDataSource ds : dataSources) {
			Reference r = null;
			// The Id takes precedence; the URI is used only when the source has no Id.
			if (StringUtils.isNotEmpty(ds.getReferenceID())) {
				r = SignatureUtil.findReferenceByIdOnly(signature, ds.getReferenceID());
			} else if (StringUtils.isNotEmpty(ds.getReferenceURI())) {
				r = SignatureUtil.findReferenceByUri(signature, ds.getReferenceURI());
			} else {
				unnamed.add(ds);
				continue;
			}
			if (null == r) {
				throw new IllegalArgumentException("There is no Reference with Id " + ds.getReferenceID() + " or URI " + ds.getReferenceURI() + " in XAdES signature");
			}
			// remove fails for an ENVELOPED reference and also for one already matched by an
			// earlier source; both throw this message.
			if (!free.remove(r)) {
				throw new IllegalArgumentException("Datasource must not be specified for ENVELOPED reference");
			}
			result.put(r, ds);
		}
		// Unnamed sources fill the remaining references in order; a surplus source throws.
		// References left without a source are allowed here.
		for (ReferenceDataSource ds : unnamed) {
			if (free.isEmpty()) {
				// The message depends on whether an ENVELOPED reference was found.
				throw new IllegalArgumentException(enveloped ? "Signature must not contain reference of type: ENVELOPED" : "There is no such reference in XAdES signature");
			}
			result.put(free.remove(0), ds);
		}
		return result;
	}

	/**
	 * Sprawdza, że dane ze źródeł są danymi podpisanymi: dane otaczane porównywane są z treścią
	 * elementu Object, dane zewnętrzne - skrótem referencji.
	 */
	private void checkSources(XAdESSignature signature, Element element, Map<Reference, ReferenceDataSource> sources) throws Exception {
		for (Reference r : SignatureUtil.getEnvelopedReferences(signature)) {
			ReferenceType type = SignatureUtil.determineReferenceType(r, document);
			ReferenceDataSource ds = sources.get(r);
			boolean enveloping = ReferenceType.BINARY_ENVELOPING == type || ReferenceType.XML_ENVELOPING == type;
			// A missing source is allowed only for ENVELOPED and detached references.
			if (null == ds) {
				if (enveloping) {
					throw new IllegalArgumentException("There is no datasource for reference Id " + r.getId());
				}
				continue;
			}
			// Źródło czytane jest dwa razy (porównanie i podpis), więc jest zastępowane kopią w pamięci.
			byte[] data = IOUtils.toByteArray(ds.getInputStream());
			// An empty string is used as URI when the reference has none.
			sources.put(r, new ByteArrayReferenceDataSource(data, StringUtils.defaultString(r.getURI()), ds.getSignatureType()));
			boolean matches;
			if (enveloping) {
				ByteArrayOutputStream stored = new ByteArrayOutputStream();
				SignatureUtil.writeReferencedObject(document, signature, r.getId(), stored);
				// Binary data is compared byte for byte, XML data as documents.
				matches = ReferenceType.BINARY_ENVELOPING == type ? Arrays.equals(data, stored.toByteArray())
						: DOMUtil.compareDocuments(new ByteArrayInputStream(stored.toByteArray()), new ByteArrayInputStream(data), true);
			} else {
				// Detached data is checked by recomputing the reference digest over the in-memory
				// copy.
				ReferenceDataDereferencer dereferencer = new ReferenceDataDereferencer();
				dereferencer.addSource(r.getURI(), sources.get(r));
				DOMValidateContext context = CryptoContextUtil.createValidateContext(null, element, document.getDocumentElement());
				context.setURIDereferencer(dereferencer);
				matches = r.validate(context);
			}
			if (!matches) {
				throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_DATA_TO_SIGN_IS_INCOMPATIBLE_WITH_REFERENCE_IN_EXISTING_SIGNATURE, r.getId());
			}
		}
	}

	/**
	 * Sprawdza zgodność podanych danych z danymi podpisanymi przez pierwszy podpis dokumentu.
	 */
	public void verifyData(ReferenceDataSource[] dataSources) throws IOException, PKIException {
		try {
			Element first = firstSignatureElement();
			XAdESSignature signature = unmarshal(first);
			// Read-only check; the document is not changed.
			checkSources(signature, first, mapSources(signature, dataSources));
		} catch (PKIException | IOException | IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * @return podpisy dokumentu; z skipCounterSignatures równym false także kontrasygnaty
	 */
	public List<XAdESSignature> findSignatures(boolean skipCounterSignatures) throws PKIException {
		try {
			return SignatureUtil.unmarshalSignatures(document, skipCounterSignatures);
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * Same result as findSignatures.
	 */
	public List<XAdESSignature> collectSignatures(boolean skipCounterSignatures) throws PKIException {
		return findSignatures(skipCounterSignatures);
	}

	public XMLObject getObjectById(String id) throws PKIException {
		return SignatureUtil.findXMLObjectInDocument(document, id);
	}

	/**
	 * Zapisuje dane otoczone przez jedyną referencję danych pierwszego podpisu.
	 */
	public void writeContent(OutputStream out) throws IOException, PKIException {
		// A null reference Id selects the only data reference.
		SignatureUtil.writeReferencedObject(document, unmarshal(firstSignatureElement()), null, out);
	}

	/**
	 * Zapisuje dane otoczone przez referencję o Id referenceId podpisu o Id signatureId.
	 */
	public void writeContent(String signatureId, String referenceId, OutputStream out) throws IOException, PKIException {
		SignatureNode node = SignatureUtil.findSignatureByIdInDocument(signatureId, document);
		if (null == node) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
		}
		SignatureUtil.writeReferencedObject(document, unmarshal(node.getElement()), referenceId, out);
	}

	/**
	 * @return dane podpisane referencjami podpisu o podanym Id, w kolejności referencji; dla
	 *         referencji otoczonej - dokument bez elementów Signature
	 */
	public List<InputStream> getDataStreams(String signatureId) throws IOException, PKIException, javax.xml.transform.TransformerException {
		SignatureNode node = SignatureUtil.findSignatureByIdInDocument(signatureId, document);
		if (null == node) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
		}
		XAdESSignature signature = unmarshal(node.getElement());
		List<InputStream> result = new ArrayList<InputStream>();
		for (Reference r : SignatureUtil.getEnvelopedReferences(signature)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (ReferenceType.ENVELOPED == SignatureUtil.determineReferenceType(r, document)) {
				// A deep copy, so removing the Signature elements leaves the document intact.
				Document copy = (Document) document.cloneNode(true);
				DOMUtil.removeNodes(copy.getDocumentElement(), XMLSignature.XMLNS, "Signature");
				DOMUtil.serializeNodeToStream(copy, out);
			} else {
				SignatureUtil.writeReferencedObject(document, signature, r.getId(), out);
			}
			// Each stream is an in-memory copy.
			result.add(new ByteArrayInputStream(out.toByteArray()));
		}
		return result;
	}

	/**
	 * @return odpowiedzi OCSP z RevocationValues podpisów dokumentu
	 */
	public List<byte[]> getOcspValues() throws IOException, PKIException {
		List<byte[]> result = new ArrayList<byte[]>();
		// Countersignatures are skipped.
		for (XAdESSignature signature : findSignatures(true)) {
			result.addAll(new SignerCertificateFinder(signature).getOCSPValues());
		}
		return result;
	}

	public void writeTo(OutputStream out) throws PKIException {
		try {
			SignatureUtil.writeSignature(document, out);
		} catch (Exception e) {
			throw external(e);
		}
	}

	private Element firstSignatureElement() throws PKIException {
		List<SignatureNode> nodes = SignatureUtil.collectSignatureNodes(document, true);
		if (nodes.isEmpty()) {
			throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
		}
		return nodes.get(0).getElement();
	}

	private XAdESSignature unmarshal(Element signature) throws PKIException {
		try {
			DOMValidateContext context = CryptoContextUtil.createValidateContext(null, signature, document.getDocumentElement());
			// As in sign, dereferenced data is not cached.
			context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
			return (XAdESSignature) fac.unmarshalXMLSignature(context);
		} catch (Exception e) {
			throw external(e);
		}
	}

	/**
	 * Element Object z danymi: dane binarne w Base64, XML jako element potomny.
	 */
	private XMLObject newObject(InputStream data, boolean binary, String id, String mimeType, String encoding) throws Exception {
		Node content;
		if (binary) {
			// The whole input is read into memory; for binary data the encoding argument is
			// replaced by the Base64 URI.
			content = document.createTextNode(Base64.encode(IOUtils.toByteArray(data)));
			encoding = BASE64;
		} else {
			// Only the root element is imported, so comments and processing instructions outside
			// it are dropped.
			content = document.importNode(DOMUtils.parse(data).getDocumentElement(), true);
		}
		return fac.newXMLObject(Collections.singletonList(new DOMStructure(content)), id, mimeType, encoding);
	}

	/** Element child elementu parent w przestrzeni nazw XAdES elementu parent; tworzony, gdy go brak. */
	private Element child(Element parent, String localName) {
		// Looked up in the namespace of parent, not in a fixed XAdES namespace.
		Element found = DOMUtil.getChildElement(parent, parent.getNamespaceURI(), localName);
		if (null == found) {
			found = (Element) parent.appendChild(document.createElementNS(parent.getNamespaceURI(), qName(parent, localName)));
		}
		return found;
	}

	private static String qName(Element sibling, String localName) {
		// New elements take the prefix of the existing one so the output keeps a single prefix.
		return null == sibling.getPrefix() ? localName : sibling.getPrefix() + ":" + localName;
	}

	private Transform elementsFilter(String elementsToSign) throws Exception {
		// INTERSECT keeps only the nodes the expression selects.
		return fac.newTransform(Transform.XPATH2,
				new XPathFilter2ParameterSpec(Collections.singletonList(new XPathType(elementsToSign, XPathType.Filter.INTERSECT))));
	}

	private DigestMethod digestMethod() throws Exception {
		return fac.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProperties), null);
	}

	private String mimeType(ReferenceDataSource ds) {
		// content.type applies to every source of the signature; the default depends on isBinary.
		return signProperties.getProperty("content.type", ds.isBinary() ? "application/octet-stream" : "text/xml");
	}

	private String description(ReferenceDataSource ds) {
		// content.description first, then content.filename, then the reference URI.
		return signProperties.getProperty("content.description", signProperties.getProperty("content.filename", ds.getReferenceURI()));
	}

	private static String newSuffix() {
		// A fresh random UUID on every call, 37 characters with the underscore.
		return "_" + UUID.randomUUID().toString();
	}

	private static PKIException external(Exception e) {
		// The exception's class name is the message parameter; the exception itself is kept as the
		// cause.
		return new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
	}
}
