// Stand-in for the crypto library's XAdES time-stamp element base (iaik.xml.crypto.xades.impl.dom.properties): ds:CanonicalizationMethod and EncapsulatedTimeStamp over the octets each kind covers.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XAdESTimeStampImpl extends XadesDOMStructure implements XAdESTimeStamp {
    public static final String PROCESSOR = "iaik.xml.crypto.xades.timestamp.TimeStampProcessor";
    protected List includes_;
    protected CanonicalizationMethod c14n_;
    protected String c14nAlgorithm_ = CanonicalizationMethod.INCLUSIVE;
    protected String id_;
    protected String encapsulatedId_;
    protected byte[] encoded_;
    protected TimeStampToken token_;

    protected XAdESTimeStampImpl(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        includes_ = includes;
        c14n_ = c14n;
        if (c14n != null) {
            c14nAlgorithm_ = c14n.getAlgorithm();
        }
        id_ = id;
        encapsulatedId_ = encapsulatedTimeStampId;
    }

    protected XAdESTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        id_ = unmarshalIDAttribute(node.getAttributes(), context, "Id");
        String alg = attr(child(node, "CanonicalizationMethod"), "Algorithm");
        if (alg != null) {
            c14nAlgorithm_ = alg;
        }
        encoded_ = base64(text(node, "EncapsulatedTimeStamp"));
        Object p = context == null ? null : context.get(PROCESSOR);
        try {
            // without a processor in the context the token is read as an RFC 3161 token
            token_ = encoded_ == null ? null : p instanceof TimeStampProcessor ? ((TimeStampProcessor) p).parse(encoded_) : new TSPTimeStampTokenImpl(encoded_);
        } catch (TimeStampTokenException e) {
            throw new MarshalException("Invalid time-stamp token: " + e.getMessage(), e);
        }
    }

    public String getId() {
        return id_;
    }

    public TimeStampToken getTimeStampToken() {
        return token_;
    }

    public boolean validate(javax.xml.crypto.dsig.XMLValidateContext context) throws javax.xml.crypto.dsig.XMLSignatureException {
        if (!(token_ instanceof iaik.xml.crypto.xades.timestamp.TSPTimeStampToken)) {
            throw new javax.xml.crypto.dsig.XMLSignatureException("No RFC 3161 time-stamp token in " + getLocalName());
        }
        try {
            return ((iaik.xml.crypto.xades.timestamp.TSPTimeStampToken) token_).verify(timeStampedData(signatureOf(getNode())));
        } catch (Exception e) {
            throw new javax.xml.crypto.dsig.XMLSignatureException(e);
        }
    }

    /** The octets this kind of time stamp covers, taken from the signature the element sits in. */
    protected abstract byte[] timeStampedData(Element signature) throws MarshalException;

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return idAttribute(element, id_);
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        Element c = createElement(context, element, null, DSIG_NS, "CanonicalizationMethod");
        c.setAttributeNS(null, "Algorithm", c14nAlgorithm_);
        if (encoded_ == null) {
            Object p = context.get(PROCESSOR);
            if (!(p instanceof TimeStampProcessor)) {
                throw new MarshalException("No " + PROCESSOR + " in the context");
            }
            token_ = ((TimeStampProcessor) p).timeStamp(new OctetStreamData(new ByteArrayInputStream(timeStampedData(signatureOf(element)))));
            if (token_ == null) {
                throw new MarshalException("No time-stamp token was obtained");
            }
            encoded_ = token_.getEncoded();
        }
        Element e = addText(context, element, "EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(encoded_));
        if (encapsulatedId_ != null) {
            e.setAttributeNS(null, "Id", encapsulatedId_);
        }
    }

    static Element signatureOf(Node n) throws MarshalException {
        for (; n != null; n = n.getParentNode()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && "Signature".equals(n.getLocalName()) && DSIG_NS.equals(n.getNamespaceURI())) {
                return (Element) n;
            }
        }
        throw new MarshalException("The time stamp is not inside a ds:Signature");
    }

    /** The unsigned signature property elements of the signature, in document order. */
    static List<Element> unsignedSignatureProperties(Element signature) {
        for (Element o : children(signature, "Object")) {
            Element usp = child(child(child(o, "QualifyingProperties"), "UnsignedProperties"), "UnsignedSignatureProperties");
            if (usp != null) {
                return children(usp, null);
            }
        }
        return new java.util.ArrayList<Element>();
    }

    /** The canonical form of each element in turn, joined. */
    protected byte[] canonicalize(List<Element> elements) throws MarshalException {
        try {
            org.apache.xml.security.Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Element e : elements) {
                org.apache.xml.security.c14n.Canonicalizer.getInstance(c14nAlgorithm_).canonicalizeSubtree(e, out);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new MarshalException("Canonicalization failed: " + e.getMessage(), e);
        }
    }

    /** XAdES 7.5.2 (RefsOnlyTimeStamp and its V2): the certificate and revocation refs. */
    protected byte[] refsData(Element signature) throws MarshalException {
        return canonicalize(named(unsignedSignatureProperties(signature), "CompleteCertificateRefs", "CompleteRevocationRefs", "AttributeCertificateRefs", "AttributeRevocationRefs"));
    }

    /** XAdES 7.5.1 (SigAndRefsTimeStamp and its V2): ds:SignatureValue, the signature time stamps and the refs. */
    protected byte[] sigAndRefsData(Element signature) throws MarshalException {
        List<Element> l = new java.util.ArrayList<Element>(children(signature, "SignatureValue"));
        l.addAll(named(unsignedSignatureProperties(signature), "SignatureTimeStamp", "CompleteCertificateRefs", "CompleteRevocationRefs", "AttributeCertificateRefs", "AttributeRevocationRefs"));
        return canonicalize(l);
    }

    /** The elements of the given local names among list, in order. */
    static List<Element> named(List<Element> list, String... names) {
        List<Element> l = new java.util.ArrayList<Element>();
        for (Element e : list) {
            if (java.util.Arrays.asList(names).contains(e.getLocalName())) {
                l.add(e);
            }
        }
        return l;
    }
}
