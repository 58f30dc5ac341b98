// Stand-in for the crypto library's DOM helpers (iaik.xml.crypto.utils): namespace-aware parsing, serializing and small element helpers.
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMUtils {
    public static Document newDocument(boolean namespaceAware, boolean validating, boolean ignoreWhitespace) throws ParserConfigurationException {
        return builderFactory(namespaceAware, validating, ignoreWhitespace).newDocumentBuilder().newDocument();
    }

    public static Document parse(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return builderFactory(true, false, false).newDocumentBuilder().parse(in);
    }

    private static DocumentBuilderFactory builderFactory(boolean namespaceAware, boolean validating, boolean ignoreWhitespace) throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaceAware);
        f.setValidating(validating);
        f.setIgnoringElementContentWhitespace(ignoreWhitespace);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Nodes made as the parser reads keep its own (interned) names and namespace URIs, which callers compare with ==.
        f.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        return f;
    }

    public static void serialize(Node node, OutputStream out) throws IOException {
        try {
            TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(node), new StreamResult(out));
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static Document getOwnerDocument(Node node) {
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }

    public static void addTextToElement(Element element, String text) {
        element.appendChild(element.getOwnerDocument().createTextNode(text));
    }

    /** The text of the element's direct text children, joined. */
    public static String getAllTextFromChildren(Element element) {
        StringBuilder sb = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    /** Writes on each element the namespace declarations in scope for it, so each element can stand on its own. */
    public static void distributeNSDeclarations(Element element) {
        distribute(element, element);
    }

    private static void distribute(Element e, Element root) {
        for (Node p = e.getParentNode(); e == root && p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
            copyDeclarations((Element) p, e);
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                copyDeclarations(e, (Element) c);
                distribute((Element) c, root);
            }
        }
    }

    private static void copyDeclarations(Element from, Element to) {
        NamedNodeMap attrs = from.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && !to.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getLocalName())) {
                to.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
            }
        }
    }
}
