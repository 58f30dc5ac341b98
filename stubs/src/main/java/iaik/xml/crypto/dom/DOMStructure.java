// Stand-in for the crypto library's DOM structure base (iaik.xml.crypto.dom): one element written and read through a DOMCryptoContext, on Santuario's DOMStructure.
package iaik.xml.crypto.dom;

import java.util.Collections;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class DOMStructure extends org.apache.jcp.xml.dsig.internal.dom.DOMStructure {
    protected Node node_;
    /** 0 while only in memory, 1 once the structure has its element. */
    protected int state_;

    protected DOMStructure() {
    }

    protected DOMStructure(Node node) {
        node_ = node;
        state_ = 1;
    }

    public Node getNode() {
        return node_;
    }

    public abstract String getLocalName();

    public abstract String getNamespace();

    public String getQualifiedName(String prefix) {
        return prefix == null || prefix.isEmpty() ? getLocalName() : prefix + ":" + getLocalName();
    }

    /** Santuario's entry point (used when the structure is the content of a ds:Object). */
    @Override
    public void marshal(Node parent, String dsPrefix, DOMCryptoContext context) throws MarshalException {
        marshal(context, parent, (Node) null);
    }

    public void marshal(DOMCryptoContext context, Node parent, String prefix) throws MarshalException {
        marshal(context, parent, (Node) null);
    }

    public void marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        node_ = marshalElement(context, parent, nextSibling);
        state_ = 1;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element e = createElement(context, parent, nextSibling, getNamespace(), getLocalName());
        Attr id = marshalIDAttribute(context, e);
        if (id != null) {
            e.setAttributeNodeNS(id);
            context.setIdAttributeNS(e, null, id.getName());
        }
        marshalContent(context, e);
        return e;
    }

    /** Writes the children; the default writes getChildStructures() in order. */
    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        for (Object child : getChildStructures()) {
            ((DOMStructure) child).marshal(context, element, (String) null);
        }
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return null;
    }

    protected List getChildStructures() {
        return Collections.EMPTY_LIST;
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
    }

    /** Reads the attributes and then each child element of getNode(). */
    protected void unmarshal(DOMCryptoContext context) throws MarshalException {
        Element e = (Element) node_;
        unmarshalAttributes(e.getAttributes(), context);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                DOMStructure child = unmarshalChild(context, (Element) n);
                if (child != null) {
                    putChildStructure(child);
                }
            }
        }
    }

    protected DOMStructure unmarshalChild(DOMCryptoContext context, Element child) throws MarshalException {
        return null;
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    }

    protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String name) {
        Attr a = (Attr) attributes.getNamedItemNS(null, name);
        if (a == null) {
            return null;
        }
        if (context != null) {
            context.setIdAttributeNS(a.getOwnerElement(), null, name);
        } else {
            a.getOwnerElement().setIdAttributeNS(null, name, true);
        }
        return a.getValue();
    }

    /** Creates an element under the context's prefix for ns, declaring the namespace where the parent does not. */
    public static Element createElement(DOMCryptoContext context, Node parent, Node nextSibling, String ns, String localName) {
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        // the context's prefix for ns, else the one already in scope at parent, else the context's default
        String prefix = context == null ? null : context.getNamespacePrefix(ns, null);
        if (prefix == null && parent.getNodeType() == Node.ELEMENT_NODE) {
            prefix = parent.lookupPrefix(ns);
        }
        if (prefix == null && context != null) {
            prefix = context.getDefaultNamespacePrefix();
        }
        if (prefix != null && prefix.isEmpty()) {
            prefix = null;
        }
        Element e = doc.createElementNS(ns, prefix == null ? localName : prefix + ":" + localName);
        if (!ns.equals(parent.lookupNamespaceURI(prefix))) {
            e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix == null ? "xmlns" : "xmlns:" + prefix, ns);
        }
        parent.insertBefore(e, nextSibling);
        return e;
    }

    public static Element addTextElement(DOMCryptoContext context, Element parent, String ns, String localName, String text) {
        Element e = createElement(context, parent, null, ns, localName);
        if (text != null) {
            e.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return e;
    }
}
