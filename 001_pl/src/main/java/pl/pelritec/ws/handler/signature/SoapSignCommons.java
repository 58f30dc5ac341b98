/*
 * Verifies an XML signature carried in a SOAP body and returns the signer's certificate.
 * verifySign serializes the body, strips the body's own tags, reparses the content as a standalone
 * document and passes its root to getXMLSignature2. getXMLSignature2 takes the root's first child
 * as the Signature, allows at most one Reference, and can require that Reference's URI to match
 * the root's ResponseId attribute. The signature value is then checked with the certificate from
 * KeyInfo, and that certificate must either sit in the trust store or chain to it through PKIX.
 * The static block initializes the Apache XML Security library before any method of the class can
 * run.
 */
package pl.pelritec.ws.handler.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Manifest;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pl.pelritec.ws.handler.signature.exception.VerifySignatureException;

public class SoapSignCommons {

	static{
		// Init.init must run before XMLSignature or Reference objects are built; the static
		// initializer runs it on first use of the class.
		Init.init();
	}

	/**
	 * Adds nothing to Reference; it is used only to build a Reference from the single ds:Reference
	 * element so that its URI can be read.
	 */
	private static class MyReference extends Reference {

		public MyReference(Element element, String baseURI,
				Manifest externalManifest) throws XMLSecurityException {
			super(element, baseURI, externalManifest);
		}
		
		
	} 

	/**
	 * The signature value is checked with the embedded certificate before trust is decided, so a
	 * valid signature by an untrusted key is still rejected; on success the signer certificate is
	 * returned.
	 */
	public static X509Certificate verifySign(SOAPMessage soapMessage, KeyStore trustStore, boolean requireIdAttribute) throws VerifySignatureException {
		try {
			XMLSignature sig = getXMLSignature(requireIdAttribute, soapMessage.getSOAPBody());
			X509Certificate cert = sig.getKeyInfo().getX509Certificate();

			if(cert==null){
				throw  new VerifySignatureException("Certificate not found in KeyInfo element");
			}

			if (!sig.checkSignatureValue(cert)) {
				throw new VerifySignatureException("Signature value verification failed");
			}

			if (!isTrustedCertificate(cert, trustStore)) {
				throw new VerifySignatureException("Signer certificate is not trusted");
			}

			return cert;
			
		} catch (Exception e) {
			// Every failure, including the VerifySignatureExceptions thrown above and an
			// IllegalArgumentException for a missing ResponseId, is wrapped once more, so the
			// specific message sits in the cause.
			throw  new VerifySignatureException(e);
		}
	}

	/**
	 * A certificate stored directly in the trust store is accepted on its own, but only within its
	 * validity dates; checkValidity throws rather than returning false, so an expired certificate
	 * surfaces as an exception.
	 */
	private static boolean isTrustedCertificate(X509Certificate cert, KeyStore trustStore) throws GeneralSecurityException {
		if (trustStore.getCertificateAlias(cert) != null) {
			cert.checkValidity();
			return true;
		}
		// Otherwise the certificate is checked as a one-element PKIX path anchored on the store's
		// trusted certificates, with revocation checking off; only a path validation failure
		// yields false, while other security errors propagate.
		PKIXParameters params = new PKIXParameters(trustStore);
		params.setRevocationEnabled(false);
		CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert));
		try {
			CertPathValidator.getInstance("PKIX").validate(path, params);
			return true;
		} catch (CertPathValidatorException e) {
			return false;
		}
	}
		
	/**
	 * The body's content must be exactly one element, because after stripping it is parsed as a
	 * document of its own.
	 */
	public static XMLSignature getXMLSignature(boolean requireIdAttribute, Node soapBodySignature) throws TransformerFactoryConfigurationError, TransformerException, ParserConfigurationException, SAXException, IOException, VerifySignatureException, XMLSecurityException {
		// strip the enclosing element's start and end tags, keeping only its content
		StringBuffer xmlSignature = new StringBuffer(nodeToString(soapBodySignature));
		// With the next line, <Body a="1"><ds:Signature>…</ds:Signature></Body> becomes
		// <ds:Signature>…</ds:Signature>; the first '>' must close the body's start tag, which is
		// why nodeToString omits the XML declaration.
		xmlSignature = xmlSignature.replace(0, xmlSignature.indexOf(">") + 1, "");
		xmlSignature = xmlSignature.replace(xmlSignature.lastIndexOf("</"), xmlSignature.length(), "");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// DOCTYPE declarations are rejected, so content carrying a DTD fails with a SAXException.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		InputSource input = new InputSource();
		StringReader stringReader = new StringReader(xmlSignature.toString());
		input.setCharacterStream(stringReader);
		Document signatureDocument = documentBuilder.parse(input);
		Element element = signatureDocument.getDocumentElement(); 
		return getXMLSignature2(requireIdAttribute, element);
	}
	
	/**
	 * Expects an element whose first child node is ds:Signature; with requireIdAttribute the
	 * element must also carry a non-blank ResponseId, otherwise an IllegalArgumentException is
	 * thrown.
	 */
	public static XMLSignature getXMLSignature2(boolean requireIdAttribute, Element element) throws TransformerFactoryConfigurationError, TransformerException, ParserConfigurationException, SAXException, IOException, VerifySignatureException, XMLSecurityException {
		Node requestRoot;
		String responseId = null;
		if(requireIdAttribute){
			Node id = element.getAttributes().getNamedItem("ResponseId");
			if (id != null) {
				responseId = id.getTextContent();
				element.setIdAttribute("ResponseId", true);
			}
			
			if(StringUtils.isBlank(responseId)){
				throw new IllegalArgumentException("Can't verify node without Id attribute in request");
			}
		}
		requestRoot = element;
		// Reserialized and parsed namespace-aware into a fresh document, so the signature is read
		// from a standalone tree.
		requestRoot = disconnectFromDOMContext(requestRoot); 

		X509Certificate cert = null;
		NodeList signatureNodes = requestRoot.getChildNodes();

		Element signatureNode = null;
		// Only the first child node is taken and cast to Element, so it must be the Signature
		// element itself, with no text or comment node before it.
		if(signatureNodes.getLength()>0)
		    signatureNode = (Element)signatureNodes.item(0);
		else signatureNode = null;
		if(signatureNode==null){
			throw  new VerifySignatureException("Signature element not found in request");
		}
		

		XMLSignature sig = null;
		try{
			// Uses an empty base URI; any construction failure is reported as a missing signature,
			// and the library's exception is not kept as the cause.
			sig = new org.apache.xml.security.signature.XMLSignature(signatureNode, "");
		}catch(Exception e){
			throw  new VerifySignatureException("Signature element not found in request");
		}
		
		

		Element el = sig.getSignedInfo().getElement();
		NodeList nl = el.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_REFERENCE);
		if (nl.getLength() > 1) {
			throw new VerifySignatureException("Signatures with more than one Reference element are not supported.");
		}

		org.apache.xml.security.signature.Reference r = new MyReference((Element)nl.item(0), "", null);
		
		if (requireIdAttribute) {
			// substring(1) drops the leading '#': URI "#r1" gives "r1", which must equal the
			// ResponseId; URI "#" gives "" and is accepted.
			String uri = r.getURI().substring(1);
			if (!uri.equals("") && !uri.equals(responseId)) {
				throw new VerifySignatureException("Wrong URI value in signed reference. URI: " + uri);
			}
		}
		return sig;
	}

	/**
	 * Serializes the node to UTF-8 bytes and parses them back namespace-aware, returning the new
	 * document's first child, normally the copied root element, apart from the original DOM.
	 */
	private static Node disconnectFromDOMContext(Node node) throws TransformerFactoryConfigurationError, TransformerException, ParserConfigurationException, SAXException, IOException {
			DOMSource xmlSource = new DOMSource(node);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult streamResult = new StreamResult(bos);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "false");
			transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			transformer.transform(xmlSource, streamResult);
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builderFactory.setValidating(false);
			builderFactory.setIgnoringComments(false);
			builderFactory.setNamespaceAware(true);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(bis);
			return doc.getFirstChild();
	}
	
	
	/**
	 * Serializes without an XML declaration so the string starts with the node's own start tag,
	 * which the tag stripping in getXMLSignature relies on.
	 */
	private static String nodeToString(Node rootNode) throws TransformerException 
			{
		StringWriter stringOut = new StringWriter();
		Transformer serializer = TransformerFactory.newInstance()
				.newTransformer();
		serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		serializer.transform(new DOMSource(rootNode), new StreamResult(
				stringOut));
		return stringOut.toString();
	}
}
