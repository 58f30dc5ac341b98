// Stand-in for the crypto library's XAdES DOM structure base (iaik.xml.crypto.xades.dom): XAdES 1.3.2 namespace, Id attribute, children read back by local name.
package iaik.xml.crypto.xades.dom;

import iaik.xml.crypto.dom.DOMStructure;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XadesDOMStructure extends DOMStructure {
    /** Namespace the properties are written in (XAdES 1.3.2); reading goes by local name only. */
    public static final String XADES_NS = "http://uri.solsavan.org/01903/v1.3.2#";
    public static final String DSIG_NS = XMLSignature.XMLNS;
    private static final String IMPL = "iaik.xml.crypto.xades.impl.dom.properties.";

    protected XadesDOMStructure() {
    }

    protected XadesDOMStructure(Node node) {
        super(node);
    }

    public String getNamespace() {
        return XADES_NS;
    }

    /** A child XAdES element becomes an instance of impl.dom.properties.&lt;LocalName&gt;Impl, when there is one. */
    @Override
    protected DOMStructure unmarshalChild(DOMCryptoContext context, Element child) throws MarshalException {
        return unmarshalStructure(context, child);
    }

    public static DOMStructure unmarshalStructure(DOMCryptoContext context, Element child) throws MarshalException {
        Class c;
        try {
            c = Class.forName(IMPL + ("Cert".equals(child.getLocalName()) ? "CertID" : child.getLocalName()) + "Impl");
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (DOMStructure) c.getConstructor(DOMCryptoContext.class, Node.class).newInstance(context, child);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof MarshalException ? (MarshalException) e.getCause() : new MarshalException(e.getCause().toString(), e.getCause());
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** An Id attribute (no namespace) of the given value, or null when there is none. */
    protected static Attr idAttribute(Element element, String id) {
        if (id == null) {
            return null;
        }
        Attr a = element.getOwnerDocument().createAttributeNS(null, "Id");
        a.setValue(id);
        return a;
    }

    /** An xsd:dateTime read as a Date. */
    protected static java.util.Date parseTime(String text) throws MarshalException {
        try {
            return text == null ? null : javax.xml.datatype.DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
        } catch (Exception e) {
            throw new MarshalException("Invalid time " + text, e);
        }
    }

    /** A Date written as xsd:dateTime in UTC. */
    protected static String formatTime(java.util.Date date) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    protected Element addText(DOMCryptoContext context, Element parent, String localName, String text) {
        return addTextElement(context, parent, XADES_NS, localName, text);
    }

    protected Element add(DOMCryptoContext context, Element parent, String localName) {
        return createElement(context, parent, null, XADES_NS, localName);
    }

    /** Writes ds:DigestMethod and ds:DigestValue into parent. */
    protected static void addDigest(DOMCryptoContext context, Element parent, String algorithm, byte[] value) {
        Element dm = createElement(context, parent, null, DSIG_NS, "DigestMethod");
        dm.setAttributeNS(null, "Algorithm", algorithm);
        addTextElement(context, parent, DSIG_NS, "DigestValue", Base64.getEncoder().encodeToString(value));
    }

    public static byte[] digest(DigestMethod method, byte[] data) {
        return digest(method.getAlgorithm(), data);
    }

    public static byte[] digest(String algorithmUri, byte[] data) {
        try {
            return MessageDigest.getInstance(jcaDigestName(algorithmUri)).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported digest algorithm " + algorithmUri, e);
        }
    }

    public static String jcaDigestName(String uri) {
        String u = uri.toLowerCase();
        String[][] names = {{"sha512", "SHA-512"}, {"sha384", "SHA-384"}, {"sha256", "SHA-256"}, {"sha224", "SHA-224"},
                {"sha3-256", "SHA3-256"}, {"ripemd160", "RIPEMD160"}, {"md5", "MD5"}, {"#sha1", "SHA-1"}, {"#sha", "SHA-1"}};
        for (String[] n : names) {
            if (u.contains(n[0])) {
                return n[1];
            }
        }
        return uri;
    }

    /** A DigestMethod and digest value (XAdES DigestAlgAndValueType). */
    public static iaik.xml.crypto.xades.DigestAlgAndValue digestAlgAndValue(final DigestMethod method, final byte[] value) {
        return new iaik.xml.crypto.xades.DigestAlgAndValue() {
            public DigestMethod getDigestMethod() {
                return method;
            }

            public byte[] getDigestValue() {
                return value == null ? null : value.clone();
            }
        };
    }

    /** Reads ds:DigestMethod and ds:DigestValue under parent. */
    public static iaik.xml.crypto.xades.DigestAlgAndValue readDigest(Element parent) throws MarshalException {
        return parent == null ? null : digestAlgAndValue(digestMethod(attr(child(parent, "DigestMethod"), "Algorithm")), base64(text(parent, "DigestValue")));
    }

    public static DigestMethod digestMethod(String algorithm) throws MarshalException {
        try {
            return new iaik.xml.crypto.dsig.XMLSignatureFactoryImpl().newDigestMethod(algorithm, null);
        } catch (Exception e) {
            throw new MarshalException("Unsupported digest method " + algorithm, e);
        }
    }

    // ---- reading helpers: by local name, in any namespace ----
    public static List<Element> children(Node parent, String localName) {
        List<Element> l = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                l.add((Element) n);
            }
        }
        return l;
    }

    public static Element child(Node parent, String localName) {
        List<Element> l = children(parent, localName);
        return l.isEmpty() ? null : l.get(0);
    }

    public static String text(Node parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    public static String attr(Node element, String name) {
        return element == null || !((Element) element).hasAttributeNS(null, name) ? null : ((Element) element).getAttributeNS(null, name);
    }

    public static byte[] base64(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }
}
