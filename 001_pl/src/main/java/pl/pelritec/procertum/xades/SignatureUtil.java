/*
 * Builds, finds, inspects and extends XAdES signatures held as W3C DOM documents, moving between
 * raw DOM elements and the XAdESSignature objects unmarshalled by the XSecProvider library.
 * Creation runs top-down: createQualifyingProperties pulls in createSignedProperties, which
 * combines the signed signature and data-object properties. createSignedInfo adds the matching
 * reference to SignedProperties. Every element Id is made by buildId from one shared suffix and
 * ends in an XOR checksum that isValidId checks later. Lookup walks the top-level Signature
 * elements and, one level at a time, their CounterSignature chains. The time-stamp,
 * reference-check and caution-period helpers work on parsed signatures and report failure as
 * PKIException subtypes.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.xades.impl.dom.properties.SigningTimeUTC;

/**
 * Holds only static helpers. Because the class is abstract and package-private, the package's
 * other classes use it without creating instances.
 */
abstract class SignatureUtil {
    
    private static final Logger LOG = LoggerFactory.getLogger(SignatureUtil.class);

    /**
     * Pairs a ds:Signature element with its nesting depth. Depth 0 is a signature found by walking
     * the document, 1 is a counter-signature of one of those, 2 is a counter-signature of that,
     * and so on. findSignatureById and collectAllSignatures assign these levels.
     */
    static class SignatureNode {
        private Element element;
        private int level = 0;
        public SignatureNode(Element element, int level) {
            this.element = element;
            this.level = level;
        }
        public Element getElement() {
            return element;
        }
        public int getLevel() {
            return level;
        }
        /**
         * True for any counter-signature, that is level 1 or deeper. Top-level signatures at level
         * 0 give false.
         */
        public boolean isNested() {
            return this.level > 0;
        }
    }

    /**
     * Resolves schema imports of the XML-DSig and XAdES namespaces to schema files loaded through
     * the system class loader, instead of fetching their system identifiers.
     */
    static class SchemaResourceResolver implements LSResourceResolver {
        @Override
        public LSInput resolveResource(String type,
                String namespaceURI,
                String publicId,
                String systemId,
                String baseURI) {
            try {
                // Matching uses the namespace alone. publicId, systemId and baseURI are only
                // copied into the returned input so the parser can report them.
                if (null != namespaceURI && namespaceURI.equals("http://www.w3.org/2000/09/xmldsig#")) {
                    InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/schema/xmldsig-core-schema.xsd");
                    return new ResourceLSInput(is, publicId, systemId, baseURI);
                } else if (null != namespaceURI && namespaceURI.equals("http://uri.solsavan.org/01903/v1.3.2#")) {
                    InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/XAdES.xsd");
                    return new ResourceLSInput(is, publicId, systemId, baseURI);
                } else {
                    return null;
                }
            } catch(Exception ex) {
                return null;
            }
        }
    }

    /**
     * Holds a whole schema in memory so the parser can ask for it as bytes, characters or a string
     * as often as it needs. Each accessor builds a new view over the same array.
     */
    static class ResourceLSInput implements LSInput {
        byte[] data;
        private String publicId;
        private String systemId;
        private String baseURI;

        /**
         * Reads the stream to its end during construction. The byte array is fixed after that,
         * because the stream and text setters below ignore their arguments.
         */
        public ResourceLSInput(InputStream is, String publicId, String systemId, String baseURI) throws IOException {
            this.data = IOUtils.toByteArray(is);
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
        }

        @Override
        public String getBaseURI() {
            return baseURI;
        }

        @Override
        public InputStream getByteStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public boolean getCertifiedText() {
            return false;
        }

        @Override
        public Reader getCharacterStream() {
            // Bytes are decoded with the platform default charset, the same as in getStringData. A
            // schema saved in another encoding could therefore read differently through the
            // character view than through getByteStream.
            return new InputStreamReader(new ByteArrayInputStream(data));
        }

        @Override
        public String getEncoding() {
            return "";
        }

        @Override
        public String getPublicId() {
            return publicId;
        }

        @Override
        public String getStringData() {
            return new String(data);
        }

        @Override
        public String getSystemId() {
            return systemId;
        }

        @Override
        public void setBaseURI(String baseURI) {
            this.baseURI = baseURI;
        }

        /**
         * The content setters here do nothing, so the data captured by the constructor cannot be
         * replaced. Only the identifiers and the base URI can change.
         */
        @Override
        public void setByteStream(InputStream byteStream) {
        }

        @Override
        public void setCertifiedText(boolean certifiedText) {
        }

        @Override
        public void setCharacterStream(Reader characterStream) {
        }

        @Override
        public void setEncoding(String encoding) {
        }

        @Override
        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        @Override
        public void setStringData(String stringData) {
        }

        @Override
        public void setSystemId(String systemId) {
            this.systemId = systemId;
        }

    }

    /**
     * Collects schema-validation errors instead of stopping at the first one, so the caller can
     * inspect getErrors after parsing. Warnings are dropped.
     */
    static class CollectingErrorHandler implements ErrorHandler {
        List<SAXParseException> errors = new ArrayList<SAXParseException>();

        /**
         * Returns the live list rather than a copy. It keeps growing if the same handler is used
         * for another parse.
         */
        public List<SAXParseException> getErrors() {
            return errors;
        }

        @Override
        public void error(SAXParseException exception) {
            // Errors whose message begins with the cvc-elt.1: code are not recorded, so they never
            // count against the document.
            if (!exception.getMessage().startsWith("cvc-elt.1:")) { 
                errors.add(exception);
            }
        }

        @Override
        public void fatalError(SAXParseException exception) {
            // Fatal errors go through the same message filter as ordinary errors before they are
            // recorded.
            if (!exception.getMessage().startsWith("cvc-elt.1:")) { 
                errors.add(exception);
            }
        }

        /**
         * Warnings are discarded and never reach the error list.
         */
        @Override
        public void warning(SAXParseException arg0) {
        }
    }

    /**
     * Identyfikatory elementów podpisu mają postać: nazwa_UUID_suma,
     * gdzie suma to XOR wszystkich bajtów części "nazwa_UUID" zapisany szesnastkowo.
     */
    static class SignatureIdCheck {
        /**
         * These pieces spell out a UUID as lowercase hex groups of 8, 4, 4, 4 and 12 digits.
         * ID_PATTERN repeats the same layout written out in full.
         */
        private static final String HEX_DIGIT = "[0-9a-f]";
        private static final String OCTET = "[0-9a-f]{2}";
        private static final String TIME_LOW = "([0-9a-f]{2}){4}";
        private static final String TIME_MID = "([0-9a-f]{2}){2}";
        private static final String TIME_HIGH_AND_VERSION = "([0-9a-f]{2}){2}";
        private static final String CLOCK_SEQ_HIGH = "[0-9a-f]{2}";
        private static final String CLOCK_SEQ_LOW = "[0-9a-f]{2}";
        private static final String NODE = "([0-9a-f]{2}){6}";
        /**
         * Only lowercase hex digits are accepted, so a UUID written in uppercase fails the whole
         * id check.
         */
        private static final String UUID = "([0-9a-f]{2}){4}-([0-9a-f]{2}){2}-([0-9a-f]{2}){2}-[0-9a-f]{2}[0-9a-f]{2}-([0-9a-f]{2}){6}";
        private static final String NAME = "[0-9a-zA-Z_-]+";
        private static final String SUFFIX = "[0-9a-zA-Z_-]+";
        private static final String CHECKSUM = "[0-9a-f]{2}";
        /**
         * In this pattern, group 1 is the name_UUID body covered by the checksum and group 2 is
         * the name. Group 3 is the UUID, groups 4 to 7 are the repeated octets inside it, and
         * group 8 is the two-digit checksum that isValidId reads. The name class includes '_' and
         * '-', so a name may contain underscores, and backtracking still keeps the UUID and
         * checksum at the end.
         */
        private static final String ID_PATTERN = "(([0-9a-zA-Z_-]+)_(([0-9a-f]{2}){4}-([0-9a-f]{2}){2}-([0-9a-f]{2}){2}-[0-9a-f]{2}[0-9a-f]{2}-([0-9a-f]{2}){6}))_([0-9a-f]{2})";

        /**
         * XORs every byte of the id's default-charset encoding into a single byte and renders it
         * through HexUtil. For example, "AB" gives 0x41 XOR 0x42 = 0x03, and an empty string gives
         * 0x00. Reordering characters does not change an XOR, so the checksum catches a changed
         * character but not two swapped ones.
         */
        public static String computeChecksum(String id) {
            byte[] bytes = id.getBytes();
            byte checksum = 0;
            for (int idx = 0; idx < bytes.length; idx++) {
                checksum ^= bytes[idx];
            }
            return HexUtil.bytesToHex(new byte[]{checksum});
        }

        /**
         * Accepts an id only when the whole string matches ID_PATTERN and its last two digits
         * equal the checksum of the name_UUID body. A null id throws IllegalArgumentException
         * instead of returning false.
         */
        public static boolean isValidId(String id) {
            if (null == id) {
                throw new IllegalArgumentException("Parameter id is null.");
            }
            // The pattern is compiled again on every call. matches() requires the whole string to
            // match, not just a prefix.
            Matcher matcher = Pattern.compile(ID_PATTERN).matcher(id);
            if (!matcher.matches()) {
                return false;
            }
            String idBody = matcher.group(1);
            String checksum = matcher.group(8);
            // This string comparison is case-sensitive. It can succeed only when HexUtil produces
            // lowercase digits, because the pattern accepts only lowercase in group 8.
            return computeChecksum(idBody).equals(checksum);
        }
    }

    /**
     * Flattens the counter-signature tree below signature in depth-first pre-order: each direct
     * counter-signature comes before all of its own descendants, and those come before its next
     * sibling. If QualifyingProperties, UnsignedProperties or UnsignedSignatureProperties is
     * missing, the result is an empty list, never null. The starting signature itself is not
     * included.
     */
    private static List<XAdESSignature> collectCounterSignatures(XAdESSignature signature) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) return new ArrayList<XAdESSignature>();
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) return new ArrayList<XAdESSignature>();
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) return new ArrayList<XAdESSignature>();
        @SuppressWarnings("unchecked")
        List<CounterSignature> counterSignatures = usp.getCounterSignatures();
        if (null == counterSignatures) return new ArrayList<XAdESSignature>();
        List<XAdESSignature> counterXAdESSignatures = new ArrayList<XAdESSignature>();
        for (CounterSignature counterSignature : counterSignatures) {
            // The cast assumes every counter-signature was unmarshalled as a XAdESSignature. Any
            // other implementation would fail here with ClassCastException.
            XAdESSignature xadesSignature = (XAdESSignature)counterSignature.getSignature();
            counterXAdESSignatures.add(xadesSignature);
            counterXAdESSignatures.addAll(collectCounterSignatures(xadesSignature));
        }
        return counterXAdESSignatures;
    }
    
    /**
     * Searches the same counter-signature tree depth-first for an Id equal to signatureId. The
     * first match in pre-order wins, and null means nothing matched. The Id of the starting
     * signature is never compared.
     */
    private static XAdESSignature findCounterSignature(XAdESSignature signature, String signatureId) {
        QualifyingProperties qp = signature.getQualifyingProperties();
        if (null == qp) return null;
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) return null;
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) return null;
        @SuppressWarnings("unchecked")
        List<CounterSignature> counterSignatures = usp.getCounterSignatures();
        if (null == counterSignatures) return null;
        for (CounterSignature counterSignature : counterSignatures) {
            XAdESSignature xadesSignature = (XAdESSignature)counterSignature.getSignature();
            String xadesSignatureId = xadesSignature.getId();
            // getId returns null for a signature without an Id, and calling equals on that null
            // throws NullPointerException. Every counter-signature visited must therefore carry an
            // Id.
            if (xadesSignatureId.equals(signatureId))
                return xadesSignature;
            xadesSignature = findCounterSignature(xadesSignature, signatureId);
            if (null != xadesSignature)
                return xadesSignature;
        }
        return null;
    }
    
    /**
     * Collects ds:Signature elements in document order by recursive descent from element. When
     * element is itself a Signature, it is returned alone and its subtree is not searched.
     * Signatures nested inside another signature, such as counter-signatures, are therefore never
     * returned here; findCounterSignatureElements reaches them instead.
     */
    private static List<Element> findSignatureElements(Element element) {
        List<Element> result = new ArrayList<Element>();
        if ("http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI()) &&
                "Signature".equals(element.getLocalName())) {
            result.add(element); 
        } else {
            NodeList nodeList = element.getChildNodes();
            if (null != nodeList) {
                for (int idx = 0; idx < nodeList.getLength(); idx++) {
                    // Only element children are followed. Text, comment and processing-instruction
                    // nodes are skipped.
                    if (Node.ELEMENT_NODE == nodeList.item(idx).getNodeType()) {
                        result.addAll(findSignatureElements((Element)(nodeList.item(idx))));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the ds:Signature child of each CounterSignature under rootElement. At each step it
     * follows only the first QualifyingProperties, UnsignedProperties and
     * UnsignedSignatureProperties. A root that is not a ds:Signature, or that lacks one of those
     * levels, gives an empty list.
     */
    private static List<Element> findCounterSignatureElements(Element rootElement) {
        List<Element> counterSignatureElements = new ArrayList<Element>();
        LOG.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}", rootElement.getAttribute("Id")); 
        if ("http://www.w3.org/2000/09/xmldsig#".equals(rootElement.getNamespaceURI()) &&
                "Signature".equals(rootElement.getLocalName())) {
            LOG.debug("Szukanie elementów Object w elemencie Signature id: {}", rootElement.getAttribute("Id"));
            List<Element> objectElements = DOMUtil.getChildElements(rootElement, "http://www.w3.org/2000/09/xmldsig#", "Object");
            for (Element objectElement : objectElements)     {  
                LOG.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}", objectElement.getAttribute("Id")); 
                List<Element> qpElements = DOMUtil.getChildElements(objectElement, "http://uri.solsavan.org/01903/v1.3.2#", "QualifyingProperties");
                // Objects without QualifyingProperties are passed over, so the search settles on
                // the first Object that has one, and the break below stops it there.
                if (qpElements.size() > 0) {
                    LOG.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties"); 
                    List<Element> upElements = DOMUtil.getChildElements(qpElements.get(0), "http://uri.solsavan.org/01903/v1.3.2#", "UnsignedProperties");
                    if (upElements.size() > 0) {
                        LOG.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");                         
                        List<Element> uspElements = DOMUtil.getChildElements(upElements.get(0), "http://uri.solsavan.org/01903/v1.3.2#", "UnsignedSignatureProperties");
                        if (uspElements.size() > 0) {
                            LOG.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");                             
                            List<Element> counterSignatureElms = DOMUtil.getChildElements(uspElements.get(0), "http://uri.solsavan.org/01903/v1.3.2#", "CounterSignature");
                            for (Element counterSignatureElm : counterSignatureElms) {
                                LOG.debug("Pobieranie ze znalezionego elementu CounterSignature id: {} elementu Signature", counterSignatureElm.getAttribute("Id")); 
                                // One Signature is taken for each CounterSignature, and whatever
                                // DOMUtil.getChildElement returns for it is added to the list as
                                // it is.
                                Element sigElement = DOMUtil.getChildElement(counterSignatureElm, "http://www.w3.org/2000/09/xmldsig#", "Signature");
                                counterSignatureElements.add(sigElement);
                            }
                        }
                    }
                    // Przetwarzany jest tylko pierwszy element Object zawierający QualifyingProperties
                    break;
                }
            }
        }
        return counterSignatureElements;
    }

    /**
     * Searches depth-first for a Signature whose Id attribute equals signatureId. The search
     * starts with the top-level signatures at level 0 and goes down through counter-signatures,
     * adding 1 to the level each time. It returns the first match in pre-order together with its
     * depth, or null if none matches. Once an earlier element matches, a duplicate Id later in the
     * tree is never reached.
     */
    private static SignatureNode findSignatureById(String signatureId, Element rootElement, int level) {
        SignatureNode result = null;
        
        LOG.debug("Szukanie w dokumencie sygnatury id: {}, poziom {}", signatureId, level);
        
        List<Element> sigElements = null;
        
        // Level 0 means rootElement is an ordinary element to scan. A deeper level means it is a
        // Signature whose counter-signatures are wanted.
        if (0 == level) {
            sigElements = findSignatureElements(rootElement);
        } else {
            sigElements = findCounterSignatureElements(rootElement);
        }
        
        LOG.debug("Znaleziono {} elementów Signature na poziomie {} ", sigElements.size(), level);
        
        for (Element sigElement : sigElements) {
            LOG.debug("Testowanie sygnatury id: {}", sigElement.getAttribute("Id"));
            // Matching uses only the Id attribute. A Signature without an Id reads as the empty
            // string, so an empty signatureId would match it.
            if (signatureId.equals(sigElement.getAttribute("Id"))) {
                LOG.debug("Testowana sygnatura posiada szukaną wartośc id");
                return new SignatureNode(sigElement, level);
            }
            LOG.debug("Testowana sygnatura nie posiada szukej wartości id");
            SignatureNode cSig = findSignatureById(signatureId, sigElement, level+1);
            if (null != cSig) {
                return cSig;
            }
        }
        
        return result;
    }

    /**
     * Returns the top-level signatures only, each at level 0. Counter-signatures are left out.
     */
    private static List<SignatureNode> collectSignatures(Element element) {
        List<SignatureNode> result = new ArrayList<SignatureNode>();
        List<Element> sigElements = findSignatureElements(element);
        for (Element sigElement : sigElements) {
            result.add(new SignatureNode(sigElement, 0));
        }  
        return result;
    }

    /**
     * Walks the same tree as findSignatureById but collects every element instead of stopping at a
     * match. Each signature is added before its counter-signatures. For example, signature S with
     * counter-signature C, which has counter-signature D, gives S at level 0, C at 1 and D at 2.
     */
    private static List<SignatureNode> collectAllSignatures(Element element, int level) {
        List<SignatureNode> result = new ArrayList<SignatureNode>();
        
        List<Element> sigElements = null; 
        if (0 == level) {
            sigElements = findSignatureElements(element);
        } else {
            sigElements = findCounterSignatureElements(element);
        }
        
        for (Element sigElement : sigElements) {
            result.add(new SignatureNode(sigElement, level));
            result.addAll(collectAllSignatures(sigElement, level+1));
        }
        
        return result;
    }

    /**
     * Returns the SignedInfo references whose Type is absent or is the enveloped-signature URI, in
     * document order. References with any other Type, such as the one to SignedProperties, are
     * left out. A non-Signature element, or a Signature without SignedInfo, gives an empty list.
     */
    private static List<Element> getSignatureReferences(Element signatureElement) {
        List<Element> result = new ArrayList<Element>();
        if (!"Signature".equals(signatureElement.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) {
            return result;
        }

        Element signedInfo = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        if (null == signedInfo) {
            return result;
        }

        List<Element> referenceElements = 
            DOMUtil.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
        for (Element referenceElement : referenceElements) {
            // DOM getAttribute returns the empty string for a missing attribute, so the first test
            // also covers references that have no Type attribute.
            if ("".equals(referenceElement.getAttribute("Type")) ||
                "http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElement.getAttribute("Type")))
                result.add(referenceElement);
        }
        return result;
    }

    /**
     * Uses the same reference selection as getSignatureReferences, narrowed to references that
     * have an XPath or XPath Filter 2.0 transform.
     */
    private static List<Element> getXPathReferences(Element signatureElement) {
        List<Element> result = new ArrayList<Element>();
        if (!"Signature".equals(signatureElement.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) {
            return result;
        }

        Element signedInfo = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        if (null == signedInfo) {
            return result;
        }

        List<Element> referenceElements = 
            DOMUtil.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
        for (Element referenceElement : referenceElements) {
            if ("".equals(referenceElement.getAttribute("Type")) ||
                "http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElement.getAttribute("Type"))) {
                Element transformsElement = 
                    DOMUtil.getChildElement(referenceElement, "http://www.w3.org/2000/09/xmldsig#", "Transforms");
                if (null != transformsElement) {
                    List<Element> transformElements =
                        DOMUtil.getChildElements(transformsElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                    for (Element transformElement : transformElements) {
                        String algorithmUri = transformElement.getAttribute("Algorithm");
                        if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(algorithmUri) ||
                            "http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithmUri)) {
                            // A reference is added once for each matching transform, so one with
                            // two XPath transforms appears twice. hasXPathReferences only tests
                            // whether the list is empty, so the repeats make no difference there.
                            result.add(referenceElement);
                        }
                    }
                }
            }
        }
                 
        return result;
    }

    /**
     * Returns every Reference of SignedInfo whatever its Type, in document order, or an empty list
     * for a non-Signature element or one without SignedInfo.
     */
    @SuppressWarnings("unused")
    private static List<Element> getAllReferences(Element signatureElement) {
        List<Element> result = new ArrayList<Element>();
        if (!"Signature".equals(signatureElement.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) {
            return result;
        }

        Element signedInfo = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        if (null == signedInfo) {
            return result;
        }

        List<Element> referenceElements = 
            DOMUtil.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
        for (Element referenceElement : referenceElements) {
            result.add(referenceElement);
        }                 
        return result;
    }

    /**
     * Returns the first Reference of SignedInfo whose Type equals type exactly. Passing an empty
     * type matches the first reference that has no Type attribute.
     */
    private static Element getReferenceByType(Element signatureElement, String type) {        
        if (!"Signature".equals(signatureElement.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signatureElement.getNamespaceURI())) {
            return null;
        }

        Element signedInfo = DOMUtil.getChildElement(signatureElement, "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        if (null == signedInfo) {
            return null;
        }

        List<Element> referenceElements = 
            DOMUtil.getChildElements(signedInfo, "http://www.w3.org/2000/09/xmldsig#", "Reference");
        for (Element referenceElement : referenceElements) {
            if (referenceElement.getAttribute("Type").equals(type)) {
                return referenceElement;
            }
        }
        return null;
    }
    
    /**
     * Returns the SignatureValue child of a ds:Signature element, or null for any other element.
     */
    private static Element getSignatureValue(Element signature) {
        if (!"Signature".equals(signature.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signature.getNamespaceURI())) {
            return null;
        }        
        return DOMUtil.getChildElement(signature, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
    }

    /**
     * Scans the signature's Object children in order and stops at the first one that holds
     * QualifyingProperties, returning its SignedProperties child. Later Objects are not checked,
     * even when that first QualifyingProperties has no SignedProperties.
     */
    private static Element getSignedPropertiesElement(Element signature) {
        if (!"Signature".equals(signature.getLocalName()) ||
            !"http://www.w3.org/2000/09/xmldsig#".equals(signature.getNamespaceURI())) {
            return null;
        }    
        List<Element> objectElements = 
            DOMUtil.getChildElements(signature, "http://www.w3.org/2000/09/xmldsig#", "Object");
        for (Element objectElement : objectElements) {
            Element qualifyingProperties = 
                DOMUtil.getChildElement(objectElement, "http://uri.solsavan.org/01903/v1.3.2#", "QualifyingProperties");
            if (null != qualifyingProperties) {
                Element signedProperties = 
                    DOMUtil.getChildElement(qualifyingProperties, "http://uri.solsavan.org/01903/v1.3.2#", "SignedProperties");
                return signedProperties;
            }
        }
        return null;
    }

    /**
     * Decides whether two signatures cover the same data in the same way. Their content
     * references, as chosen by getSignatureReferences, must agree pair by pair, by position, in
     * Type, digest algorithm, transform algorithms and transform parameters. Digest values are
     * compared, but a mismatch is only logged. For example, two signatures that each have one
     * enveloped sha256 reference with the enveloped transform match even when their DigestValue
     * texts differ.
     */
    private static boolean referencesMatch(Element signature1, Element signature2) {
        
        LOG.debug("Weryfikacja zgodności referencji sygnatur: id = {}, id = {}", 
                   new Object[]{signature1.getAttribute("Id"), signature2.getAttribute("Id")});
        
        LOG.debug("Pobieranie listy referencji sygnatur");
        // Pobranie wszystkich komponentów referencji
        List<Element> signature1References = SignatureUtil.getSignatureReferences(signature1);
        List<Element> signature2References = SignatureUtil.getSignatureReferences(signature2);
        
        LOG.debug("Pobrano referencji: {}, {}", signature1References.size(), signature2References.size());
        
        // Sprawdzenie liczby referencji
        if (signature1References.size() != signature2References.size()) {
            LOG.debug("Niezgodna ilość referencji");
            return false;
        }
        
        // Dopóki istnieją referencje kolejno je porównujemy
        LOG.debug("Porównywanie kolejnych referencji z pobranych list");
        // References are paired by position, so the same references listed in a different order
        // are compared against the wrong partners.
        for (int i = 0; i < signature1References.size(); i++) {
            
            Object[] refInfo = {
                    "Id: " + signature1References.get(i).getAttribute("Id") +
                    " Type: " + signature1References.get(i).getAttribute("Type") +
                    " URI: " + signature1References.get(i).getAttribute("URI"), 
                    "Id: " + signature2References.get(i).getAttribute("Id") +
                    " Type: " + signature2References.get(i).getAttribute("Type") +
                    " URI: " + signature2References.get(i).getAttribute("URI"),
                    };
            
            LOG.debug("Porównywanie referencji: {}, {}", refInfo);
            
            // Porównanie atrybutów element Reference: Type
            if (!StringUtils.equals(signature1References.get(i).getAttribute("Type"),
                                    signature2References.get(i).getAttribute("Type"))) {
                LOG.debug("Niezgodne typy referencji");
                return false;
            }
            
            LOG.debug("Pobieranie elementów DigestMethod referencji");
            // Porównanie elemntów DigestMethod
            Element signature1DigestMethod = 
                DOMUtil.getChildElement(signature1References.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            Element signature2DigestMethod = 
                DOMUtil.getChildElement(signature2References.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            // A reference without DigestMethod ends the whole comparison with false. It is not
            // treated as equal to the other side.
            if (null == signature1DigestMethod || null == signature2DigestMethod) {
                LOG.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestMethod = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
            
            Object[] digestMethods = {
                    "Algorithm: " + signature1DigestMethod.getAttribute("Algorithm"),
                    "Algorithm: " + signature2DigestMethod.getAttribute("Algorithm"),
                    };
            LOG.debug("Porównanie elementów DigestMethod: {}, {}", digestMethods);
            
            if (!StringUtils.equals(signature1DigestMethod.getAttribute("Algorithm"),
                                    signature2DigestMethod.getAttribute("Algorithm"))) {
                LOG.debug("Niezgodne algorytmy skrótu");
                return false;
            }
            
            LOG.debug("Pobieranie elementów DigestValue referencji");
            Element signature1DigestValue = 
                DOMUtil.getChildElement(signature1References.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
            Element signature2DigestValue = 
                DOMUtil.getChildElement(signature2References.get(i), "http://www.w3.org/2000/09/xmldsig#", "DigestValue");
            if (null == signature1DigestValue || null == signature2DigestValue) {
                LOG.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestValue = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
            
            Object[] digestValues = {
                    signature1DigestValue.getTextContent(),
                    signature2DigestValue.getTextContent(),
                    };            
            LOG.debug("Porównanie elementów DigestValue: {}, {}", digestValues);
            
            // Niezgodność wartości skrótu jest jedynie odnotowywana
            if (
                    !StringUtils.equals( signature1DigestValue.getTextContent(),
                                    signature2DigestValue.getTextContent())) {
                LOG.debug("Niezgodne wartości skrótu");
            }                      
            
            // Porównanie transformacji obu referencji
            // 1. pobranie transformacji obu paru referencji            
            
            Object[] refInfo2 = {
                    signature1References.get(i).getAttribute("Id"), 
                    };
            LOG.debug("Pobieranie elementu Transforms referencji: {}", refInfo2);
            
            // Porównanie listy foramtów
            List<Element> signature1Transforms;
            
            // Czy element Transforms istnieje? 
            Element signature1TransformElement = DOMUtil.getChildElement(signature1References.get(i), "http://www.w3.org/2000/09/xmldsig#", "Transforms");
            // A reference without a Transforms element counts as having an empty transform list.
            // It then matches only a reference that also has no transforms or has an empty
            // Transforms element.
            if (null != signature1TransformElement) {
                LOG.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", refInfo2);
                signature1Transforms = DOMUtil.getChildElements(signature1TransformElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                LOG.debug("Pobrano {} elementów Transform", signature1Transforms.size());
            } else {
                LOG.debug("Referencja: {} nie posiada elementu transforms", refInfo2);
                // Jeśli element nie istnieje tworzymy pustą listę
                signature1Transforms = new ArrayList<Element>();
            }
            
            Object[] refInfo3 = {
                    signature2References.get(i).getAttribute("Id"), };
            LOG.debug("Pobieranie elementu Transforms referencji: {}");
            List<Element> signature2Transforms;
            // Czy element Transforms istnieje? 
            Element signature2TransformElement = DOMUtil.getChildElement(signature2References.get(i), "http://www.w3.org/2000/09/xmldsig#", "Transforms");
            if (null != signature2TransformElement) {
                LOG.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", refInfo3);
                signature2Transforms = DOMUtil.getChildElements(signature2TransformElement, "http://www.w3.org/2000/09/xmldsig#", "Transform");
                LOG.debug("Pobrano {} elementów Transform", signature2Transforms.size());
            } else {
                LOG.debug("Referencja: {} nie posiada elementu transforms", refInfo3);
                // Jeśli element nie istnieje tworzymy pustą listę
                signature2Transforms = new ArrayList<Element>(); 
            }
            
            LOG.debug("Porównywanie list transformat");
            // Sprawdzenie liczby transformat
            if (signature1Transforms.size() != signature2Transforms.size()) {
                LOG.debug("Niezgodna ilość elementów list");
                return false;
            }
            
            // Dopóki istnieją transformaty w listach, kolejno je porównujemy
            for (int j = 0; j < signature1Transforms.size(); j++) {
                
                Object[] transformInfo = {
                        "Algorithm: " + signature1Transforms.get(j).getAttribute("Algorithm"),
                        "Algorithm: " + signature2Transforms.get(j).getAttribute("Algorithm"),
                        };
                LOG.debug("Porównywanie transformat: {}, {}", transformInfo);
                
                if (!StringUtils.equals(signature1Transforms.get(j).getAttribute("Algorithm"),
                                        signature2Transforms.get(j).getAttribute("Algorithm"))) {
                    // Because of the continue below, two enveloped transforms written in different
                    // ways skip the parameter comparison. So an enveloped-signature transform
                    // matches an XPath transform whose single parameter is the ds-prefixed
                    // ancestor-or-self expression.
                    LOG.debug("Niezgodne algorytmy transformat");
                    
                    // Wyjątkowo nie uznajemy to danych podpisów jako nieudane
                    // o ile obie transformacje to transformacje dla 'enveloped'
                    if (isEnvelopedTransform(signature1Transforms.get(j)) &&
                        isEnvelopedTransform(signature2Transforms.get(j))) {
                        LOG.debug("Niezgodne algorytmy transformat, ale obie traktujemy jako enveloped");
                        continue;
                    } else {
                        return false;                    
                    }
                }
                
                // Every child element of each Transform counts as a parameter. Parameters are
                // compared in order with DOMUtil.compareElements, and a different count fails
                // immediately.
                List<Element> signature1Params = DOMUtil.getChildElements(signature1Transforms.get(j));
                List<Element> signature2Params = DOMUtil.getChildElements(signature2Transforms.get(j));
                LOG.debug("Pobrano listy parametrów transformat o liczebności: {} elementów i {} elementów", signature1Params.size(), signature2Params.size());
                LOG.debug("Porównywanie list parametrów transformat");
                if (signature1Params.size() != signature2Params.size()) {
                    LOG.debug("Niezgodna ilość elementów list");
                    return false;
                }
                for (int k = 0; k < signature1Params.size(); k++) {
                    
                    Object[] paramInfo = {
                            signature1Params.get(k).getNamespaceURI() + ":" + signature1Params.get(k).getNodeName(),
                            signature2Params.get(k).getNamespaceURI() + ":" + signature2Params.get(k).getNodeName(),
                            };
                    LOG.debug("Porównywanie parametrów transformat: {}, {}", paramInfo);
                    
                    if (!DOMUtil.compareElements(signature1Params.get(k), signature2Params.get(k))) {
                        LOG.debug("Niezgodność parametrów transformat");
                        return false;
                    }
                    
                }
                
            }
            
        }
        
        LOG.debug("Listy referencji są zgodne");
        return true;
    }
    
    /**
     * Sprawdza, czy podany element Transform jest traktowany
     * jako transformata dla podpisu typu 'enveloped'
     * @param transformElement element Transform
     * @return true jeżeli transformata jest typu 'enveloped'
     */
    @SuppressWarnings("unchecked")
	private static boolean isEnvelopedTransform(Element transformElement) {
        // Only the Algorithm attribute and, for XPath, the text of the single parameter are
        // examined. Other attributes of the Transform element play no part.
        String transformAlgorithm = transformElement.getAttribute("Algorithm");
        
        // Wskazanie algorytmu
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(transformAlgorithm)) {
            return true;
        }
        
        // Sprawdzenie wskazania algorytmu i jego parametru       
        if ("http://www.w3.org/TR/1999/REC-xpath-19991116".equals(transformAlgorithm)) {
            List<Element> paramEements = DOMUtil.getChildElements(transformElement);
            // Exactly one parameter element is required. None or several make the transform count
            // as not enveloped.
            if (paramEements.size() != 1) {
                return false;
            }
            // The XPath text must equal this expression exactly, including the ds prefix and with
            // no surrounding whitespace. The same expression written with another prefix or
            // different spacing is not recognised.
            if ("not(ancestor-or-self::ds:Signature)".
                    equals(DOMUtils.getAllTextFromChildren(paramEements.get(0)))) {
                return true;
            } else {
                return false;
            }
        }
    
        return false;
    }
    
    /**
     * Joins basicName and signIdSuffix, then appends "_" and the XOR checksum of the joined text.
     * With a suffix of "_" plus a lowercase UUID, for example "SignedInfo" and "_" + uuid, the
     * result has the name_UUID_checksum form that isValidId accepts. Other suffixes still get a
     * checksum but fail that check. The same inputs always give the same Id, which is how a "#"
     * reference built in one method matches an element Id built in another.
     */
    public static String buildId(String basicName, String signIdSuffix){
    	String id = basicName + signIdSuffix;
    	id += ("_" + SignatureIdCheck.computeChecksum(id));
        return id;
    }

    /**
     * Delegates to SignatureIdCheck, so a null id throws IllegalArgumentException instead of
     * returning false.
     */
    public static boolean isValidId(String id) {
    	return SignatureIdCheck.isValidId(id);
    }
    
    /**
     * Rebuilds transform through a new DOM XMLSignatureFactory. Only XPath Filter 2.0 transforms
     * get new XPathType entries bound to nsPrefixes, keeping each expression and filter type. Any
     * other algorithm, or a null map, reuses the original parameter spec object.
     */
    public static Transform copyTransform(Transform transform, Map nsPrefixes)
                            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        LOG.debug("Kopiowanie elementu podpisu: Transform");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        String algorithm = transform.getAlgorithm();
        // The cast assumes the spec is a TransformParameterSpec or null. Null is what the factory
        // takes for algorithms without parameters.
        TransformParameterSpec paramSpec = (TransformParameterSpec)transform.getParameterSpec();
        
        if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm) && null != nsPrefixes) {
            XPathFilter2ParameterSpec params = (XPathFilter2ParameterSpec)paramSpec;
            
            // Odtworzenie wyrażeń XPath z podaną mapą przestrzeni nazw
            List<XPathType> xpathTypes = params.getXPathList();
            List<XPathType> newXPathTypes = new ArrayList<XPathType>(xpathTypes.size());
            for (XPathType xpathType : xpathTypes) {
                newXPathTypes.add(new XPathType(xpathType.getExpression(),
                                                xpathType.getFilter(),
                                                nsPrefixes));
            }
            paramSpec = new XPathFilter2ParameterSpec(newXPathTypes);
        }
        
        return fac.newTransform(algorithm, paramSpec);
    }

    /**
     * Assembles SignedInfo with the canonicalization method and signature method taken from
     * sigProps, defaulting to inclusive C14N. In the XAdES format, which is also the default, it
     * first appends to refs a reference to "#" plus the SignedProperties Id, typed as
     * SignedProperties. The caller's list is therefore changed, with the new reference at its end.
     * createSignedProperties must use the same signatureIdSuffix so that this URI resolves.
     */
    public static SignedInfo createSignedInfo(SignProperties sigProps,
                                              boolean useExternalSignedProperties,
                                              PolicyInfo policyInfo,
                                              String signatureIdSuffix,
                                              List<javax.xml.crypto.dsig.Reference> refs)
                            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        LOG.debug("Tworzenie elementu podpisu: SignedInfo");
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        // The property may name any canonicalization URI the provider supports. Null parameters
        // are passed whatever URI is chosen.
        CanonicalizationMethod canonicalizationMethod =
            fac.newCanonicalizationMethod(sigProps.getProperty(
                                                "pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod",
                                                "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
                                          (C14NMethodParameterSpec)null);

        SignatureMethod signatureMethod =
            fac.newSignatureMethod(getSignatureAlgorithmUri(sigProps), null);
        
        List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
        
        String formatSelector = sigProps.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES");
                
        // Any other format value leaves refs untouched, so SignedInfo then holds only the caller's
        // references.
        if (formatSelector.equals("XAdES")) {
            // The digest algorithm comes from the same property as every other digest in this
            // class, through getDigestAlgorithmUri.
            String alg = getDigestAlgorithmUri((BaseProperties) sigProps);
            // Referencja do SignedProperties dopisywana jest na koniec przekazanej listy
            refs.add(fac.newReference("#" + buildId("SignedProperties", signatureIdSuffix),
                                      fac.newDigestMethod(alg, null),
                                      null,
                                      "http://uri.solsavan.org/01903#SignedProperties",
                                      buildId("SignedProperties-Reference", signatureIdSuffix)));
        }

        if (refs != null) {
            references.addAll(refs);
        }
        
        return fac.newSignedInfo(canonicalizationMethod,
                                 signatureMethod,
                                 references,
                                 buildId("SignedInfo", signatureIdSuffix));
    }
    
    /**
     * Builds KeyInfo with one X509Data whose content depends on mode. ISSUERSERIAL puts only the
     * signer's issuer name and serial number; CERTIFICATIONPATH puts every certificate of the
     * path, in path order; any other value puts just the signer certificate. A non-empty keyName
     * property adds a KeyName after X509Data. mode must not be null, because equals is called on
     * it.
     */
    public static KeyInfo createKeyInfo(SignProperties sigProps,
                                        PolicyInfo policyInfo,
                                        String signatureIdSuffix,
                                        CertificationPath certPath,
                                        String mode) {
        LOG.debug("Tworzenie elementu podpisu: KeyInfo");
        KeyInfoFactory fac = KeyInfoFactory.getInstance("DOM", new XSecProvider());
        List<Object> content = new ArrayList<Object>(); 
        List<XMLStructure> allKeyInfoElements = new ArrayList<XMLStructure>();

        X509Certificate signerCert = certPath.getTargetCertificate();
        
        if (mode.equals("ISSUERSERIAL")) {
            // The issuer name comes from X500Principal.getName, which returns the RFC 2253 string
            // form.
            content.add(fac.newX509IssuerSerial(signerCert.getIssuerX500Principal().getName(),
                                                signerCert.getSerialNumber()));
        } else if (mode.equals("CERTIFICATIONPATH")) {
            for (X509Certificate cert : certPath.getPath()) {
                content.add(cert);
            }
        } else {
            content.add(signerCert);
        }
        
        XMLStructure x509Data = fac.newX509Data(content);
        allKeyInfoElements.add(x509Data);
        
        String keyName = sigProps.getProperty("pl.pelritec.procertum.unixades.keyName", "");
        if (!keyName.equals("")) {
            allKeyInfoElements.add(fac.newKeyName(keyName));
        }
        
        return fac.newKeyInfo(allKeyInfoElements, buildId("KeyInfo", signatureIdSuffix));
    }

    /**
     * Returns null when the policy does not require the signingCertificate property. Otherwise it
     * returns one CertID for signerCert, digested with the configured algorithm. If the optional
     * URI property is absent, the CertID has no URI.
     */
    public static SigningCertificate createSigningCertificate(SignProperties sigProps,
                                                              PolicyInfo policyInfo,
                                                              X509Certificate signerCert) 
                             throws InvalidAlgorithmParameterException,
                                     NoSuchAlgorithmException,
                                     PKIException {
        // Jeżeli wymagane - tworzymy element SigningCertificate
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingCertificate)) {
            LOG.debug("Tworzenie elementu podpisu: SigningCertificate");            
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            DigestMethod digestMethod = fac.newDigestMethod(getDigestAlgorithmUri((BaseProperties) sigProps), null);
            
            String uri = sigProps.getProperty("pl.pelritec.xades.signingCertificate.uri", null);
            List certIdList = new ArrayList();
            certIdList.add(qpFactory.newCertID(uri, signerCert, digestMethod));
            SigningCertificate signingCertificate = qpFactory.newSigningCertificate(certIdList);
            return signingCertificate;
        } else {
            return null;
        }
    }
    
    /**
     * Builds the explicit policy identifier only when the policy requires policyId. It holds the
     * policy OID as identifier, a digest of policyInfo.getContent() with the configured algorithm,
     * and one SPURI qualifier with the policy URL. Otherwise it returns null.
     */
    public static SignaturePolicyIdentifier createSignaturePolicyIdentifier(SignProperties sigProps, 
                                                                            PolicyInfo policyInfo,
                                                                            String signatureIdSuffix) 
                             throws InvalidAlgorithmParameterException, 
                                    NoSuchAlgorithmException,
                                    PKIException {
        // Jeżeli wymagane - tworzymy element SignaturePolicyIdentifier
        if (policyInfo.isSignedPropertyRequired(ObjectID.policyId)) {
            LOG.debug("Tworzenie elementu podpisu: SignaturePolicyIdentifier");
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            // The policy document bytes are passed as an octet stream, which is the data the
            // policy digest is computed over.
            OctetStreamData policyValue = new OctetStreamData(new ByteArrayInputStream(policyInfo.getContent()));

            ObjectIdentifier objectIdentifier = 
                qpFactory.newObjectIdentifier(policyInfo.getPolicyId(), null, null, null);
            // One SigPolicyQualifier is created, holding a single SPURI; nCopies(1, ...) is a
            // one-element list.
            List qalList = new ArrayList();
            qalList.add(qpFactory.newSigPolicyQualifier(Collections.nCopies(1, qpFactory.newSPURI(policyInfo.getPolicyURL()))));
    
            SignaturePolicyIdentifier signaturePolicyIdentifier =  
                qpFactory.newSignaturePolicyIdentifier(
                    qpFactory.newSignaturePolicyId(objectIdentifier,
                                                   null,
                                                   fac.newDigestMethod(getDigestAlgorithmUri((BaseProperties) sigProps), null),
                                                   policyValue,
                                                   qalList));
            
            return signaturePolicyIdentifier;
        }
        else {
            return null;
        }
    }

    /**
     * Builds a production place from the four given parts when the policy requires signerLocation
     * or the force flag is true, and returns null otherwise. The flag is parsed with
     * BooleanUtils.toBoolean, so values such as "true", "on" or "yes", in any case, count as true.
     * The default "false" and unrecognised text count as false.
     */
    public static SignatureProductionPlace createSignatureProductionPlace(PolicyInfo policyInfo, 
                                                                          String city, 
                                                                          String stateOrProvince, 
                                                                          String postalCode, 
                                                                          String countryName) 
                               throws NoSuchMechanismException,
                                      PKIException {
		// The force flag is read from a SignProperties object created here, not from properties
		// supplied by the caller.
		SignProperties signatureProperties = new SignProperties();
		String forceAddValue = signatureProperties.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false");
		boolean forceAdd = BooleanUtils.toBoolean(forceAddValue);
        
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation) ||
        	forceAdd) {
            LOG.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
            QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            SignatureProductionPlace signatureProductionPlace =
                qpFactory.newSignatureProductionPlace(city, stateOrProvince, postalCode, countryName);
            return signatureProductionPlace;
        } else {
            return null;
        }
    }
    
    /**
     * Returns null unless the policy requires signer attributes or an attribute certificate is
     * configured. A claimed role is added only under the policy requirement, and a certified role
     * only when the certificate property is not blank. Either list can therefore be null in the
     * SignerRole given to the factory.
     */
    public static SignerRole createSignerRole(PolicyInfo policyInfo, 
    										  SignProperties signatureProperties,
    										  String signatureIdSuffix) 
    			throws NoSuchMechanismException,
    			       ParserConfigurationException,
    			       PKIException {
    	
    	String role = signatureProperties.getProperty("pl.pelritec.procertum.sign.role", "");
    	String attributeCertificate = signatureProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", "");
    	
        if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr) ||
        	StringUtils.isNotBlank(attributeCertificate)) {
            QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            
            List claimedRoles = null;
            if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
                // Tworzenie roli podanej w atrybucie
                LOG.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}",
                          role);
                DOMStructure signerRole = null;
                try {
                    // The role text is first tried as an XML document, so a value like
                    // <Role>Manager</Role> becomes an element. A plain value like Manager fails to
                    // parse and falls back to the text node built below. The bytes come from the
                    // default charset.
                    Document doc = DOMUtils.parse(new ByteArrayInputStream(role.getBytes()));
                    signerRole = new DOMStructure(doc.getDocumentElement());
                } catch (Exception ex) {
                    LOG.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML",
                              role, ex);
                    // Może parsowany napis nie jest w postaci XML. Tworzymy zatem roli dla nieparsowalnej wartości
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.newDocument();
                    // The text node belongs to a temporary document created only to own it. The
                    // DOMStructure wraps the node as it is.
                    Text txtNode = doc.createTextNode(role);
                    signerRole = new DOMStructure(txtNode);
                }
                
                claimedRoles = Collections.singletonList(qpFactory.newClaimedRole(Collections.nCopies(1, signerRole)));
            } 
            
            List certifiedRoles = null;
            if (StringUtils.isNotBlank(attributeCertificate)) {
                try {
                    // The property holds the base64 DER form of the attribute certificate. A
                    // decode or factory failure becomes a PKIException that carries the original
                    // exception's class name.
                    certifiedRoles = Collections.singletonList(
                        qpFactory.newCertifiedRole(Base64.decode(attributeCertificate),
                                                   buildId("CertifiedRole", signatureIdSuffix),
                                                   "http://uri.solsavan.org/01903/v1.2.2#DER"));
                } catch (Exception ex) {
                    LOG.debug("Błąd parsowania certyfikatu atrybutów: {}",
                              attributeCertificate, ex);
                    throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
            }
            
            SignerRole signerRole2 = qpFactory.newSignerRole(claimedRoles, certifiedRoles);
            
            return signerRole2;
        } else {
            return null;
        }        
    }
    
    /**
     * Combines signing time, signing certificate, production place and signer role into
     * SignedSignatureProperties with an Id built from signatureIdSuffix. Each part is present only
     * when its own policy check or create method produces it.
     */
    public static SignedSignatureProperties createSignedSignatureProperties(SignProperties sigProps, 
                                                                            PolicyInfo policyInfo,
                                                                            String signatureIdSuffix,
                                                                            X509Certificate signerCert) 
                             throws InvalidAlgorithmParameterException,
                                    NoSuchAlgorithmException,
                                    NoSuchMechanismException,
                                    ParserConfigurationException,
                                    PKIException  {
        LOG.debug("Tworzenie elementu podpisu: SignedSignatureProperties");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        SigningTimeUTC signingTime = null;
        // Sprawdzenie czy czas podpisu należy umieścić we właściwości
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingTime)) {
            LOG.debug("Tworzenie elementu podpisu: SigningTime");
            // The time source can be swapped: the class named by this property must have a public
            // static no-argument getTime method that returns a non-null Date. The method is called
            // with a null target below, which only works for a static method.
            String providerClass = CommonProperties.getInstance()
                    .getProperty("pl.pelritec.procertum.xades.signingTimeProviderClass",
                                 "pl.pelritec.procertum.util.DefaultSigningTimeProvider");
            Date date = null;
            try {
                LOG.debug("Używamy klasy: " + providerClass + " udostępniającej bieżący czas");
                Class<?> timeProvider = Class.forName(providerClass);
                Method m = timeProvider.getMethod("getTime");
                if (null == m) {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                                                providerClass);
                }
                // A non-static getTime would make invoke throw NullPointerException, which none of
                // the catch clauses below handles.
                date = (Date)m.invoke(null);
                if (null == date) {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS,
                                                providerClass);
                }
            } catch (ClassNotFoundException ex) {
                // Failures to find or access the class or method map to UniXAdESException codes
                // that name providerClass. An exception thrown by getTime itself is unwrapped from
                // InvocationTargetException and reported as a PKIException.
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH,
                                            providerClass);
            } catch (SecurityException ex) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                                            providerClass);
            } catch (NoSuchMethodException ex) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                                            providerClass);
            } catch (IllegalArgumentException ex) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                                            providerClass);
            } catch (IllegalAccessException ex) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD,
                        providerClass);
            } catch (InvocationTargetException ex) {
                throw new PKIException(ex.getCause(), PKIErrorCode.EXTERNAL_EXCEPTION);
            }
            
            signingTime = new SigningTimeUTC(date);
        }
        
        SigningCertificate sc = createSigningCertificate(sigProps, policyInfo, signerCert);
        
        SignatureProductionPlace spp = createSignatureProductionPlace(policyInfo,
											        sigProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
											        sigProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
											        sigProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode"),
											        sigProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName"));
        SignerRole sr = createSignerRole(policyInfo, 
        								 sigProps,
        								 signatureIdSuffix);
        
        // Element SignaturePolicyIdentifier nie jest umieszczany
        SignedSignatureProperties ssp = qpFactory.newSignedSignatureProperties(signingTime, sc, null, spp, sr, buildId("SignedSignatureProperties", signatureIdSuffix));
        return ssp;
    }
    
    /**
     * Builds a DataObjectFormat that points at objectReferenceURI, with no encoding. description,
     * mimeType and objectIdentifier may each be null.
     */
    public static DataObjectFormat createDataObjectFormat(String description,
                                                          String mimeType,
                                                          String objectReferenceURI,
                                                          ObjectIdentifier objectIdentifier) {    
        LOG.debug("Tworzenie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        DataObjectFormat dataObjectFormat =
            qpFactory.newDataObjectFormat(description,
                    objectIdentifier, mimeType,
                    null, objectReferenceURI);
        return dataObjectFormat;
    }
    
    /**
     * Copies a DataObjectFormat for a new signature whose references have new Ids. The object
     * identifier is rebuilt field by field, and the object reference is translated through
     * referencesMap from the old reference Id to the new one.
     */
    public static DataObjectFormat copyDataObjectFormat(DataObjectFormat dataObjectFormat,
                                                        Map<String, String> referencesMap) {
    	LOG.debug("Kopiowanie elementu podpisu: DataObjectFormat");
        
        QualifyingPropertiesFactory qpFactory = createQualifyingPropertiesFactory();

        // Kopiowanie ObjectIdentifier
        ObjectIdentifier objectIdentifierCopy = null;
        ObjectIdentifier objectIdentifier = dataObjectFormat.getObjectIdentifier();
        if (objectIdentifier != null) {
            objectIdentifierCopy = qpFactory.newObjectIdentifier(
                            objectIdentifier.getIdentifer().getURI(),
                            objectIdentifier.getQualifier(),
                            objectIdentifier.getDescription(),
                            objectIdentifier.getDocumentationReferences());
        }
        
        // Przetworzenie nazwy zasobu
        String objectReference = dataObjectFormat.getObjectReference().getURI();
        // Example: "#Ref-1" becomes "Ref-1", which referencesMap may map to "Ref-9", giving
        // "#Ref-9". An Id missing from the map gives an empty object reference instead of an
        // error. getObjectReference must not be null here.
        if (objectReference.startsWith("#")) objectReference = objectReference.substring(1);
        objectReference = referencesMap.get(objectReference);
        if (null == objectReference) {
            objectReference = "";
        } else {
            objectReference = "#" + objectReference;
        }
        
        // Wygenerowanie obiektu
        DataObjectFormat result =  qpFactory.newDataObjectFormat(
                                             dataObjectFormat.getDescription(),
                                             objectIdentifierCopy,
                                             dataObjectFormat.getMIMEType(),
                                             dataObjectFormat.getEncoding(),
                                             objectReference);
        
        return result;
    }
    
    /**
     * Puts the caller's formats and the commitment types read from signatureProperties into
     * SignedDataObjectProperties. Both time-stamp lists are left null.
     */
    public static SignedDataObjectProperties createSignedDataObjectProperties(SignProperties signatureProperties, 
                                                                              List<DataObjectFormat> dataObjectFormats,
                                                                              String signatureIdSuffix) {
        LOG.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
    	SignedDataObjectProperties signedDataObjectProperties = 
            qpFactory.newSignedDataObjectProperties(dataObjectFormats, createCommitmentTypeIndications(signatureProperties), null, null, buildId("SignedDataObjectProperties", signatureIdSuffix));
        return signedDataObjectProperties;
    }
    
    /**
     * Turns the commitmentTypeIndication property into CommitmentTypeIndication objects, each
     * carrying only its identifier URI. Output order follows the fixed checks below, not the order
     * in the property text. Repeated names give one entry and unknown names are ignored. For
     * "PROOF_OF_ORIGIN, PROOF_OF_APPROVAL" the list holds approval first, then origin. A blank or
     * missing property gives an empty list.
     */
    private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SignProperties signatureProperties) {
        // Możliwe wartości: PROOF_OF_APPROVAL
        //                   PROOF_OF_CREATION
        //                   PROOF_OF_DELIVERY
        //                   PROOF_OF_ORIGIN
        //                   PROOF_OF_RECEIPT
        //                   PROOF_OF_SENDER

        List<CommitmentTypeIndication> result = new ArrayList<CommitmentTypeIndication>();

        String ctis = signatureProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        if (StringUtils.isNotBlank(ctis)) {
            // StringUtils.split treats both the space and the comma as separators and drops empty
            // tokens, so ", ,PROOF_OF_SENDER" yields only PROOF_OF_SENDER.
            String[] ctiArray = StringUtils.split(ctis, " ,");
            QualifyingPropertiesFactory qpFactory = createQualifyingPropertiesFactory();

            if (ArrayUtils.contains(ctiArray, "PROOF_OF_APPROVAL")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfApproval",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }
            if (ArrayUtils.contains(ctiArray, "PROOF_OF_CREATION")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfCreation",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }
            if (ArrayUtils.contains(ctiArray, "PROOF_OF_DELIVERY")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfDelivery",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }
            if (ArrayUtils.contains(ctiArray, "PROOF_OF_ORIGIN")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfOrigin",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }
            if (ArrayUtils.contains(ctiArray, "PROOF_OF_RECEIPT")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfReceipt",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }
            if (ArrayUtils.contains(ctiArray, "PROOF_OF_SENDER")) {
                ObjectIdentifier o = qpFactory
                        .newObjectIdentifier(
                                "http://uri.solsavan.org/01903/v1.2.2#ProofOfSender",
                                null, null, null);
                CommitmentTypeIndication cti = qpFactory
                        .newCommitmentTypeIndication(o, null, null);
                result.add(cti);
            }

        }

        return result;
    }

    /**
     * Wraps the signed signature properties and the signed data-object properties under the
     * SignedProperties Id built from signatureIdSuffix. createSignedInfo references that same Id
     * with "#".
     */
    public static SignedProperties createSignedProperties(SignProperties sigProps,
                                                          PolicyInfo policyInfo,
                                                          List<DataObjectFormat> dataObjectFormats,
                                                          String signatureIdSuffix,
                                                          X509Certificate signerCert) 
                             throws InvalidAlgorithmParameterException, 
                                    NoSuchAlgorithmException,
                                    NoSuchMechanismException,
                                    ParserConfigurationException,
                                    PKIException {
        LOG.debug("Tworzenie elementu podpisu: SignedProperties");        
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        SignedSignatureProperties ssp = 
            createSignedSignatureProperties(sigProps, policyInfo, signatureIdSuffix, signerCert);
        SignedSignatureProperties signedSignatureProperties = ssp;
        SignedDataObjectProperties signedDataObjectProperties =
            createSignedDataObjectProperties(sigProps, dataObjectFormats, signatureIdSuffix);
        
        SignedProperties signedProperties = 
            qpFactory.newSignedProperties(signedSignatureProperties, 
                                          signedDataObjectProperties, 
                                          buildId("SignedProperties", signatureIdSuffix));
        return signedProperties;
    }

    /**
     * Prepares one SignatureTimeStamp that has no token yet, using inclusive C14N without comments
     * and an Id built from signatureIdSuffix.
     */
    public static List<SignatureTimeStamp> createSignatureTimeStamps(PolicyInfo policyInfo,
                                                                     String signatureIdSuffix) 
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException {
        LOG.debug("Tworzenie elementu podpisu: SignatureTimeStamps");        
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        List<SignatureTimeStamp> signatureTimeStamps = new ArrayList<SignatureTimeStamp>();
        
        CanonicalizationMethod canonicalizationMethod =
            fac.newCanonicalizationMethod(
                    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                    (C14NMethodParameterSpec)null);
        
        // The single entry added here makes the list non-empty, so the list is returned rather
        // than null.
        signatureTimeStamps.add(qpFactory.newSignatureTimeStamp(null,
                                                                canonicalizationMethod,
                                                                buildId("SignatureTimeStamp", signatureIdSuffix),
                                                                null));
        
        return signatureTimeStamps.size() == 0 ? null : signatureTimeStamps;
    }
    
    /**
     * Builds CompleteCertificateRefs for every certificate of the path except the first, which is
     * the signer's own. Each CertID uses the configured digest. When external storage is on, each
     * certificate is also written to a file under the configured directory, and its CertID carries
     * the URL-encoded file name as its URI.
     */
    public static CompleteCertificateRefs createCompleteCertificateRefsFromPath(BaseProperties signProperties,
                                                                                CertificationPath certPath,
                                                                                String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException,
                                    CertificateEncodingException {
        // Ustalanie referencji do certyfikatów
        // 1. Tworzymy fackoryje 
        XMLSignatureFactory fac;
        QualifyingPropertiesFactory qpFactory;
        fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        // 2. Określanie algorytmu skrótu 
        String digestAlgorithm = getDigestAlgorithmUri(signProperties);
        
        boolean storeCPExternally = BooleanUtils.toBoolean(
                                        signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        // The default directory "." is the process's working directory. The same default applies
        // to the CRL and OCSP directories below.
        String certPathDirectory = 
            signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");
        
        // 3. Generowanie referencji
        List certIdsList = new ArrayList();
        // For a path [signer, intermediate, root], references go to the intermediate and the root.
        // A one-element path gives an empty reference list. An empty path makes subList(1, 0)
        // throw, because the start index is after the end.
        Vector<X509Certificate> fullPath = certPath.getPath();
        // Pomijamy certyfikat docelowy (oraz pierwszy w wektorze)
        List<X509Certificate> partialPath = fullPath.subList(1, fullPath.size());
        for(X509Certificate cert: partialPath) {
            // The storage choice is made once for all certificates. Internal references carry no
            // URI, so only the digest and issuer details identify the certificate.
            if(false == storeCPExternally) {
                // W przypadku zapisu wewnętrznego
                certIdsList.add(qpFactory.newCertID(null, cert, fac.newDigestMethod(digestAlgorithm, null)));
                LOG.debug("CertificateRef zapisano wewnętrznie");
            } else {
                // Zapisujemy dany certyfikat w danym miejscu
                String fileName = storeCertificate(certPathDirectory, cert);
                certIdsList.add(qpFactory.newCertID(fileName, cert, fac.newDigestMethod(digestAlgorithm, null)));
                LOG.debug("CertificateRef zapisano zewnętrznie: " + fileName + " w " + certPathDirectory);
            }
        }
        CompleteCertificateRefs completeCertificateRefs = qpFactory.newCompleteCertificateRefs(certIdsList, buildId("CompleteCertificateRefs", ts));
        
        return completeCertificateRefs;
    }
    
    /**
     * Works over an arbitrary collection. Every certificate whose DER encoding differs from omit
     * gets a CertID, after CertificateExtensionsSupport checks its critical extensions. Comparing
     * encodings instead of object identity also drops separately loaded copies of omit. omit must
     * not be null, because getEncoded is called on it for each entry.
     */
    public static CompleteCertificateRefs createCompleteCertificateRefsFromCollection(BaseProperties signProperties,
													                                  Collection<X509Certificate> certificates,
													                                  X509Certificate omit,
													                                  String ts)
				                             throws NoSuchAlgorithmException,
				                                    InvalidAlgorithmParameterException,
				                                    CertificateException,
				                                    PKIException {
				        // Ustalanie referencji do certyfikatów
				        // 1. Tworzymy fackoryje 
				        XMLSignatureFactory fac;
				        QualifyingPropertiesFactory qpFactory;
				        fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
				        qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
				        
				        boolean storeCPExternally = BooleanUtils.toBoolean(
				                                        signProperties.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
				        String certPathDirectory = 
				            signProperties.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");
				        
				        // 2. Generowanie referencji
				        List certIdsList = new ArrayList();
				        List<X509Certificate> partialPath = new ArrayList<X509Certificate>(certificates);
				        String digestAlgorithm = getDigestAlgorithmUri(signProperties);
				        for(X509Certificate cert: partialPath) {
				            // The extension check runs only for certificates that stay in the
				            // list, so the omitted certificate is never checked here.
				            if(!Arrays.equals(cert.getEncoded(), omit.getEncoded())) {
				            	CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
				            	if(false == storeCPExternally) {
				                    // W przypadku zapisu wewnętrznego
				                    certIdsList.add(qpFactory.newCertID(null, cert, fac.newDigestMethod(digestAlgorithm, null)));
				                    LOG.debug("CertificateRef zapisano wewnętrznie");
					            } else {
				                    // Zapisujemy dany certyfikat w danym miejscu
				                    String fileName = storeCertificate(certPathDirectory, cert);
				                    certIdsList.add(qpFactory.newCertID(fileName, cert, fac.newDigestMethod(digestAlgorithm, null)));
				                    LOG.debug("CertificateRef zapisano zewnętrznie: " + fileName + " w " + certPathDirectory);
				                }
				            }
				        }
				        
				        CompleteCertificateRefs completeCertificateRefs = qpFactory.newCompleteCertificateRefs(certIdsList, buildId("CompleteCertificateRefs", ts));
				        
				        return completeCertificateRefs;
				    }
        
    /**
     * References each CRL and OCSP response by digest with the configured algorithm. CRLs and OCSP
     * responses have separate switches and directories for external storage, and stored items
     * carry their URL-encoded file name. Attribute revocation refs are left null, and the Id is
     * built from ts.
     */
    public static CompleteRevocationRefs createCompleteRevocationRefs(BaseProperties signProperties,
                                                                      List<X509CRL> allCRLs,
                                                                      List<byte[]> allOCSPs,
                                                                      String ts)
                                             throws CRLException,
                                                    InvalidAlgorithmParameterException,
                                                    NoSuchAlgorithmException,
                                                    PKIException {
        // Ustalanie referencji do informacji o wygasnięciach oraz OCSP
        // 1. Tworzymy fackoryje 
        XMLSignatureFactory fac;
        QualifyingPropertiesFactory qpFactory;
        fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        boolean storeCRLsExternally = BooleanUtils.toBoolean(
                                          signProperties.getProperty("pl.pelritec.procertum.xades.storeCRLResponseExternally", "false"));
        String crlDirectory = 
            signProperties.getProperty("pl.pelritec.procertum.util.downloadedCRLDir", ".");
                
        // 2. Generowanie referencji do list wygaśnięć
		List<CRLRef> crlRefsList = new ArrayList<CRLRef>();
		
		// Określanie algorytmu skrótu 
        String digestAlgorithm = getDigestAlgorithmUri(signProperties);
		
		for (X509CRL crl: allCRLs) {
		    CRLRef crlRef = null;
		    // The external-storage switch is read once and applies to every CRL in the list. An
		    // empty list gives a CompleteRevocationRefs with no CRL entries.
		    if (false == storeCRLsExternally) {
		        // W przypadku zapisu wewnętrznego
                LOG.debug("CRL RevocationRefs zapisano wewnętrznie");
		        crlRef = qpFactory.newCRLRef(crl, fac.newDigestMethod(digestAlgorithm, null), null);
		    } else {
		        // Zapisujemy daną listę CRL w danym miejscu
                String fileName = storeCrl(crlDirectory, crl);
                crlRef = qpFactory.newCRLRef(crl, fac.newDigestMethod(digestAlgorithm, null), fileName);
                LOG.debug("CRL RevocationRefs zapisano zewnętrznie: " + fileName + " w " + crlDirectory);
		    }
		    crlRefsList.add(crlRef);
		}
		
		// 3. Generowanie referencji do odpowiedzi OCSP
		boolean storeOCSPResponsesExternally = BooleanUtils.toBoolean(
                                                   signProperties.getProperty("pl.pelritec.procertum.xades.storeOCSPResponseExternally", "false"));
        String ocspDirectory = 
            signProperties.getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", ".");
        
		List ocspRefsList = new ArrayList();
        for (byte[] ocspResponseBytes : allOCSPs) {
            if (false == storeOCSPResponsesExternally) {
                // W przypadku zapisu wewnętrznego
                LOG.debug("OCSP RevocationRefs zapisano wewnętrznie");
                // Internally referenced responses get an OCSPIdentifier from createOcspIdentifier,
                // which parses the bytes. A second ByteArrayInputStream gives the factory the same
                // bytes for the digest.
                ocspRefsList.add(qpFactory.newOCSPRef(createOcspIdentifier(ocspResponseBytes),
                                                      fac.newDigestMethod(digestAlgorithm, null),
                                                      new ByteArrayInputStream(ocspResponseBytes)));
            } else {
                // Zapisujemy daną odpowiedź OCSP w danym miejscu
                String fileName = storeOcspResponse(ocspDirectory, ocspResponseBytes);
                // Externally stored responses are built from the raw bytes and the file name.
                // storeOcspResponse has already parsed the bytes, so malformed input fails before
                // this point.
                ocspRefsList.add(qpFactory.newOCSPRef(ocspResponseBytes,
                                                      fac.newDigestMethod(digestAlgorithm, null),
                                                      fileName));
                LOG.debug("OCSP RevocationRefs zapisano zewnętrznie: " + fileName + " w " + ocspDirectory);
            }
        }
		
		CompleteRevocationRefs completeRevocationRefs = 
		    qpFactory.newCompleteRevocationRefs(crlRefsList, ocspRefsList, null, buildId("CompleteRevocationRefs", ts));
        
		return completeRevocationRefs;
    }
    
    /**
     * Writes crl as base64 between BEGIN X509 CRL and END X509 CRL lines. The file is named after
     * the issuer common name plus five random alphanumeric characters, for example "Sample
     * CA-a1B2c.crl". The returned name is URL-encoded in UTF-8, so a space becomes "+"; the name
     * on disk stays unencoded. I/O errors become IllegalArgumentException.
     */
    public static String storeCrl(String crlDirectory, X509CRL crl) throws CRLException {
        try {
            URLCodec codec = new URLCodec();
            // The five random characters give CRLs from the same issuer different names.
            // writeStringToFile replaces any existing file that happens to have the same name.
            String fileName = PrincipalUtils.getElementsValues(crl.getIssuerX500Principal(), iaik.asn1.ObjectID.commonName) + "-" + RandomStringUtils.randomAlphanumeric(5) + ".crl";

            String encoded = "-----BEGIN X509 CRL-----\n";
            encoded += Base64.encode(crl.getEncoded());
            encoded += "\n-----END X509 CRL-----\n";

            // resolveFileInDirectory rejects a name that leads out of the directory, for example a
            // common name containing "../".
            File file = resolveFileInDirectory(crlDirectory, fileName);
            FileUtils.writeStringToFile(file, encoded);
            return codec.encode(fileName, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + e.getMessage());
        }
    }
    
    /**
     * Parses the DER response first, so malformed or unsupported input fails with
     * IllegalArgumentException before any file is written. The file name joins the name reported
     * by the parsed response object, a dash, five random characters and ".ocsp".
     */
    public static String storeOcspResponse(String ocspDirectory, byte[] ocpsResponseBytes) {
        OCSPResponse ocspResonse;
        
        try {
            ocspResonse = new OCSPResponse(ocpsResponseBytes);
        } catch (UnknownResponseException e) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + e.getMessage());
        } catch (CodingException e) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + e.getMessage());
        }

        try {
            URLCodec codec = new URLCodec();
            String fileName = ocspResonse.getResponse().getName() + "-" + RandomStringUtils.randomAlphanumeric(5) + ".ocsp";

            // The file holds only the base64 text of the re-encoded response, with no header or
            // footer lines, unlike the CRL and certificate files.
            String encoded = Base64.encode(ocspResonse.getEncoded());

            File file = resolveFileInDirectory(ocspDirectory, fileName);
            FileUtils.writeStringToFile(file, encoded);
            return codec.encode(fileName, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to store OCSPResponse. " + e.getMessage());
        }
    }

    /**
     * Writes cert as base64 between BEGIN CERTIFICATE and END CERTIFICATE lines, in a file named
     * after the subject common name plus ".cer". There is no random part, so two certificates with
     * the same common name share one file and the later write replaces the earlier one.
     */
    public static String storeCertificate(String certPathDirectory, X509Certificate cert) throws CertificateEncodingException {
        try {
            URLCodec codec = new URLCodec();
            String fileName = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), iaik.asn1.ObjectID.commonName) + ".cer";

            String encoded = "-----BEGIN CERTIFICATE-----\n";
            encoded += Base64.encode(cert.getEncoded());
            encoded += "\n-----END CERTIFICATE-----\n";

            File file = resolveFileInDirectory(certPathDirectory, fileName);
            FileUtils.writeStringToFile(file, encoded);
            return codec.encode(fileName, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + e.getMessage());
        }
    }

    /**
     * Resolves fileName against directory and throws IOException unless the canonical result lies
     * inside the canonical directory. Example: directory "/data/crl" with "../x.crl" canonicalises
     * to "/data/x.crl", which does not start with "/data/crl/", so it is rejected.
     */
    private static File resolveFileInDirectory(String directory, String fileName) throws IOException {
        // Canonicalising "directory/." gives the directory's own canonical path, with symbolic
        // links and relative parts resolved, so both paths are compared in the same form.
        File base = new File(directory, ".").getCanonicalFile();
        File file = new File(directory, fileName).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops a sibling such as "/data/crl2/x" from passing a plain
        // prefix test against "/data/crl".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getPath().startsWith(basePath)) {
            throw new IOException("File name points outside of directory: " + fileName);
        }
        return file;
    }

    /**
     * Parses the DER response and identifies its responder for an OCSPRef, together with the
     * producedAt time. Malformed or unsupported input throws IllegalArgumentException.
     */
    public static OCSPIdentifier createOcspIdentifier(byte[] ocpsResponseBytes) {
        OCSPResponse ocspResonse;
        
        try {
            ocspResonse = new OCSPResponse(ocpsResponseBytes);
        } catch (UnknownResponseException e) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + e.getMessage());
        } catch (CodingException e) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + e.getMessage());
        }

        // The cast assumes a basic OCSP response. Any other response type fails here with
        // ClassCastException.
        BasicOCSPResponse basic = (BasicOCSPResponse)ocspResonse.getResponseBytes().getResponse();
        ResponderID id = basic.getResponderID();
        Date date = basic.getProducedAt();

        // The responder is identified by distinguished name when the ResponderID carries one, and
        // otherwise by its key hash.
        if (id.getName() != null) {
            // Responder identyfikowany nazwą
            return new OCSPIdentifierImpl(id.getName().getName(), date, null);
        } else {
            // Responder identyfikowany skrótem klucza
            return new OCSPIdentifierImpl(id.getKeyHash(), date, null);
        }
    }
    
    
    
    /**
     * Embeds the whole path, signer certificate included, unlike
     * createCompleteCertificateRefsFromPath, which skips the first certificate.
     */
    public static CertificateValues createCertificateValuesFromPath(CertificationPath certPath, String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException  {
        Vector<X509Certificate> fullPath = certPath.getPath();
        return createCertificateValues(fullPath, ts);
    }
    
    /**
     * Encapsulates each certificate in list order, with no Id or encoding of its own. An empty
     * list gives CertificateValues with no entries.
     */
    public static CertificateValues createCertificateValues(List<X509Certificate> certs, String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException  {
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        List encapsulatedCerts = new ArrayList();
        for (X509Certificate cert: certs) {
            encapsulatedCerts.add(qpFactory.newEncapsulatedX509Certificate(cert, null, null));
        }
        
        CertificateValues certificateValues = qpFactory.newCertificateValues(encapsulatedCerts, buildId("CertificateValues", ts));
        return certificateValues;
    }
    
    /**
     * Encapsulates every CRL and OCSP response as a value, in list order, under an Id built from
     * ts. Other revocation values are left null.
     */
    public static RevocationValues createRevocationValues(List<X509CRL> allCRLs, List<byte[]> allOCSPs, String ts)
                               throws CRLException,
                                      InvalidAlgorithmParameterException,
                                      NoSuchAlgorithmException,
                                      PKIException  {
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        List<EncapsulatedCRLValue> encapsulatedCRLs = new ArrayList<EncapsulatedCRLValue>();
        for (X509CRL crl: allCRLs) {
            encapsulatedCRLs.add(qpFactory.newEncapsulatedCRLValue(crl, null, null));
        }
         
        List<EncapsulatedOCSPValue> encapsulatedOCSPs = new ArrayList<EncapsulatedOCSPValue>();
        for (byte[] ocspBytes: allOCSPs) {
            encapsulatedOCSPs.add(qpFactory.newEncapsulatedOCSPValue(ocspBytes, null, null));
        }
        
        RevocationValues revocationValues = qpFactory.newRevocationValues(encapsulatedCRLs, encapsulatedOCSPs, null, buildId("RevocationValues", ts));
        return revocationValues;
    }
    
    /**
     * Prepares a RefsOnlyTimeStamp with no token yet, using inclusive C14N with comments.
     * addRefsOnlyTimeStamp appends it and fills in the token.
     */
    public static RefsOnlyTimeStamp createRefsOnlyTimeStamp(XAdESSignature xadesSignature, String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        CanonicalizationMethod c14nCanonicalizationMethod = 
            fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", 
                                          (C14NMethodParameterSpec)null);
        RefsOnlyTimeStamp refsOnlyTimeStamp = 
            qpFactory.newRefsOnlyTimeStamp(null, c14nCanonicalizationMethod, buildId("RefsOnlyTimeStamp", ts), null);
        return refsOnlyTimeStamp;
    }
    
    /**
     * Prepares a SigAndRefsTimeStamp with no token yet, using the same C14N with comments.
     * addSigAndRefsTimeStamp appends it and fills in the token.
     */
    public static SigAndRefsTimeStamp createSigAndRefsTimeStamp(XAdESSignature xadesSignature, String ts)
                               throws NoSuchAlgorithmException,
                                      InvalidAlgorithmParameterException {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        CanonicalizationMethod c14nCanonicalizationMethod = 
            fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", 
                                          (C14NMethodParameterSpec)null);
        SigAndRefsTimeStamp sigAndRefsTimeStamp = 
            qpFactory.newSigAndRefsTimeStamp(null, c14nCanonicalizationMethod, buildId("SigAndRefsTimeStamp", ts), null);
        return sigAndRefsTimeStamp;
    }
    
    /**
     * Prepares an ArchiveTimeStamp with no token yet, using C14N with comments.
     * addArchiveTimeStamp appends it and fills in the token.
     */
    public static ArchiveTimeStamp createArchiveTimeStamp(XAdESSignature xadeSignature, String ts)
                               throws NoSuchAlgorithmException,
                                      InvalidAlgorithmParameterException {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        CanonicalizationMethod c14nCanonicalizationMethod = 
            fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", 
                                          (C14NMethodParameterSpec)null);
        ArchiveTimeStamp archiveTimeStamp = 
            qpFactory.newArchiveTimeStamp(null, c14nCanonicalizationMethod, buildId("ArchiveTimeStamp", ts), null);
        return archiveTimeStamp;
    }
    
    /**
     * Gathers the unsigned signature properties into UnsignedSignatureProperties. It returns null
     * when none of them is set, so createUnsignedProperties may receive null.
     */
    public static UnsignedSignatureProperties createUnsignedSignatureProperties(PolicyInfo policyInfo,
                                                                                CertificationPath certPath,
                                                                                String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException {
        LOG.debug("Tworzenie elementu podpisu: UnsignedSignatureProperties");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        List signatureTimeStamps = null;
        List refsTimeStamps = null;
        CompleteCertificateRefs completeCertificateRefs = null;
        CompleteRevocationRefs completeRevocationRefs = null;
        AttributeCertificateRefs attributeCertificateRefs = null;
        AttributeRevocationRefs attributeRevocationRefs = null;
        List archiveTimeStamps = null;
        CertificateValues certificateValues = null;
        RevocationValues revocationValues = null;
        AttrAuthoritiesCertValues attrAuthoritiesCertValues = null;
        AttributeRevocationValues attributeRevocationValues = null;
        List counterSignatures = null;
 
        // Jeżeli nie potrzba żadnych właściwości niepodpisanych nic nie zwracaj
        if (null == signatureTimeStamps &&
            null == refsTimeStamps &&
            null == completeCertificateRefs &&
            null == completeRevocationRefs &&
            null == attributeCertificateRefs &&
            null == attributeRevocationRefs &&
            null == archiveTimeStamps &&
            null == certificateValues &&
            null == revocationValues &&
            null == attrAuthoritiesCertValues &&
            null == attributeRevocationValues &&
            null == counterSignatures) {
            return null;
        }
        
        UnsignedSignatureProperties unsignedSignatureProperties =
            qpFactory.newUnsignedSignatureProperties(signatureTimeStamps,
                                                     refsTimeStamps,
                                                     completeCertificateRefs,
                                                     completeRevocationRefs,
                                                     attributeCertificateRefs,
                                                     attributeRevocationRefs,
                                                     archiveTimeStamps,
                                                     certificateValues,
                                                     revocationValues,
                                                     attrAuthoritiesCertValues,
                                                     attributeRevocationValues,
                                                     counterSignatures,
                                                     buildId("UnsignedSignedProperties", ts));
        return unsignedSignatureProperties;
    }
    
    /**
     * Wraps the result of createUnsignedSignatureProperties, which may be null, under an
     * UnsignedProperties Id built from ts, with no unsigned data-object properties.
     */
    public static UnsignedProperties createUnsignedProperties(PolicyInfo policyInfo,
                                                              CertificationPath certPath,
                                                              String ts)
                             throws NoSuchAlgorithmException,
                                    InvalidAlgorithmParameterException {
        LOG.debug("Tworzenie elementu podpisu: UnignedProperties");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        UnsignedSignatureProperties unsignedSignatureProperties =
            createUnsignedSignatureProperties(policyInfo, certPath, ts);
        UnsignedProperties unsignedProperties = 
            qpFactory.newUnsignedProperties(unsignedSignatureProperties, 
                                            null,
                                            buildId("UnsignedProperties", ts));
        return unsignedProperties;
    }

    /**
     * Top of the creation chain: builds the unsigned properties, then the signed properties for
     * the target certificate of certPath. The target is "#" plus the Signature Id from buildId, so
     * the Signature element must be given that Id with the same suffix.
     */
    public static QualifyingProperties createQualifyingProperties(SignProperties sigProps,
                                                                  PolicyInfo policyInfo,
                                                                  CertificationPath certPath,
                                                                  List<DataObjectFormat> dataObjectFormats,
                                                                  String signatureIdSuffix)
                             throws InvalidAlgorithmParameterException,
                                    NoSuchAlgorithmException,
                                    PKIException,
                                    NoSuchMechanismException,
                                    ParserConfigurationException {
        LOG.debug("Tworzenie elementu podpisu: QualifyingProperties");
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        UnsignedProperties unsignedProperties = createUnsignedProperties(policyInfo, certPath, signatureIdSuffix);

        X509Certificate signerCert = certPath.getTargetCertificate();

        // The target certificate passed in here is also the one that createSigningCertificate
        // digests, when the policy asks for it.
        QualifyingProperties qualifyingProperties =
            qpFactory.newQualifyingProperties(createSignedProperties(sigProps, policyInfo, dataObjectFormats, signatureIdSuffix, signerCert),
                                              unsignedProperties,
                                              "#" + buildId("Signature", signatureIdSuffix),
                                              buildId("QualifyingProperties", signatureIdSuffix));
        
        return qualifyingProperties;
    }
    
    /**
     * Returns true as soon as any transform of the reference uses XPath Filter 2.0. A reference
     * with no transforms gives false.
     */
    public static boolean hasXPathFilter2Transform(javax.xml.crypto.dsig.Reference signatureReference) {
        List<Transform> transforms = signatureReference.getTransforms();

        for (Transform transform: transforms) {
            String algorithm = transform.getAlgorithm();
            if ("http://www.w3.org/2002/06/xmldsig-filter2".equals(algorithm)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when at least one content reference of the Signature element has an XPath or XPath
     * Filter 2.0 transform.
     */
    public static boolean hasXPathReferences(Element signature) {
        return getXPathReferences(signature).size() > 0;
    }
    
    /**
     * Parses the stream into a DOM document with the library's DOMUtils. A null stream is rejected
     * with IllegalArgumentException before parsing starts.
     */
    public static Document parseSignature(InputStream signature)
                            throws MarshalException,
                                   ParserConfigurationException,
                                   SAXException,
                                   IOException,
                                   UniXAdESException {
        Document doc;
        
        LOG.debug("Parsowanie podpisu ze strumienia");
        if(signature == null) {
            throw new    IllegalArgumentException("Parameter signature is null");
        }

        LOG.debug("Rozpoczynanie parsowania dokumentu XML");
        doc = DOMUtils.parse(signature);
        LOG.debug("Koniec parsowania dokumentu XML");
        
        return doc;
    }
    
    /**
     * Serialises the whole document, signatures included, to the given stream through DOMUtil.
     */
    public static void writeSignature(Document document, OutputStream signature)
                             throws ParserConfigurationException, 
                                    TransformerException {
        LOG.debug("Zapis podpisu do strumienia wyjściowego");
        DOMUtil.serializeNodeToStream(document, signature);
        LOG.debug("Podpis został zapisany do strumienia wyjściowego");
    }

    /**
     * Returns either the top-level signatures only, or the whole tree in pre-order with each
     * signature's depth.
     */
    public static List<SignatureNode> collectSignatureNodes(Document signature,
            												boolean skipCounterSignatures) {
        if (skipCounterSignatures)
            return collectSignatures(signature.getDocumentElement());
        else
           return collectAllSignatures(signature.getDocumentElement(), 0);
    }
    
    /**
     * Starts findSignatureById from the document element at level 0. It returns null when no
     * signature or counter-signature has that Id.
     */
    public static SignatureNode findSignatureByIdInDocument(String id, Document document) {
        LOG.debug("Szukanie w dokumencie podpisu sygnatury id: {} w elemencie: {}", 
                  new Object[]{id, document.getDocumentElement().getNodeName()});
        return findSignatureById(id, document.getDocumentElement(), 0);
    }
    
    /**
     * Turns each selected Signature element into a XAdESSignature. With skipCounterSignatures
     * false, the list holds the top-level signatures and, as separate entries, every
     * counter-signature, in the pre-order of collectAllSignatures. Those counter-signatures can
     * also be reached through their parents' unsigned properties.
     */
    public static List<XAdESSignature> unmarshalSignatures(Document signature,
                                                           boolean skipCounterSignatures)
                            throws MarshalException {
        List<XAdESSignature> xadesSignatures = new ArrayList<XAdESSignature>();        
        List<SignatureNode> sigElements = 
            skipCounterSignatures ? collectSignatures(signature.getDocumentElement()) :
                                    collectAllSignatures(signature.getDocumentElement(), 0);
            
        for (SignatureNode sigElement : sigElements) {            
            DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), sigElement.getElement());
            // Reference caching is off for these unmarshalled signatures. Among the contexts in
            // this class, only addRefsOnlyTimeStamp turns it on.
            validateContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
            validateContext.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "");
            validateContext.setDefaultNamespacePrefix("");
    
            XAdESSignature xadesSignature =
                    (XAdESSignature)XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(validateContext);
            xadesSignatures.add(xadesSignature);
        }
        return xadesSignatures;
    }
    
    
    /**
     * Puts each signature before its counter-signature tree, in pre-order. Given the output of
     * unmarshalSignatures with skipCounterSignatures false, counter-signatures would appear twice,
     * so the expected input is the top-level list.
     */
    public static List<XAdESSignature> flattenCounterSignatures(List<XAdESSignature> signatures) {
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        for (XAdESSignature signature : signatures) {
            result.add(signature);
            result.addAll(collectCounterSignatures(signature));
        }
        return result;
    }
    
    /**
     * Checks each signature's own Id before searching its counter-signatures. With S1 and S2 in
     * that order, a match anywhere in S1's tree is found before S2 is checked. A signature without
     * an Id makes equals throw NullPointerException.
     */
    public static XAdESSignature findSignatureInList(List<XAdESSignature> signatures, String id) {
        for (XAdESSignature signature : signatures) {
            if (signature.getId().equals(id)) {
                return signature;
            }
            
            XAdESSignature sig = findCounterSignature(signature, id);
            if (null != sig) {
                return sig;
            }
            
        }
        
        return null;
    }
    
    /**
     * Parses the stream, unmarshals every signature including counter-signatures, and returns the
     * first one with the given Id, or null. Parsing and unmarshalling failures become PKIException
     * with the cause's class name, while IOException passes through unchanged.
     */
    public static XAdESSignature findSignature(InputStream signature, String id)
                            throws PKIException,
                                   IOException {
        XAdESSignature xadesSignature = null;
        try {
            Document doc = parseSignature(signature);
            List<XAdESSignature> xadesSignatureList = unmarshalSignatures(doc, false);
            xadesSignature = findSignatureInList(xadesSignatureList, id);
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (SAXException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (ParserConfigurationException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        return xadesSignature;
    }
    
    /**
     * Searches SignedInfo in order for the first reference whose Id equals referenceId. A null
     * referenceId throws NullPointerException; a missing SignedInfo or no match gives null.
     */
    public static javax.xml.crypto.dsig.Reference findReferenceById(XAdESSignature signature,
                                                                    String referenceId) {
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        javax.xml.crypto.dsig.Reference reference = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    if (referenceId.equals(ref.getId())) {
                        return ref;
                    }
                }
            }
        }
        return reference;
    }

    /**
     * Compares the reference URI text exactly, so "#a" and "a" count as different.
     */
    public static javax.xml.crypto.dsig.Reference findReferenceByUri(XAdESSignature signature,
                                                                     String referenceUri) {
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        javax.xml.crypto.dsig.Reference reference = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    if (referenceUri.equals(ref.getURI())) {
                        return ref;
                    }
                }
            }
        }
        return reference;
    }    
    
    /**
     * Same search as findReferenceById: the first reference whose Id equals id, or null.
     */
    public static javax.xml.crypto.dsig.Reference findReferenceByIdOnly(XAdESSignature signature, String id) {
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        javax.xml.crypto.dsig.Reference reference = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    if (id.equals(ref.getId())) {
                        return ref;
                    }
                }
            }
        }
        return reference;
    }    

    /**
     * Also requires the Type to be absent or enveloped-signature, so an Id that belongs to a
     * SignedProperties or countersignature reference gives null.
     */
    public static javax.xml.crypto.dsig.Reference findEnvelopedReferenceById(XAdESSignature signature, String id) {
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        javax.xml.crypto.dsig.Reference reference = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    if (id.equals(ref.getId()) && 
                        ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(ref.getType()) ||
                         null == ref.getType())) {
                        return ref;
                    }
                }
            }
        }
        return reference;
    }  
    
    /**
     * Copies the references into a new list, so callers can change the list without affecting
     * SignedInfo.
     */
    public static List<javax.xml.crypto.dsig.Reference> getAllReferences(XAdESSignature signature) {
        List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    references.add(ref);
                }
            }
        }
        return references;
    }
    
    public static List<javax.xml.crypto.dsig.Reference> getDetachedReferences(XAdESSignature signature) {
        List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
        SignedInfo si = (SignedInfo)signature.getSignedInfo();
        @SuppressWarnings("unchecked")
        List<javax.xml.crypto.dsig.Reference> refs = null;
        if (null != si) {
            refs = si.getReferences();
            if (null != refs) {
                for (javax.xml.crypto.dsig.Reference ref : refs) {
                    // Keeps references with no Type and a non-empty URI that parses and is not a
                    // same-document fragment. "doc.xml" is kept, "#obj-1" and "" are not, and a
                    // URI the parser rejects is dropped without an error.
                    if ((null == ref.getType()) && (false == StringUtils.isEmpty(ref.getURI()))) {
                        URI uri = null;
                        try {
                            uri = new URI(ref.getURI());
                        } catch(Exception ex) {
                           // Nie udało się utworzyć URI - nie zgłaszamy wyjątku bo z nim i tak nic nie zrobimy
                        }
                        if (null != uri) {
                            if (false == uri.isReference()) {
                                references.add(ref);
                            }
                        }
                    }
                }
            }
        }
        return references;
    }
    
    /**
     * Keeps references whose Type is absent or enveloped-signature, without looking at the URI. A
     * typeless detached reference is therefore included too.
     */
    public static List<javax.xml.crypto.dsig.Reference> getEnvelopedReferences(XAdESSignature signature) {
       List<javax.xml.crypto.dsig.Reference> references = new ArrayList<javax.xml.crypto.dsig.Reference>();
       SignedInfo si = (SignedInfo)signature.getSignedInfo();
       @SuppressWarnings("unchecked")
       List<javax.xml.crypto.dsig.Reference> refs = null;
       if (null != si) {
           refs = si.getReferences();
           if (null != refs) {
               for (javax.xml.crypto.dsig.Reference ref : refs) {
                   if("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(ref.getType()) ||
                       null == ref.getType()) {
                       references.add(ref);
                   }
               }
           }
       }
       return references;
   }

    /**
     * Builds one ready-to-run TransformService for each transform of reference, in order, with
     * XPath parameters rebound to namespaceMap. An enveloped-signature transform is replaced by an
     * XPath filter that drops the Signature subtree. When the URI is the empty string, an
     * inclusive C14N service is appended at the end; other URIs add nothing.
     */
    public static List<TransformService> createTransformServices(javax.xml.crypto.dsig.Reference reference,
                                                                 HashMap<String, String> namespaceMap)
                            throws NoSuchAlgorithmException,
                                   InvalidAlgorithmParameterException {
        List<TransformService> result = new ArrayList<TransformService>();
        
        List<Transform> transforms = (List<Transform>)reference.getTransforms();
        if (null != transforms) {
            LOG.debug("Pobrano " + transforms.size() + " transformat z referencji");
            for (Transform transform : transforms) {
                TransformService ts;
                LOG.debug("Transformacja typu: " + transform.getAlgorithm());
                if (transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                    ts = TransformService.getInstance("http://www.w3.org/TR/1999/REC-xpath-19991116", "DOM");
                    // The prefix comes from the Reference node, so under ds:Reference the filter
                    // reads not(ancestor-or-self::ds:Signature). namespaceMap must bind that
                    // prefix for the expression to resolve. The cast needs a DOM-backed reference.
                    Node signatureNode =
                        ((DOMStructure)reference).getNode();
                    TransformParameterSpec xpathTPS = 
                        new XPathFilterParameterSpec("not(ancestor-or-self::" + signatureNode.getPrefix() + ":Signature)", namespaceMap);
                    ts.init(xpathTPS);                    
                } else {
                    ts = TransformService.getInstance(transform.getAlgorithm(), "DOM");
                    AlgorithmParameterSpec paramSpec = transform.getParameterSpec();
                    // A transform without parameters leaves its service uninitialised. Only XPath
                    // and XPath Filter 2.0 specs are rebuilt; other specs are passed on as they
                    // are.
                    if (null != paramSpec) {
                        if (paramSpec instanceof XPathFilterParameterSpec) {
                            // Only the namespace context changes. Each expression and filter type
                            // stays as written.
                            paramSpec =
                                new XPathFilterParameterSpec(((XPathFilterParameterSpec)paramSpec).getXPath(), namespaceMap);
                        } else if (paramSpec instanceof XPathFilter2ParameterSpec) {
                            // Odtworzenie wyrażeń XPath z podaną mapą przestrzeni nazw
                            List<XPathType> prevXPathList = ((XPathFilter2ParameterSpec)paramSpec).getXPathList();
                            List<XPathType> newXPathList = new ArrayList<XPathType>();
                            for (XPathType xpType : prevXPathList) {
                                newXPathList.add(new XPathType(xpType.getExpression(), xpType.getFilter(), namespaceMap));
                            }                  
                            paramSpec = new XPathFilter2ParameterSpec(newXPathList);
                        }
                        ts.init((TransformParameterSpec)paramSpec);
                    }
                }
                result.add(ts);
            }
        } else {
            LOG.debug("Referencja nie posiada transformat");
        }

        URI uri = null;
        if(null != reference.getURI()) {
            try {
                // A URI the parser rejects leaves uri null, so no canonicalization service is
                // added.
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
                // Nie udało się utworzyć URI - nie zgłaszamy wyjątku bo z nim i tak nic zrobimy
            }
        }

        if (null != uri) {                  
            if(uri.isEmpty()) {
                LOG.debug("Dodajemy transformatę canonizacji INCLUSIVE");
                TransformService ts =
                    TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
                result.add(ts);
            } else if (uri.isReference()) {
                
            }
        }

        return result;
    }
     
    /**
     * Classifies a reference first by its Type and, when Type is absent, by its URI. A missing or
     * unparsable URI is UNKNOWN, the empty URI is ENVELOPED, a non-fragment URI is DETACHED, and a
     * fragment is resolved in signatureDocument. Any other non-null Type is UNKNOWN.
     */
    public static ReferenceType determineReferenceType(javax.xml.crypto.dsig.Reference reference, Document signatureDocument) {
        
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(reference.getType())) {
            return ReferenceType.ENVELOPED;
        } else if ("http://uri.solsavan.org/01903#CountersignedSignature".equals(reference.getType())) {
            return ReferenceType.COUNTERSIGNATURE;         
        } else if ("http://uri.solsavan.org/01903#SignedProperties".equals(reference.getType())) {
            return ReferenceType.SIGNED_PROPERTIES;
        } else if (null == reference.getType()) {
            URI uri = null;
            if(null != reference.getURI()) {
                try {
                    uri = new URI(reference.getURI());
                } catch (URIException ex) {
                    // Nie udało się utworzyć URI - nie zgłaszamy wyjątku bo z nim i tak nic zrobimy
                }
            }
            
            if (null == uri) {
                return ReferenceType.UNKNOWN;
            }
            
            if (uri.isEmpty()) {
                return ReferenceType.ENVELOPED;
            } else if (uri.isReference()) {
                Element referencedElement = DOMUtil.getElementById(signatureDocument, uri.getReference());
                if (null != referencedElement) {
                    // A fragment target outside every ds:Signature counts as ENVELOPED. A
                    // ds:Object inside a signature is BINARY_ENVELOPING when its first child is
                    // text and XML_ENVELOPING when it is anything else. An empty Object, or any
                    // other element inside a signature, is UNKNOWN.
                    if (!DOMUtil.isContainedInElementNS(referencedElement, "http://www.w3.org/2000/09/xmldsig#", "Signature")) {
                        return ReferenceType.ENVELOPED;
                    } else if ("http://www.w3.org/2000/09/xmldsig#".equals(referencedElement.getNamespaceURI()) &&
                              "Object".equals(referencedElement.getLocalName())) {
                        // Poniżej nie rozpoznajemy canonizacji kategorycznie (bo np. nie wyklucza to przekształceń etc.
                        // jednak dla potrzeb naszego zastosowania takie sprawdzenie jest wystarczające)
                        Node firstChild = referencedElement.getFirstChild();
                        if (null == firstChild) {
                            return ReferenceType.UNKNOWN;
                        } else if (firstChild.getNodeType() == Node.TEXT_NODE) {
                            return ReferenceType.BINARY_ENVELOPING;
                        } else {
                            return ReferenceType.XML_ENVELOPING;
                        }
                    } else {
                        return ReferenceType.UNKNOWN;
                    }
                } else {
                    return ReferenceType.UNKNOWN;
                }
            } else {
                return ReferenceType.DETACHED;
            }
        }
        return ReferenceType.UNKNOWN;
    }
    
    /**
     * Rebuilds the data a reference points at from referencedStream, so transforms can run outside
     * the signed document; the form depends on the URI. namespaceMap is also an output: namespace
     * declarations from parsed XML are added to it for later XPath transforms. A missing or
     * unparsable URI, an empty URI with an XPath Filter 2.0 transform, or a fragment naming
     * anything but ds:Object gives null.
     */
    public static Data dereferenceData(javax.xml.crypto.dsig.Reference reference,
                                       Document signatureDocument,
                                       InputStream referencedStream,
                                       Map<String, String> namespaceMap)
                            throws IOException,
                                   ParserConfigurationException,
                                   SAXException {
        Data referencedData = null;
        URI uri = null;
        
        
        if(null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
                // Nie udało się utworzyć URI - nie zgłaszamy wyjątku bo z nim i tak nic zrobimy
            }
        }
        
        boolean hasTransforms = false;
        boolean hasXPathFilter2Transform = false;

        List transforms = reference.getTransforms();
        // Only the C14N, enveloped, XPath, XPath Filter 2.0 and XSLT algorithms listed here count.
        // Base64 or unknown algorithms leave hasTransforms false, so a detached reference that has
        // only those is read as octets.
        for (Object obj : transforms) {
            Transform transform = (Transform)obj;
            if (transform.getAlgorithm().equals("http://www.w3.org/2001/10/xml-exc-c14n#") ||
                transform.getAlgorithm().equals("http://www.w3.org/2001/10/xml-exc-c14n#WithComments") ||
                transform.getAlgorithm().equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") ||
                transform.getAlgorithm().equals("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments") ||
                transform.getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature") ||
                transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xpath-19991116") ||
                transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2") ||
                transform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xslt-19991116")) {
                hasTransforms = true;
                if (transform.getAlgorithm().equals("http://www.w3.org/2002/06/xmldsig-filter2")) {
                    hasXPathFilter2Transform = true;
                }
            }
        }
        
        // Dla pustego URI przyjmujemy że chodzi o otoczony (może być opcjonalnie jawnie zdeklarowany)
        if(null != uri) {
            // The empty URI means the whole document from the stream. With an XPath Filter 2.0
            // transform, this branch builds nothing and null is returned.
            if (uri.isEmpty()) {
                if (!hasXPathFilter2Transform) {
                    if (null != reference.getType() &&
                        reference.getType().equals("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
                        Document rawDocument = DOMUtils.parse(referencedStream);
                        DOMUtils.distributeNSDeclarations(rawDocument.getDocumentElement());
                        // Dołączamy do dokumentu kopie elementów Signature z dokumentu podpisu
                        List<Element> signatures = DOMUtil.getChildElements(
                                                       signatureDocument.getDocumentElement(),
                                                       "http://www.w3.org/2000/09/xmldsig#",
                                                       "Signature");
                        // Clones of the Signature children of signatureDocument's root are
                        // appended to the parsed root, so the rebuilt node set contains them.
                        // Signatures deeper in that tree are not copied.
                        if (signatures.size() > 0) {
                            for (Element signature: signatures ) {
                                // Cloning before adopting leaves signatureDocument unchanged,
                                // while the copy moves into rawDocument.
                                Element clonedSignatureElement = (Element)signature.cloneNode(true);
                                rawDocument.adoptNode(clonedSignatureElement);
                                rawDocument.getDocumentElement().appendChild(clonedSignatureElement);
                            }
                        }
                        

                        referencedData = new DOMNodeSetData(new Traverser(rawDocument, false, true));
                    } else {
                        // Without the enveloped Type, the parsed document is used as it is, with
                        // no signatures appended.
                        Document rawDocument = DOMUtils.parse(referencedStream);
                        DOMUtils.distributeNSDeclarations(rawDocument.getDocumentElement());
                        referencedData = new DOMNodeSetData(new Traverser(rawDocument, false, true));
                    }
                }
            } else if (uri.isReference()) {
                Element element = DOMUtil.getElementById(signatureDocument, uri.getReference());
                
                if (null != element 
                    && element.getNamespaceURI() != null && element.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")
                    && element.getLocalName() != null && element.getLocalName().equals("Object")) {
                    // A new document is built around a copy of the Object element and its
                    // attributes. The node set keeps the same wrapper it had inside the signature,
                    // while its content comes from the stream.
                    Document rawDocument = DOMUtils.newDocument(true, false, false);
                    
                    Element clonedElement = rawDocument.createElementNS("http://www.w3.org/2000/09/xmldsig#", element.getPrefix() + ":Object");
                    
                    rawDocument.appendChild(clonedElement);
                    NamedNodeMap attributes = element.getAttributes();
                    for (int index = 0; index < attributes.getLength(); index++) {
                        Attr attribute = (Attr)(attributes.item(index).cloneNode(true));
                        rawDocument.adoptNode(attribute);
                        clonedElement.setAttributeNode(attribute);
                    }
                    
                    // When the Object does not declare its own prefix, an xmlns:ds declaration is
                    // added. That declaration binds ds, whatever prefix the Object actually uses.
                    if (!element.hasAttribute("xmlns:" + element.getPrefix())) {
                        Attr nsAttribute = rawDocument.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds");
                        nsAttribute.setValue("http://www.w3.org/2000/09/xmldsig#");
                        clonedElement.setAttributeNode(nsAttribute);
                    }
                    
                    String encoding = element.getAttribute("Encoding");
                    
                    // Rodzaj treści rozpoznawany jest po pierwszym węźle potomnym
                    Node content = element.getFirstChild();
                    // The first child of the original Object decides how the stream is read. Text
                    // means the stream holds the object's raw bytes, and an element means the
                    // stream holds XML whose top-level nodes become the content. An empty Object
                    // gets no content.
                    if (null != content) {
                        // Jeśli jedno jest text'em to zakładamy, że drugie też
                        if (content.getNodeType() == Node.TEXT_NODE) {
                            Text contentTxt;
                            // With base64 Encoding, the raw stream bytes are re-encoded to base64
                            // text. Otherwise they become a string in the platform default
                            // charset.
                            if("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
                                contentTxt = rawDocument.createTextNode(Base64.encode(referencedStream));
                            } else {
                                contentTxt = rawDocument.createTextNode(new String(IOUtils.toByteArray(referencedStream)));
                            }
                            clonedElement.appendChild(contentTxt);
                        } else {
                            // The parsed content's namespace declarations are added to
                            // namespaceMap before its nodes are moved into the wrapper.
                            Document rawDocument2 = DOMUtils.parse(referencedStream);
                            namespaceMap.putAll(DOMUtil.getNameSpaceMap(rawDocument2));
                                            
                            NodeList childNodes = rawDocument2.getChildNodes();
                            // The live NodeList is copied first because adoptNode removes each
                            // node from rawDocument2, which would shrink the list during the loop.
                            List<Node> nodesToAdd = new ArrayList<Node>(childNodes.getLength());
                            for (int index = 0; index < childNodes.getLength(); index++ ) {
                                nodesToAdd.add(childNodes.item(index)); 
                            }
                            
                            for (Node node: nodesToAdd) {
                                rawDocument.adoptNode(node); 
                                clonedElement.appendChild(node);
                            }
                        }
                    }
                        
                    // Spreads namespace declarations across the copied subtree, so each node still
                    // resolves its prefixes after being moved into the new document.
                    DOMUtils.distributeNSDeclarations(clonedElement);
                    
                    referencedData = new DOMNodeSetData(new Traverser(clonedElement.getOwnerDocument(), false, true));
                }
            } else {
                // Opcjonalne przetworzenie wczytanych danych
                if (hasTransforms) {
                    // Przetworzenie danych do węzłów DOM na potrzeby transformacji XPath np. filtry
                    Document rawDocument = DOMUtils.parse(referencedStream);
                    // A detached resource with XPath, C14N or XSLT transforms must be XML, and a
                    // parse failure surfaces as SAXException.
                    DOMUtils.distributeNSDeclarations(rawDocument.getDocumentElement());
                    namespaceMap.putAll(DOMUtil.getNameSpaceMap(rawDocument));
                    // The detached document is walked with different Traverser flags from the
                    // empty-URI and Object cases.
                    referencedData = new DOMNodeSetData(new Traverser(rawDocument, true, true));
                } else {
                    // Without recognised transforms, the stream is passed on unread as octet data,
                    // so the caller must not close it before the data is used.
                    referencedData = new OctetStreamData(referencedStream);
                }
            }
            
        }
        
        return referencedData;
    }
        
    /**
     * Returns the unsigned signature property named by the OID as a list, never null. Multi-valued
     * properties, meaning counter-signatures and the time-stamp kinds, contribute every entry;
     * single-valued ones contribute at most one. An OID not handled below, or any missing
     * container level, gives an empty list.
     */
    public static List getUnsignedPropertyValues(XAdESSignature xadesSignature,
                                                 iaik.asn1.ObjectID signatureIdentifier) {
        List<Object> propertyValues = new ArrayList<Object>();
        
        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (null == qp) return propertyValues;
        
        UnsignedProperties up = qp.getUnsignedProperties();
        if (null == up) return propertyValues;
                
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (null == usp) return propertyValues;

        
        // Counter-signatures are returned as CounterSignature wrappers, not as the XAdESSignature
        // inside them.
        if (signatureIdentifier.equals(ObjectID.countersignature)) {
            @SuppressWarnings("unchecked")
            List<CounterSignature> counterSignatures = usp.getCounterSignatures();
            if (null != counterSignatures) {
                for (CounterSignature counterSignature : counterSignatures) {
                    propertyValues.add(counterSignature);
                }
            }
        } else if (signatureIdentifier.equals(ObjectID.timeStampToken)) {
            @SuppressWarnings("unchecked")
            List<SignatureTimeStamp> signatureTimeStamps = usp.getSignatureTimeStamps();
            // Time-stamps are sorted by their token time, earliest first. The sort calls
            // getTimeStampToken on each entry, so each one must carry a token with a time, or the
            // sort throws.
            if (null != signatureTimeStamps) {
                for (SignatureTimeStamp signatureTimeStamp : signatureTimeStamps) {
                    propertyValues.add(signatureTimeStamp);
                }
                
                // Posortowanie po dacie
                Collections.sort(propertyValues, new java.util.Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((SignatureTimeStamp)a).getTimeStampToken().getTime().compareTo(((SignatureTimeStamp)b).getTimeStampToken().getTime()); 
                    }                  
                });
            }
            
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_certificaterefs)) {
            CompleteCertificateRefs completeCertificateRefs = usp.getCompleteCertificateRefs();
            if (null != completeCertificateRefs) {
                propertyValues.add(completeCertificateRefs);
            }
            
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_revocationRefs)) {
            CompleteRevocationRefs completeRevocationRefs = usp.getCompleteRevocationRefs();
            if (null != completeRevocationRefs) {
                propertyValues.add(completeRevocationRefs);
            }
        
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_certValues)) {
            CertificateValues certificateValues = usp.getCertificateValues();
            if (null != certificateValues) {
                propertyValues.add(certificateValues);
            }   
            
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_revocationValues)) {
            RevocationValues revocationValues = usp.getRevocationValues();
            if (null != revocationValues) {
                propertyValues.add(revocationValues);
            }   
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_attrCertificateRefs)) {
            AttributeCertificateRefs attributeCertificateRefs = usp.getAttributeCertificateRefs();
            if (null != attributeCertificateRefs) {
                propertyValues.add(attributeCertificateRefs);
            }   
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_attrRevocationRefs)) {
            AttributeRevocationRefs attributeRevocationRefs = usp.getAttributeRevocationRefs();
            if (null != attributeRevocationRefs) {
                propertyValues.add(attributeRevocationRefs);
            }   
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_escTimeStamp)) {
            @SuppressWarnings("unchecked")
            List<RefsOnlyTimeStamp> refsOnlyTimeStamps = usp.getRefsTimeStamps();
            if (null != refsOnlyTimeStamps) {
                for (Object timeStamp : refsOnlyTimeStamps) {
                    // Both kinds of validation-data time-stamp share the refs list. This branch
                    // keeps only SigAndRefsTimeStamp entries, and the next branch keeps the
                    // RefsOnlyTimeStamp ones.
                    if (timeStamp instanceof SigAndRefsTimeStamp) {
                        propertyValues.add((SigAndRefsTimeStamp)timeStamp);
                    }
                }
                
                // Posortowanie po dacie
                Collections.sort(propertyValues, new java.util.Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((XAdESTimeStamp)a).getTimeStampToken().getTime().compareTo(((XAdESTimeStamp)b).getTimeStampToken().getTime()); 
                    }                  
                });
            }
            
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_certCRLTimestamp)) {
            @SuppressWarnings("unchecked")
            List<RefsOnlyTimeStamp> refsOnlyTimeStamps = usp.getRefsTimeStamps();
            if (null != refsOnlyTimeStamps) {
                for (Object timeStamp : refsOnlyTimeStamps) {
                    // Entries are filtered by type, and then the kept ones are sorted with the
                    // same earliest-first comparator.
                    if (timeStamp instanceof RefsOnlyTimeStamp) {
                        propertyValues.add((RefsOnlyTimeStamp)timeStamp);
                    }
                }
                
                // Posortowanie po dacie
                Collections.sort(propertyValues, new java.util.Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((XAdESTimeStamp)a).getTimeStampToken().getTime().compareTo(((XAdESTimeStamp)b).getTimeStampToken().getTime()); 
                    }                  
                });
            }
            
        } else if (signatureIdentifier.equals(ObjectID.id_aa_ets_archiveTimestamp)) {
            @SuppressWarnings("unchecked")
            List<ArchiveTimeStamp> archiveTimeStamps = usp.getArchiveTimeStamps();
            if (null != archiveTimeStamps) {
                for (ArchiveTimeStamp archiveTimeStamp : archiveTimeStamps) {
                    propertyValues.add(archiveTimeStamp);
                }
                
                // Posortowanie po dacie
                Collections.sort(propertyValues, new java.util.Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((ArchiveTimeStamp)a).getTimeStampToken().getTime().compareTo(((ArchiveTimeStamp)b).getTimeStampToken().getTime()); 
                    }                  
                });
            }
            
        }

        return propertyValues;
    }
    
    /**
     * Zwraca wartoć właściwości podpisywanej o danym identyfikatorze we
     * wskazanej sygnaturze
     * @param xadesSignature sygnatura, w której poszukiwana jest właściwość
     * @param signatureIdentifier identifikator OID danej właściwości
     * @return wartoć właściwości lub null jeśli nie znaleziona
     */
    public static Object getSignedPropertyValue(XAdESSignature xadesSignature,
                                                iaik.asn1.ObjectID signatureIdentifier) {
        
        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (null == qp) return null;
        
        SignedProperties sp = qp.getSignedProperties();
        if (null == sp) return null;
        
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
        if (null == ssp) return null;
        
        // Only signingTime, signingCertificate and policyId are handled. Any other OID gives null
        // even when the signature has that property.
        if (signatureIdentifier.equals(ObjectID.signingTime)) { 
            return ssp.getSigningTime();
        } else if (signatureIdentifier.equals(ObjectID.signingCertificate)) {
            SigningCertificate signingCertificate = ssp.getSigningCertificate();
            return signingCertificate;
        } else if (signatureIdentifier.equals(ObjectID.policyId)) {
            SignaturePolicyIdentifier signaturePolicyIdentifier = ssp.getSignaturePolicyIdentifier();
            return signaturePolicyIdentifier;
        }
        
        return null;
    }
    
    /** Pobiera listę wybranych elementów z właściwości SignedDataObjectProperties.
     * Metoda obsługuje jedynie wybrane elementy
     * @param xadesSignature podpis z którego mają zostać pobrane
     * @param xpathExpression wybrany element (aktualnie tylko dataObjectFormat) 
     * @return lista pobranych elementów lub null
     */
    @SuppressWarnings("unchecked")
    public static List<XMLStructure> getSignedDataObjectElements(XAdESSignature xadesSignature,
                                                                 String xpathExpression) {
        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (null == qp) return null;
        
        SignedProperties sp = qp.getSignedProperties();
        if (null == sp) return null;
        
        SignedDataObjectProperties sdop = sp.getSignedDataObjectProperties();
        if (null == sdop) return null;
        
        // Only the literal "dataObjectFormat" is recognised. Despite the parameter's name, the
        // value is not evaluated as XPath, and anything else gives null.
        if (xpathExpression.equals("dataObjectFormat")) {
            return sdop.getDataObjectFormats();
        }
        
        return null;
    }
    
    /**
     * Copies each DataObjectFormat, keeping the original object reference URI and passing the
     * original ObjectIdentifier through. copyDataObjectFormat instead rebuilds the identifier and
     * remaps the reference.
     */
    public static List<DataObjectFormat> copyDataObjectFormats(XAdESSignature signature) {
        List<DataObjectFormat> dataObjectFormats = new ArrayList<DataObjectFormat>();
        List<XMLStructure> dof = SignatureUtil.getSignedDataObjectElements(signature, "dataObjectFormat");
        
        if(null != dof) {
            QualifyingPropertiesFactory propertiesFactory = 
                QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            for(XMLStructure doForm: dof) { 
                DataObjectFormat dataObjectFormat = (DataObjectFormat)doForm;
                DataObjectFormat newDataObjectFormat =
                    propertiesFactory.newDataObjectFormat(dataObjectFormat.getDescription(),
                                                          dataObjectFormat.getObjectIdentifier(),
                                                          dataObjectFormat.getMIMEType(),
                                                          dataObjectFormat.getEncoding(),
                                                          dataObjectFormat.getObjectReference().getURI());
                dataObjectFormats.add(newDataObjectFormat);
            }
        }
        
        return dataObjectFormats;
    }
    
    /**
     * Lists the signed signature properties that are present, in a fixed order: policy identifier,
     * production place, signer role, signing certificate, signing time. A null signature throws
     * IllegalArgumentException.
     */
    public static List<Object> getSignedPropertyObjects(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        List<Object> signedPropertyObjects = new ArrayList<Object>();

        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (qp == null) return signedPropertyObjects;
                
        SignedProperties sp = qp.getSignedProperties();
        if (sp == null) return signedPropertyObjects;
        
        SignedSignatureProperties ssp = sp.getSignedSignatureProperties();
        if (ssp == null) return signedPropertyObjects;

        signedPropertyObjects.add(ssp.getSignaturePolicyIdentifier());
        signedPropertyObjects.add(ssp.getSignatureProductionPlace());
        signedPropertyObjects.add(ssp.getSignerRole());
        signedPropertyObjects.add(ssp.getSigningCertificate());
        // In the loop after these adds, each remove(null) call deletes one null and returns true
        // while any null remains, so the empty loop body clears them all.
        signedPropertyObjects.add(ssp.getSigningTime());
        
        // Usunięcie wartości pustych
        while (signedPropertyObjects.remove(null));
        
        return signedPropertyObjects;
    }
    
    /**
     * Lists the signed data-object properties in a fixed order: all-data-objects time-stamps,
     * commitment types, data object formats, then individual time-stamps. Missing containers give
     * an empty list.
     */
    public static List<Object> getSignedDataObjectPropertyObjects(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        List<Object> signedDataObjectPropertyObjects = new ArrayList<Object>();

        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (qp == null) return signedDataObjectPropertyObjects;
                
        SignedProperties sp = qp.getSignedProperties();
        if (sp == null) return signedDataObjectPropertyObjects;
        
        SignedDataObjectProperties ssdop = sp.getSignedDataObjectProperties();
        if (ssdop == null) return signedDataObjectPropertyObjects;

        List<?> allDataObjectsTimestamps = null;
        allDataObjectsTimestamps = ssdop.getAllDataObjectsTimeStamps();
        if (null != allDataObjectsTimestamps) {
            signedDataObjectPropertyObjects.addAll(allDataObjectsTimestamps);
        }
        List<CommitmentTypeIndication> commitmentTypeIndications = null;
        commitmentTypeIndications = ssdop.getCommitmentTypeIndications();
        if (null != commitmentTypeIndications) {
            signedDataObjectPropertyObjects.addAll(commitmentTypeIndications);
        }
        List<DataObjectFormat> dataObjectFormats = null;
        dataObjectFormats = ssdop.getDataObjectFormats();
        if (null != dataObjectFormats) {
            signedDataObjectPropertyObjects.addAll(dataObjectFormats);
        }
        List<?> individualDataObjectsTimestamps = null;
        individualDataObjectsTimestamps = ssdop.getIndividualDataObjectsTimeStamps();
        if (null != individualDataObjectsTimestamps) {
            signedDataObjectPropertyObjects.addAll(individualDataObjectsTimestamps);
        }
        
        // Usunięcie wartości pustych
        while (signedDataObjectPropertyObjects.remove(null));
        
        return signedDataObjectPropertyObjects;
    }
    
    /**
     * Returns the unsigned data-object property entries as one flat list with nulls removed.
     * Missing containers give an empty list.
     */
    public static List<Object> getUnsignedDataObjectPropertyObjects(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        List<Object> unsignedDataObjectPropertyObjects = new ArrayList<Object>();

        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (qp == null) return unsignedDataObjectPropertyObjects;
                
        UnsignedProperties up = qp.getUnsignedProperties();
        if (up == null) return unsignedDataObjectPropertyObjects;
        
        UnsignedDataObjectProperties udop = up.getUnsignedDataObjectProperties();
        if (udop == null) return unsignedDataObjectPropertyObjects;

        List<?> unsignedDataObjectProperties = null;
        unsignedDataObjectProperties = udop.getUnsignedDataObjectProperties();
        if (null != unsignedDataObjectProperties) {
            unsignedDataObjectPropertyObjects.addAll(unsignedDataObjectProperties);
        }
        
        // Usunięcie wartości pustych
        while (unsignedDataObjectPropertyObjects.remove(null));
        
        return unsignedDataObjectPropertyObjects;
    }
    
    /**
     * Collects the unsigned signature properties grouped by kind, in a fixed order rather than
     * document order. The order is archive time-stamps, attribute authority values, attribute refs
     * and values, certificate values, certificate refs, revocation refs, counter-signatures, refs
     * time-stamps, revocation values, then signature time-stamps.
     */
    public static List<Object> getUnsignedSignaturePropertyObjects(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        List<Object> unsignedSignaturePropertyObjects = new ArrayList<Object>();

        QualifyingProperties qp = xadesSignature.getQualifyingProperties();
        if (qp == null) return unsignedSignaturePropertyObjects;
                
        UnsignedProperties up = qp.getUnsignedProperties();
        if (up == null) return unsignedSignaturePropertyObjects;
        
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        if (usp == null) return unsignedSignaturePropertyObjects;

        List<?> archiveTimeStamps = null;
        archiveTimeStamps = usp.getArchiveTimeStamps();
        if (null != archiveTimeStamps) {
            unsignedSignaturePropertyObjects.addAll(archiveTimeStamps);
        }
        
        AttrAuthoritiesCertValues attrAuthoritiesCertValues = null;
        attrAuthoritiesCertValues = usp.getAttrAuthoritiesCertValues();
        if (null != attrAuthoritiesCertValues) {
            unsignedSignaturePropertyObjects.add(attrAuthoritiesCertValues);
        }
        
        AttributeCertificateRefs attributeCertificateRefs = null;
        attributeCertificateRefs = usp.getAttributeCertificateRefs();        
        if (null != attributeCertificateRefs) {
            unsignedSignaturePropertyObjects.add(attributeCertificateRefs);
        }
        
        AttributeRevocationRefs attributeRevocationRefs = null;
        attributeRevocationRefs = usp.getAttributeRevocationRefs();        
        if (null != attributeRevocationRefs) {
            unsignedSignaturePropertyObjects.add(attributeRevocationRefs);
        }
        
        AttributeRevocationValues attributeRevocationValues = null;
        attributeRevocationValues = usp.getAttributeRevocationValues();        
        if (null != attributeRevocationValues) {
            unsignedSignaturePropertyObjects.add(attributeRevocationValues);
        }
        
        CertificateValues certificateValues = null;
        certificateValues = usp.getCertificateValues();
        if (null != certificateValues) {
            unsignedSignaturePropertyObjects.add(certificateValues);
        }
        
        CompleteCertificateRefs completeCertificateRefs = null;
        completeCertificateRefs = usp.getCompleteCertificateRefs();
        if (null != completeCertificateRefs) {
            unsignedSignaturePropertyObjects.add(completeCertificateRefs);
        }
                
        CompleteRevocationRefs completeRevocationRefs = null;
        completeRevocationRefs = usp.getCompleteRevocationRefs();
        if (null != completeRevocationRefs) {
            unsignedSignaturePropertyObjects.add(completeRevocationRefs);
        }
        
        List<?> counterSignatures = null;
        counterSignatures = usp.getCounterSignatures();
        if (null != counterSignatures) {
            unsignedSignaturePropertyObjects.addAll(counterSignatures);
        }
        
        List<?> refsTimeStamps = null;
        refsTimeStamps = usp.getRefsTimeStamps();
        if (null != refsTimeStamps) {
            unsignedSignaturePropertyObjects.addAll(refsTimeStamps);
        }
        
        RevocationValues revocationValues = null;
        revocationValues = usp.getRevocationValues();
        if (null != revocationValues) {
            unsignedSignaturePropertyObjects.add(revocationValues);
        }           

        List<?> signatureTimeStamps = null;
        signatureTimeStamps = usp.getSignatureTimeStamps();
        if (null != signatureTimeStamps) {
            unsignedSignaturePropertyObjects.addAll(signatureTimeStamps);
        }           
                 
        // Usunięcie wartości pustych
        while (unsignedSignaturePropertyObjects.remove(null));
        
        return unsignedSignaturePropertyObjects;
    }

    /**
     * Sprawdza, czy we wskazanej sygnaturze występuje wymagana właściwość
     * podpisywana
     * @param xadesSignature sygnatura, w której poszukiwana jest właściwość
     * @param signatureIdentifier identifikator OID danej właściwości
     * @return true jeżeli właściwość istnieje, false w przeciwnym wypadku
     */
    public static boolean hasSignedProperty(XAdESSignature xadesSignature,
                                            iaik.asn1.ObjectID signatureIdentifier) {
        // Inherits the limits of getSignedPropertyValue, so only the three OIDs handled there can
        // ever be reported as present.
        Object value = getSignedPropertyValue(xadesSignature, signatureIdentifier);
        if (null != value) return true;
        return false;
    }
    
    /** Sprawdza, czy we wskazanej sygnaturze występuje wymagana właściwość
     * niepodpisywana
     * @param xadesSignature sygnatura, w której poszukiwana jest właściwość
     * @param signatureIdentifier identifikator OID danej właściwości
     * @return true jeżeli właściwość istnieje, false w przeciwnym wypadku
     */
    public static boolean hasUnsignedProperty(XAdESSignature xadesSignature,
                                              iaik.asn1.ObjectID signatureIdentifier) {
        // An OID that getUnsignedPropertyValues does not handle is always reported as absent.
        List values = getUnsignedPropertyValues(xadesSignature, signatureIdentifier);
        if (values.size() > 0) return true;
        return false;
    }

    /** The unsigned time stamps of the signature under the given property id. */
    public static List<XMLStructure> getTimeStamps(XAdESSignature xadesSignature, iaik.asn1.ObjectID timeStampIdentifier) {
        // Returns the list getUnsignedPropertyValues built, unchecked. Its entries are whatever
        // that method returns for the OID.
        return getUnsignedPropertyValues(xadesSignature, timeStampIdentifier);
    }

    /**
     * Picks the archive time-stamp with the earliest token time. With equal times the first one
     * listed is kept, and no time-stamps gives null.
     */
    public static ArchiveTimeStamp getEarliestArchiveTimeStamp(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
        ArchiveTimeStamp earliestArchiveTimeStamp = null;
        for (Object propertyValue : propertyValues) {
            ArchiveTimeStamp timeStamp = (ArchiveTimeStamp)propertyValue;
            if (null == earliestArchiveTimeStamp) {
                earliestArchiveTimeStamp = timeStamp;
            } else if (earliestArchiveTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestArchiveTimeStamp = timeStamp;
            }
        }
        return earliestArchiveTimeStamp;
    }
    
    /**
     * Supports at most one such time-stamp: zero gives null, one is returned, and more than one
     * throws RuntimeException.
     */
    public static RefsOnlyTimeStamp getEarliestRefsOnlyTimeStamp(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_certCRLTimestamp);
        RefsOnlyTimeStamp earliestRefsOnlyTimeStamp = null;
        
        if(null == propertyValues) return null;
        
        if (propertyValues.size() > 1) {
            // Aktualna wersja nie obsługuje podpisów z wielokrotnym znacznikiem RefsOnlyTimeStamp 'id_aa_ets_certCRLTimestamp'
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
        } 
        
        for (Object propertyValue : propertyValues) {
            RefsOnlyTimeStamp timeStamp = (RefsOnlyTimeStamp)propertyValue;
            if (null == earliestRefsOnlyTimeStamp) {
                earliestRefsOnlyTimeStamp = timeStamp;
            } else if (earliestRefsOnlyTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestRefsOnlyTimeStamp = timeStamp;
            }
        }
        return earliestRefsOnlyTimeStamp;
    }
    
    /**
     * Same single-entry rule for SigAndRefsTimeStamp: zero gives null, one is returned, and more
     * than one throws RuntimeException.
     */
    public static SigAndRefsTimeStamp getEarliestSigAndRefsTimeStamp(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_escTimeStamp);
        SigAndRefsTimeStamp earliestSigAndRefsTimeStamp = null;
        
        if(null == propertyValues) return null;
        
        if (propertyValues.size() > 1) {
            // Aktualna wersja nie obsługuje podpisów z wielokrotnym znacznikiem SigAndRefsTimeStamp 'id_aa_ets_escTimeStamp'
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
        } 
        
        for (Object propertyValue : propertyValues) {
            SigAndRefsTimeStamp timeStamp = (SigAndRefsTimeStamp)propertyValue;
            if (null == earliestSigAndRefsTimeStamp) {
                earliestSigAndRefsTimeStamp = timeStamp;
            } else if (earliestSigAndRefsTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestSigAndRefsTimeStamp = timeStamp;
            }
        }
        return earliestSigAndRefsTimeStamp;
    }
    
    /**
     * Same single-entry rule for signature time-stamps: several signature time-stamps on one
     * signature make this method throw RuntimeException.
     */
    public static SignatureTimeStamp getEarliestSignatureTimeStamp(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.timeStampToken);
        SignatureTimeStamp earliestSignatureTimeStamp = null;
        
        if(null == propertyValues) return null;
        
        if (propertyValues.size() > 1) {
            // Aktualna wersja nie obsługuje podpisów z wielokrotnym znacznikiem czasu na podpisie
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
        } 
        
        for (Object propertyValue : propertyValues) {
            SignatureTimeStamp timeStamp = (SignatureTimeStamp)propertyValue;
            if (null == earliestSignatureTimeStamp) {
                earliestSignatureTimeStamp = timeStamp;
            } else if (earliestSignatureTimeStamp.getTimeStampToken().getTime().compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestSignatureTimeStamp = timeStamp;
            }
        }
        return earliestSignatureTimeStamp;
    }
    
    /**
     * Returns only the Date of the earliest archive time-stamp, or null when there are none.
     * Several entries are allowed here.
     */
    public static Date getEarliestArchiveTime(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
        Date earliestArchiveTime = null;
        
        for (Object propertyValue : propertyValues) {
            ArchiveTimeStamp timeStamp = (ArchiveTimeStamp)propertyValue;
            if (null == earliestArchiveTime) {
                earliestArchiveTime = timeStamp.getTimeStampToken().getTime();
            } else if (earliestArchiveTime.compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestArchiveTime = timeStamp.getTimeStampToken().getTime();
            }
        }
        return earliestArchiveTime;
    }
    
    /**
     * Returns the earliest signature time-stamp Date, or null when there are none. Unlike
     * getEarliestSignatureTimeStamp, several entries do not throw here.
     */
    public static Date getEarliestSignatureTime(XAdESSignature xadesSignature) {
        List propertyValues = getUnsignedPropertyValues(xadesSignature, ObjectID.timeStampToken);
        Date earliestSignatureTime = null;
        
        for (Object propertyValue : propertyValues) {
            SignatureTimeStamp timeStamp = (SignatureTimeStamp)propertyValue;
            if (null == earliestSignatureTime) {
                earliestSignatureTime = timeStamp.getTimeStampToken().getTime();
            } else if (earliestSignatureTime.compareTo(timeStamp.getTimeStampToken().getTime()) > 0) {
                earliestSignatureTime = timeStamp.getTimeStampToken().getTime();
            }
        }
        return earliestSignatureTime;
    }

    /**
     * Gets a time-stamp token over the signature and appends it as a SignatureTimeStamp, changing
     * document in place. The processor, built from the configured UniTST client, policy, qualified
     * flag and props, reaches the library through the context and records its own failure. Any
     * failure it recorded determines the exception reported, whether or not the append call threw.
     */
    public static SignatureTimeStamp addSignatureTimeStamp(Document document,
                                                           XAdESSignature signature,
                                                           String ts,
                                                           XMLSignaturePolicy signaturePolicy,
                                                           boolean qualified,
                                                           BaseProperties props)
         throws NoSuchAlgorithmException,
                InvalidAlgorithmParameterException,
                XPathExpressionException,
                UniTSTException,
                PKIException {

        LOG.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());

        // A new UniTST client and processor are created for each call, so failures recorded by one
        // call never carry over to another.
        UniTST uniTST = UniTSTFactory.getInstance();
        UniTimeStampProcessor timeStampProcessor =
            new UniTimeStampProcessor(uniTST, signaturePolicy, qualified, props);

        SignatureTimeStamp signatureTimeStamp = qpFactory
            .newSignatureTimeStamp(null, fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec)null), "SignatureTimeStamp" + ts, null);
    
        DOMExtensionContext context = new DOMExtensionContext();
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
        // JSR 105 contexts use these prefix mappings when marshalling, so elements added by the
        // library are written with the ds and xades prefixes.
        context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
        context.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", timeStampProcessor);
    
        // Every element with an Id attribute is registered as an ID, so same-document "#Id"
        // references used while time-stamping resolve, even when the parser did not mark Id as an
        // ID type.
        NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
        for(int i = 0; i < nl.getLength(); i++) {
            if((nl.item(i).getNodeType() == Node.ELEMENT_NODE) && ((Element)nl.item(i)).hasAttribute("Id")) {
                context.setIdAttributeNS((Element)nl.item(i), null, "Id");
            }
        }
    
        try {
            signature.appendSignatureTimeStamp(signatureTimeStamp, context);
            
        } catch(Throwable ex) {
            // When the processor recorded a failure, its cause is reported: UniTSTException and
            // PKIException are rethrown as they are, and anything else is wrapped. A recorded
            // failure with no cause becomes UNEXPECTED_EXCEPTION.
            if (null != timeStampProcessor.getFailure()) {
                Throwable cause = timeStampProcessor.getFailure().getCause();
                if (null == cause) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
                }
                
                if (cause instanceof UniTSTException) {
                    throw (UniTSTException)cause;
                } else if (cause instanceof PKIException) {
                    throw (PKIException)cause;
                } else {
                   throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
                }
            } else {
                // Rzucamy dalej, aby komunikat nie gubił się po drodze
                if (ex instanceof RuntimeException) {
                    // Without a recorded failure, unchecked exceptions propagate unchanged, and
                    // anything else, Errors included, is wrapped in a PKIException.
                    throw (RuntimeException)ex;
                }
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } //if
            
        } //try
        
        // A failure recorded while the append returned normally is still turned into an exception
        // here, with the same mapping as in the catch block.
        if (null != timeStampProcessor.getFailure()) {
            Throwable cause = timeStampProcessor.getFailure().getCause();
            if (null == cause) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
            }
                
            if (cause instanceof UniTSTException) {
                throw (UniTSTException)cause;
            } else if (cause instanceof PKIException) {
                throw (PKIException)cause;
            } else {
                throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
            }
        }

        LOG.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId() + " zakończone");
        
        // The returned object's Id is "SignatureTimeStamp" plus ts, joined without the checksum
        // suffix that buildId adds.
        return signatureTimeStamp;
    }

    /**
     * Follows the same flow as addSignatureTimeStamp for the RefsOnlyTimeStamp from
     * createRefsOnlyTimeStamp, appended as a validation-refs time-stamp. Nothing is returned; the
     * new element stays in the signature and the document.
     */
    public static void addRefsOnlyTimeStamp(Document document,
                                            XAdESSignature signature,
                                            String ts,
                                            XMLSignaturePolicy signaturePolicy,
                                            boolean qualified,
                                            BaseProperties props)
                        throws NoSuchAlgorithmException,
                               InvalidAlgorithmParameterException,
                               XPathExpressionException,
                               UniTSTException,
                               PKIException {

        LOG.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId());

        UniTST uniTST = UniTSTFactory.getInstance();
        UniTimeStampProcessor timeStampProcessor =
            new UniTimeStampProcessor(uniTST, signaturePolicy, qualified, props);

        RefsOnlyTimeStamp refsOnlyTimeStamp = createRefsOnlyTimeStamp(signature, ts);
 
       DOMExtensionContext context = new DOMExtensionContext();
       // Reference caching is turned on in this context, while the other time-stamp appends in
       // this class turn it off.
       context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
       context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
       context.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
       context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", timeStampProcessor);

       // Registers Id attributes as IDs, as in addSignatureTimeStamp, so "#Id" references resolve
       // during the append.
       NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
       for(int i = 0; i < nl.getLength(); i++) {
           if((nl.item(i).getNodeType() == Node.ELEMENT_NODE) && ((Element)nl.item(i)).hasAttribute("Id")) {
               context.setIdAttributeNS((Element)nl.item(i), null, "Id");
           }
       }

       try {
           signature.appendValidationRefsTimeStamp(refsOnlyTimeStamp, context);
       } catch(Throwable ex) {
           if (null != timeStampProcessor.getFailure()) {
               Throwable cause = timeStampProcessor.getFailure().getCause();
               if (null == cause) {
                   throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
               }
               
               if (cause instanceof UniTSTException) {
                   throw (UniTSTException)cause;
               } else if (cause instanceof PKIException) {
                   throw (PKIException)cause;
               } else {
                   throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
               }
           } else {
                // Rzucamy dalej, aby komunikat nie gubił się po drodze
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException)ex;
                }
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
           } //if
           
       } //try
           
       if (null != timeStampProcessor.getFailure()) {
           Throwable cause = timeStampProcessor.getFailure().getCause();
           if (null == cause) {
               throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
           }
               
           if (cause instanceof UniTSTException) {
               throw (UniTSTException)cause;
           } else if (cause instanceof PKIException) {
               throw (PKIException)cause;
           } else {
               throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
           }
       }

       LOG.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
   }

    /**
     * Follows the same flow for the SigAndRefsTimeStamp from createSigAndRefsTimeStamp, appended
     * through the same validation-refs call as the RefsOnlyTimeStamp. Failures are mapped in the
     * same way.
     */
    public static void addSigAndRefsTimeStamp(Document document,
                                              XAdESSignature signature,
                                              String ts,
                                              XMLSignaturePolicy signaturePolicy,
                                              boolean qualified,
                                              BaseProperties props)
                        throws NoSuchAlgorithmException,
                               InvalidAlgorithmParameterException,
                               XPathExpressionException,
                               UniTSTException,
                               PKIException {

        LOG.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId());

        UniTST uniTST = UniTSTFactory.getInstance();
        UniTimeStampProcessor timeStampProcessor =
            new UniTimeStampProcessor(uniTST, signaturePolicy, qualified, props);

        SigAndRefsTimeStamp sigAndRefsTimeStamp = createSigAndRefsTimeStamp(signature, ts);
 
       DOMExtensionContext context = new DOMExtensionContext();
       context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
       context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
       context.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
       context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", timeStampProcessor);

       NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
       for(int i = 0; i < nl.getLength(); i++) {
           if((nl.item(i).getNodeType() == Node.ELEMENT_NODE) && ((Element)nl.item(i)).hasAttribute("Id")) {
               context.setIdAttributeNS((Element)nl.item(i), null, "Id");
           }
       }

       try {
           signature.appendValidationRefsTimeStamp(sigAndRefsTimeStamp, context);
       } catch(Throwable ex) {
           if (null != timeStampProcessor.getFailure()) {
               Throwable cause = timeStampProcessor.getFailure().getCause();
               if (null == cause) {
                   throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
               }
               
               if (cause instanceof UniTSTException) {
                   throw (UniTSTException)cause;
               } else if (cause instanceof PKIException) {
                   throw (PKIException)cause;
               } else {
                   throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
               }
           } else {
               // Rzucamy dalej, aby komunikat nie gubił się po drodze
               if (ex instanceof RuntimeException) {
                   throw (RuntimeException)ex;
               }
               throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
           } // if
           
       } //try
           
       if (null != timeStampProcessor.getFailure()) {
           Throwable cause = timeStampProcessor.getFailure().getCause();
           if (null == cause) {
               throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
           }
               
           if (cause instanceof UniTSTException) {
               throw (UniTSTException)cause;
           } else if (cause instanceof PKIException) {
                throw (PKIException)cause;
           } else {
               throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
           }
       }

       LOG.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }

    /**
     * Follows the same flow for an archive time-stamp, which also needs the signed data. baseUri
     * resolves relative reference URIs. The optional uriDereferencer, when given, replaces the
     * context's default dereferencer, for example to supply detached content.
     */
    public static void addArchiveTimeStamp(Document document,
                                            XAdESSignature signature,
                                            String ts,
                                            XMLSignaturePolicy signaturePolicy,
                                            boolean qualified,
                                            String baseUri,
                                            URIDereferencer uriDereferencer,
                                            BaseProperties props)
                        throws NoSuchAlgorithmException,
                                InvalidAlgorithmParameterException,
                                XPathExpressionException,
                                UniTSTException,
                                PKIException {
        LOG.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId());

        UniTST uniTST = UniTSTFactory.getInstance();
        UniTimeStampProcessor timeStampProcessor =
            new UniTimeStampProcessor(uniTST, signaturePolicy, qualified, props);

        ArchiveTimeStamp archiveTimeStamp = createArchiveTimeStamp(signature, ts);
 
       DOMExtensionContext context = new DOMExtensionContext();
       context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.FALSE);
       context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
       context.putNamespacePrefix("http://uri.solsavan.org/01903/v1.3.2#", "xades");
       context.setBaseURI(baseUri);
       // A null uriDereferencer keeps the context's default dereferencer.
       if (null != uriDereferencer) {
           context.setURIDereferencer(uriDereferencer);
       }
       context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", timeStampProcessor);

       NodeList nl = (NodeList)XPathFactory.newInstance().newXPath().evaluate("//*", document, XPathConstants.NODESET);
       for(int i = 0; i < nl.getLength(); i++) {
           if((nl.item(i).getNodeType() == Node.ELEMENT_NODE) && ((Element)nl.item(i)).hasAttribute("Id")) {
               context.setIdAttributeNS((Element)nl.item(i), null, "Id");
           }
       }

       try {
           signature.appendArchiveTimeStamp(archiveTimeStamp, context);
       } catch(Throwable ex) {
           if (null != timeStampProcessor.getFailure()) {
               Throwable cause = timeStampProcessor.getFailure().getCause();
               if (null == cause) {
                   throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
               }
               
               if (cause instanceof UniTSTException) {
                   throw (UniTSTException)cause;
               } else if (cause instanceof PKIException) {
                   throw (PKIException)cause;
               } else {
                   throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
               }
           } else {
               // Rzucamy dalej, aby komunikat nie gubił się po drodze
               if (ex instanceof RuntimeException) {
                   throw (RuntimeException)ex;
               }
               throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
           } // if
           
       } //try
           
       if (null != timeStampProcessor.getFailure()) {
           Throwable cause = timeStampProcessor.getFailure().getCause();
           if (null == cause) {
               throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
           }
               
           if (cause instanceof UniTSTException) {
               throw (UniTSTException)cause;
           } else if (cause instanceof PKIException) {
                throw (PKIException)cause;
           } else {
               throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION, cause.getClass().getName());
           }
       }

       LOG.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
   }

    /**
     * Returns the earliest token time among the given time-stamps, skipping null time-stamps,
     * tokens and times. With no usable time it returns null. after() is strict, so among equal
     * times the first one stays.
     */
    public static Date getEarliestTime(XAdESTimeStamp... xadesTimeStamps) {
        Date earliestDate = null;
        
        TimeStampToken timeStampToken;
        for (XAdESTimeStamp xadesTimeStamp : xadesTimeStamps) {
            if (null != xadesTimeStamp) {
                timeStampToken = xadesTimeStamp.getTimeStampToken();
                if (null != timeStampToken) {
                    Date date = timeStampToken.getTime();
                    if (null != date) {
                        if ((null == earliestDate) || earliestDate.after(date)) {
                            earliestDate = date;
                        }
                    }
                }
            }
        }

        return earliestDate;
    }
        
    /**
     * Returns the first CertificateValues entry, or null when there is none. The signature must
     * not be null.
     */
    public static CertificateValues getCertificateValues(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        CertificateValues certificateValues = null;

        List propertyValues = SignatureUtil.getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_certValues);
        if (propertyValues.size() > 0) {
            certificateValues = (CertificateValues)propertyValues.get(0);
        } 
                        
        return certificateValues;
    }

    /**
     * Returns the first RevocationValues entry, or null when there is none. A null signature
     * throws IllegalArgumentException.
     */
    public static RevocationValues getRevocationValues(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        RevocationValues revocationValues = null;

        List propertyValues = SignatureUtil.getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_revocationValues);
        if (propertyValues.size() > 0) {
            revocationValues = (RevocationValues)propertyValues.get(0);
        } 
                        
        return revocationValues;
    }

    /**
     * Returns the first CompleteCertificateRefs entry, or null when there is none. A null
     * signature throws IllegalArgumentException.
     */
    public static CompleteCertificateRefs getCompleteCertificateRefs(XAdESSignature xadesSignature) {
        if (null == xadesSignature) {
            throw new    IllegalArgumentException("'signature' mustn't be null");
        }

        CompleteCertificateRefs completeCertificateRefs = null;

        List propertyValues = SignatureUtil.getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_certificaterefs);
        if (propertyValues.size() > 0) {
            completeCertificateRefs = (CompleteCertificateRefs)propertyValues.get(0);
        } 
                        
        return completeCertificateRefs;
    }

    /**
     * Returns the archive time-stamps, already sorted earliest first by getUnsignedPropertyValues,
     * copied into a typed list. An empty list means there are none.
     */
    public static List<ArchiveTimeStamp> getArchiveTimeStamps(XAdESSignature xadesSignature) {
        List<ArchiveTimeStamp> archiveTimeStamps = new ArrayList<ArchiveTimeStamp>();
        
        List propertyValues = SignatureUtil.getUnsignedPropertyValues(xadesSignature, ObjectID.id_aa_ets_archiveTimestamp);
        
        for (Object propertyValue : propertyValues) {
            ArchiveTimeStamp archiveTimeStamp = (ArchiveTimeStamp)propertyValue;
            archiveTimeStamps.add(archiveTimeStamp);
        }
        
        return archiveTimeStamps;
    }
    
    /**
     * Enforces the policy's caution period: each CRL must have been issued, and each OCSP response
     * produced, more than cautionPeriod after startTime. A policy without a caution period skips
     * every check, and null lists are skipped. The first violation throws UniXAdESVerifyException.
     * policyInfo must not be null.
     */
    public static void validateCautionPeriod(List<X509CRL> crlVals, 
                                             List<byte[]> ocspVals,
                                             Date startTime,
                                             PolicyInfo policyInfo)
                            throws PKIException {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' mustn't be null");
        }

        // The caution period comes from the policy's time-stamp settings. The same value applies
        // to CRLs and OCSP responses.
        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        if (null == cautionPeriod) {
            LOG.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
            return;
        }
        
        if (null != crlVals) {
            checkCrlListCautionPeriod(crlVals, startTime, cautionPeriod);
        }
        
        if (null != ocspVals) {
            checkOcspListCautionPeriod(ocspVals, startTime, cautionPeriod);
        }
    }
    
    /**
     * Checks raw DER responses one at a time. Null or empty entries are logged and skipped instead
     * of failing the check.
     */
    static void checkOcspListCautionPeriod(List<byte[]> ocspVals,
                                           Date startTime,
                                           DeltaTime cautionPeriod)
                            throws PKIException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        
        if (null == ocspVals) {
            LOG.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }
        
        for (byte[] ocspBytes : ocspVals) {
            if (null == ocspBytes || 0 == ocspBytes.length) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            checkOcspCautionPeriod(ocspBytes, startTime, cautionPeriod);
        }
    }
    
    /**
     * Same check for encapsulated values taken from a signature. Each value is unwrapped to its
     * DER bytes, and null or empty entries are skipped.
     */
    static void checkOcspValuesCautionPeriod(List<EncapsulatedOCSPValue> encapsulatedOCSPValues,
                                                      Date startTime,
                                                      DeltaTime cautionPeriod)
                            throws PKIException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        
        if (null == encapsulatedOCSPValues) {
            LOG.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }
        
        for (EncapsulatedOCSPValue encapsulatedOCSPValue : encapsulatedOCSPValues) {
            if (null ==  encapsulatedOCSPValue) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null");
                continue;                
            }
            
            byte[] ocspBytes = encapsulatedOCSPValue.getOCSPResponse();
            if (null == ocspBytes || 0 == ocspBytes.length) {
                LOG.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                continue;
            }
            
            checkOcspCautionPeriod(ocspBytes, startTime, cautionPeriod);
        }
    }
    
    /**
     * Compares the response's producedAt with startTime through DeltaTime. The check passes only
     * when calculateDeltaTime returns a non-null value that compares greater than cautionPeriod;
     * zero, a negative result or null fail. A null startTime leaves no reference point and fails
     * with its own error code. Decoding failures and non-basic responses become PKIException with
     * CODING_ERROR.
     */
    private static void checkOcspCautionPeriod(byte[] ocpsBytes,
                                               Date startTime,
                                               DeltaTime cautionPeriod)
                            throws PKIException {        
        if (null == ocpsBytes || 0 == ocpsBytes.length) {
            throw new IllegalArgumentException("'ocspBytes' mustn't be null nor empty");
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sprawdzanie, czy data wydania OCSP przypada po upływie " +
                      "cautionPeriod od zadanej daty (startTime: " + startTime +
                      "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }
        
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        
        if (null == startTime) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }
        
        try {
            // The bytes are decoded here, so a malformed response fails as CODING_ERROR and not as
            // a caution-period violation.
            OCSPResponse ocspResponse = new OCSPResponse(ocpsBytes);
            BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse)ocspResponse.getResponse();
            Date producedAt = basicOCSPResponse.getProducedAt();
                        
            DeltaTime actualDeltaTime = DeltaTime.calculateDeltaTime(startTime, producedAt);
            // A delta exactly equal to cautionPeriod fails, because the comparison must be
            // strictly positive to pass.
            if (actualDeltaTime == null || actualDeltaTime.compare(cautionPeriod) <= 0) {
                LOG.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem odpowiedzi OCSP");
                throw new UniXAdESVerifyException(
                                    PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
                                    DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
                                    DateTimeUtil.formatDeltaTime(cautionPeriod));
            }
        } catch (ClassCastException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        } catch (UnknownResponseException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        } catch (CodingException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        }
    }
    
    /**
     * Checks each CRL's thisUpdate date against the period. Null entries are logged and skipped.
     */
    private static void checkCrlListCautionPeriod(List<X509CRL> crlVals,
                                                  Date startTime,
                                                  DeltaTime cautionPeriod)
                            throws PKIException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        
        if (null == crlVals) {
            LOG.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }
        
        for (X509CRL crl : crlVals) {
            if (null == crl) {
                LOG.warn("kolekcja CRL zawiera null");
                continue;
            }
            checkCrlCautionPeriod(crl, startTime, cautionPeriod);
        }
    }
    
    /**
     * Same check for encapsulated CRLs. An entry that is null, or whose getCRL returns null, is
     * skipped in the same way.
     */
    static void checkCrlValuesCautionPeriod(List<EncapsulatedCRLValue> encapsulatedCRLValues,
                                                     Date startTime,
                                                     DeltaTime cautionPeriod)
                            throws PKIException {
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        
        if (null == encapsulatedCRLValues) {
            LOG.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }
        
        for (EncapsulatedCRLValue encapsulatedCRLValue : encapsulatedCRLValues) {
            if (null == encapsulatedCRLValue || null == encapsulatedCRLValue.getCRL()) {
                LOG.warn("kolekcja CRL zawiera null");
                continue;
            }
            checkCrlCautionPeriod(encapsulatedCRLValue.getCRL(), startTime, cautionPeriod);
        }
    }

    /**
     * Applies the OCSP rule with thisUpdate in place of producedAt: the delta from startTime must
     * be non-null and compare greater than cautionPeriod. The error message shows startTime as
     * yyyy-MM-dd HH:mm:ss and the period through DateTimeUtil.
     */
    private static void checkCrlCautionPeriod(X509CRL crl,
                                              Date startTime,
                                              DeltaTime cautionPeriod)
                              throws UniXAdESVerifyException {
        
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sprawdzanie, czy data wydania CRL przypada po upływie " +
                      "cautionPeriod od zadanej daty (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) +
                      "; startTime: " + startTime +
                      "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }
        
        if (null == cautionPeriod) {
            LOG.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        
        if (null == startTime) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }

        // Equal times or an earlier thisUpdate give a delta that does not compare greater, so the
        // else branch throws.
        DeltaTime actualDeltaTime = DeltaTime.calculateDeltaTime(startTime, crl.getThisUpdate());
        if (actualDeltaTime != null && actualDeltaTime.compare(cautionPeriod) > 0) {
            // Jest OK
        } else {
            LOG.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem listy CRL");
            throw new UniXAdESVerifyException(
                              PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,
                              DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"),
                              DateTimeUtil.formatDeltaTime(cautionPeriod));
        }
    }
    
    /**
     * Signature method URIs, selected through the defaultSignatureAlg property by their short
     * names. Every choice here is an RSA method.
     */
    private static final String 
        RSA_MD5 = "http://www.w3.org/2001/04/xmldsig-more#rsa-md5", 
        RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1", 
        RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", 
        RSA_SHA384 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", 
        RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
    
    /**
     * Maps the property's short name to its URI, ignoring case and surrounding whitespace, so "
     * rsa_sha256 " gives the rsa-sha256 URI. A missing, empty or unknown value logs a warning and
     * falls back to RSA_SHA1.
     */
    private static String getSignatureAlgorithmUri(BaseProperties props) {
        String propVal = StringUtils.trimToEmpty(props.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg"));
        
        if(propVal.equalsIgnoreCase("RSA_SHA256")) {
            return RSA_SHA256;
        } else if(propVal.equalsIgnoreCase("RSA_SHA384")) {
            return RSA_SHA384;
        } else if(propVal.equalsIgnoreCase("RSA_SHA512")) {
            return RSA_SHA512;
        } else if(propVal.equalsIgnoreCase("RSA_SHA1")) {
            return RSA_SHA1;
        } else if(propVal.equalsIgnoreCase("RSA_MD5")) {
            return RSA_MD5;
        } else {
            // trimToEmpty turns a missing property into "", which reaches this branch and is
            // logged as an empty algorithm name.
            LOG.warn(String.format("Nieobsługiwany algorytm podpisu: %s. Zostanie użyty domyślny RSA_SHA1", propVal));
            return RSA_SHA1;
        }   
        
    }
    
    /**
     * Digest method URIs, selected through the defaultDigestAlg property by their short names.
     */
    private static final String
        MD5 = "http://www.w3.org/2001/04/xmldsig-more#md5",
        SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1",
        SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256",
        SHA384 = "http://www.w3.org/2001/04/xmldsig-more#sha384",
        SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";
    
    /**
     * Same mapping for digests, defaulting to SHA1 when the property is unset. An unknown name
     * also falls back to SHA1, with a warning. Every digest in this class, from CertIDs to the
     * SignedProperties reference, goes through this method, so one property change alters them
     * all.
     */
    public static String getDigestAlgorithmUri(BaseProperties props) {
        String propVal = 
            StringUtils.trimToEmpty(
                props.getProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA1")); 
       
        if(propVal.equalsIgnoreCase("SHA1")) {
            return SHA1;
        } else if(propVal.equalsIgnoreCase("SHA256")) {
            return SHA256;
        } else if(propVal.equalsIgnoreCase("SHA384")) {
            return SHA384;
        } else if(propVal.equalsIgnoreCase("SHA512")) {
            return SHA512;
        } else if(propVal.equalsIgnoreCase("MD5")) { 
            return MD5;
        } else {
            LOG.warn(String.format("Nieobsługiwany algorytm skrótu: %s. Zostanie użyty domyślny SHA1", propVal));
            return SHA1;
        }        

    }
    
    /**
     * Returns a new DOM factory with a new XSecProvider on each call. The other methods here
     * create their factories the same way inline.
     */
    public static QualifyingPropertiesFactory createQualifyingPropertiesFactory() {
        return QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
    }
    
    /**
     * Builds a DataObjectFormat that marks the data under the given reference as the signer's
     * declaration. It carries a fixed OID-as-URI identifier with one documentation reference and a
     * description, and no MIME type.
     */
    public static DataObjectFormat createSignersDeclarationFormat(String description, javax.xml.crypto.dsig.Reference rereference) {
        // Tworzenie listy formatów umieszczanych we właściwości
        QualifyingPropertiesFactory qpFactory = createQualifyingPropertiesFactory();
        // Odwołania do dokumentacji identyfikatora
        List<String> listSignersDeclarationQualifier = new ArrayList<String>();
        listSignersDeclarationQualifier.add("http://www.signer-registry.example/OIDAsURI/signersDeclaration.pdf");
        final ObjectIdentifier signersDeclarationObjectIdentifier = 
            qpFactory.newObjectIdentifier(
                    "http://www.signer-registry.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2",
                    Identifier.Qualifier.OID_AS_URI, 
                    "Deklaracje podpisującego", 
                    listSignersDeclarationQualifier);

        // The object reference is "#" plus the reference's Id, so that reference must have an Id;
        // otherwise the URI becomes "#null".
        DataObjectFormat signersDeclarationFormat = createDataObjectFormat(description, null, "#" + rereference.getId(), signersDeclarationObjectIdentifier);
        return signersDeclarationFormat;
    }

    /**
     * Finds the signature's Object with the given Id, with or without a leading "#". Objects
     * without an Id are skipped, and null means no match.
     */
    public static XMLObject findXMLObjectInSignature(XAdESSignature xadesSignature, String objectId) {
        if(objectId.startsWith("#")) {
            objectId = objectId.substring(1);
        }
        
        List<XMLObject> objects = xadesSignature.getObjects();
        if (null != objects) {
            for (XMLObject object : objects) {
                if (null != object.getId()) {
                    if (object.getId().equals(objectId)) {
                        return object;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Searches only the top-level signatures, in document order, and returns the first Object with
     * the Id. Objects inside counter-signatures are not examined.
     */
    public static XMLObject findXMLObjectInDocument(Document signature, String objectId)
                               throws PKIException {
        try {
            if(objectId.startsWith("#")) {
                objectId = objectId.substring(1);
            }
            
            // Unmarshalling every top-level signature just to reach its Objects can fail with
            // MarshalException, which is wrapped in PKIException.
            List<XAdESSignature> syners = unmarshalSignatures(signature, true);
            for (XAdESSignature signer : syners) {
                XMLObject xmlObject = findXMLObjectInSignature(signer, objectId);
                if (null != xmlObject) {
                    return xmlObject;
                }
            }
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
        return null;
    }

    /**
     * Writes the content of the enveloped ds:Object that a reference points at. The reference is
     * the one with Id objectId; when objectId is null, it is the only reference not typed
     * SignedProperties. Its URI must be a "#" fragment naming an Object found among the top-level
     * signatures of the document.
     */
    public static void writeReferencedObject(Document signature,
                                             XAdESSignature signer,
                                             String objectId,
                                             OutputStream object)
                      throws DOMException,
                             IOException,
                             PKIException
    {
        SignedInfo signedInfo = (SignedInfo)signer.getSignedInfo();
        List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
        javax.xml.crypto.dsig.Reference selectedReference = null; 
        
        // With an objectId, the first reference whose Id matches is chosen. No match leaves the
        // selection empty and throws below.
        if (null != objectId) {
            for (javax.xml.crypto.dsig.Reference reference : references) {
                if (objectId.equals(reference .getId())) {
                    selectedReference = reference;
                    break;
                }
            }
        } else {
                // Example: one data reference plus one SignedProperties reference selects the data
                // reference. Two data references leave the selection empty and trigger the
                // exception below.
                List<javax.xml.crypto.dsig.Reference> filteredReferences = new ArrayList<javax.xml.crypto.dsig.Reference>();
                for (javax.xml.crypto.dsig.Reference reference : references) {
                    if (!"http://uri.solsavan.org/01903#SignedProperties".equals(reference.getType())) {
                        filteredReferences.add(reference);
                    }
                }
                if (filteredReferences.size() == 1) {
                    selectedReference = filteredReferences.get(0);
                }
        }  
        
        if(null == selectedReference) {
            throw new IllegalArgumentException("Signature does not contain required Reference element");
        }

        // Null, empty and non-fragment URIs are all rejected, so only enveloping references can be
        // written out.
        String uri = selectedReference.getURI();
        if(null == uri) {
            throw new IllegalArgumentException("Reference must not contain unspecified URI");
        } else if(uri.equals("")) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        } else if(!uri.startsWith("#")) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        } else {
            XMLObject xmlObject = findXMLObjectInDocument(signature, uri);
            if(null == xmlObject) {
                throw new IllegalArgumentException("Can not find referenced XMLObject element");
            }
            
            try {
                Node xmlObjectElement = ((DOMStructure)xmlObject).getNode();
                // Text-only content is decoded from base64 when the Object's Encoding says so, and
                // is otherwise written as text in the document's XML encoding. Only the first
                // child node's text is used.
                if (!DOMUtil.hasElementNodes(xmlObjectElement)) {
                    String encoding = ((Element)xmlObjectElement).getAttribute("Encoding");
                    if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
                        Base64.decode(xmlObjectElement.getFirstChild().getTextContent(), object);
                    } else {
                        IOUtils.write(xmlObjectElement.getFirstChild().getTextContent(), object, signature.getXmlEncoding());
                    }
                } else {
                    // Element content is serialised node by node, without the Object wrapper
                    // element.
                    DOMUtil.serializeNodeListToStream(xmlObjectElement.getChildNodes(), object);
                }
            } catch (TransformerException ex) {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            } 
        }
        
    }
    
    /**
     * Checks that each top-level signature covers the same data as the first one, using
     * referencesMatch; counter-signatures are not considered. Zero or one signature passes, and
     * the first mismatch returns false. Each signature is compared only with the first, so
     * signatures two and three are never compared with each other directly.
     */
    public static boolean verifyEquivalentSignaturesReferences(Document signature) {
        LOG.debug("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES");
        
        LOG.debug("Pobieranie listy sygnatur równoważnych podpisu.");
        // Pobieranie wszystkich podpisów równoważnych XAdES
        List<Element> signatureElements = findSignatureElements(signature.getDocumentElement());
        
        // Jeżeli jeden to zwracamy informacją, że wszystko jest w porządku
        if (signatureElements.size() <= 1) {
            LOG.debug("Lista sygnatur równoważnych zawiera 1 sygnaturę");
            LOG.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
            return true;
        }
        
        // Pobieramy pierwszy element
        Element signature1 = signatureElements.get(0);
        
        // Dla każdego bieżącego sprawdzamy zgodność referencji z pierwszym
        for (int i = 1; i < signatureElements.size(); i++) {
            // The loop starts at index 1 because index 0 is the reference signature every other
            // one is compared against.
            Element signature2 = signatureElements.get(i);
            
            // Sprawdzamy zgodność referencji
            if (!referencesMatch(signature1, signature2)) {
                LOG.error("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES nie powiodła się");
                return false;
            }
        }
        
        LOG.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
        return true;
    }
    
    /**
     * For every signature at any depth, checks that each counter-signature points its
     * CountersignedSignature reference at "#" plus that signature's SignatureValue Id. When the
     * counter-signature has SignedProperties, its SignedProperties reference must point at their
     * Id. A missing SignatureValue, a missing reference, or a reference pointing elsewhere gives
     * false.
     */
    public static boolean verifyCounterSignatureReferences(Document signature) {
        LOG.debug("Weryfikacja poprawności referencji kontrasygnat XAdES");
        
        LOG.debug("Pobieranie listy wszystkich sygnatur z podpisu");
        List<SignatureNode> signatureNodes = SignatureUtil.collectAllSignatures(signature.getDocumentElement(), 0); 
        
        LOG.debug("Pobrano {} sygnatur", signatureNodes.size());
        
        for (SignatureNode signatureNode : signatureNodes) {
            // Dla każdej z nich sprawdzamy odwołania kontrasygnat (CountersignedSignature)
            Element signatureValue = signatureNode.getElement();
            
            LOG.debug("Weryfikacja kontrasygnat sygnatury Id: {}", signatureValue.getAttribute("Id"));
            
            LOG.debug("Pobieranie elementu SignatureValue");
            // Pobieranie elementu SignatureValue
            signatureValue = getSignatureValue(signatureNode.getElement());
            
            // Jesli nie znaleziony element to operacja zakończona porażką
            if (null == signatureValue) {
                LOG.info("Nie znaleziono elementu SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                return false;
            }
            
            // A SignatureValue without an Id reads as the empty string, so the counter-signature's
            // reference would have to be exactly "#".
            LOG.debug("Pobrano element SignatureValue Id: {}", signatureValue.getAttribute("Id"));
            
            // Pobieranie jego atrybutu Id
            String signatureValueId = signatureValue.getAttribute("Id");
            
            LOG.debug("Pobieranie kontrasygnat");
            // Szukanie wszystkich elementó CounterSignature
            List<Element> counterSignatureElements = findCounterSignatureElements(signatureNode.getElement());
            
            LOG.debug("Pobrano {} kontrasygnat", counterSignatureElements.size());
            
            LOG.debug("Weryfikacja pobranych kontrasygnat");
            // Dla każdego elementu CounterSignature
            for (Element counterSignatureElement : counterSignatureElements) {
                
                LOG.debug("Weryfikacja kontrasygnaty Id: {}", counterSignatureElement.getAttribute("Id"));
                
                // Only the first reference of this Type is examined. Any further references of the
                // same Type are ignored.
                LOG.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.solsavan.org/01903#CountersignedSignature");
                // Szukanie jego elementu Reference z Typem http://uri.solsavan.org/01903#CountersignedSignature
                Element reference = getReferenceByType(counterSignatureElement, "http://uri.solsavan.org/01903#CountersignedSignature");
                
                // Jesli nie znaleziony element to operacja zakończona porażką
                if (null == reference) {
                    LOG.info("Nie znaleziono szukanego elementu. weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                
                LOG.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignatureValue", reference.getAttribute("URI"));
                
                // Jesli jego atrybut URI nie wskazuje na element SignatureValue sygnatury to operacja zakończona porażką
                if (!reference.getAttribute("URI").equals("#" + signatureValueId)) {
                    LOG.info("Element nie wskazuje na element SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                
                LOG.debug("Element wskazuje na element SignatureValue");
                
                // A counter-signature without SignedProperties passes this step with no check of
                // its SignedProperties reference.
                LOG.debug("Pobieranie elementu SignedProperties kontrasygnaty");
                // Jeżeli kontrasygnata posiada element SignedProperties,
                // sprawdzamy czy wskazuje na niego referencja typu SignedProperties
                Element signedProperties = getSignedPropertiesElement(counterSignatureElement);
                
                // Jeśli istnieje
                if (null != signedProperties) { 
                    LOG.debug("Znaleziono element SignedProperties (Id: {}) kontrasygnaty", signedProperties.getAttribute("Id"));                    
                    // Pobieranie atrybutu Id tego elementu
                    String signedPropertiesId = signedProperties.getAttribute("Id");
                    
                    LOG.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.solsavan.org/01903#SignedProperties");
                    // Szukanie referencji typu http://uri.solsavan.org/01903#SignedProperties
                    reference = getReferenceByType(counterSignatureElement, "http://uri.solsavan.org/01903#SignedProperties");
                    
                    // Jeśli nie został znaleziony, zwracamy nieudanie
                    if (null == reference) {
                        LOG.info("Nie znaleziono szukanego elementu, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                        return false;
                    }                
                    
                    LOG.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignedProperties", reference.getAttribute("URI"));
                    
                    // Sprawdzamy czy referencja wskazuje na element SignedProperties
                    if (!reference.getAttribute("URI").equals("#" + signedPropertiesId)) {
                        LOG.info("Element nie wskazuje na element SignedProperties, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                        return false;
                    }
                    
                    LOG.debug("Element wskazuje na element SignedProperties");
                } else {
                    // Brak elementu SignedProperties nie jest traktowany jako błąd
                    LOG.debug("Nie znaleziono elementu SignedProperties kontrasygnaty");
                }
            }
        }
        
        LOG.debug("Weryfikacja poprawności referencji kontrasygnat XAdES zakończona");
        return true;
    }

    /**
     * Categories returned by determineReferenceType. UNKNOWN covers every case that method cannot
     * place.
     */
    public enum ReferenceType {UNKNOWN, COUNTERSIGNATURE, SIGNED_PROPERTIES, BINARY_ENVELOPING, XML_ENVELOPING, ENVELOPED, DETACHED};
}
