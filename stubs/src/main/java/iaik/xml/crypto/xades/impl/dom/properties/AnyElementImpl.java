// Stand-in helper of the crypto library's XAdES properties (iaik.xml.crypto.xades.impl.dom.properties): an element of the given name with text or XML content (SPURI, SigPolicyQualifier, ClaimedRole, CertifiedRole, OtherRef, OtherValue ...).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AnyElementImpl extends ContainerImpl {
    protected String localName_;
    protected String text_;
    protected Map<String, String> attributes_;  // set lazily: unmarshalling runs inside the super constructor

    public AnyElementImpl(String localName, String text, List content) {
        super(null, content == null ? new ArrayList() : content);
        localName_ = localName;
        text_ = text;
    }

    public AnyElementImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
        localName_ = node.getLocalName();
    }

    private Map<String, String> attributes() {
        if (attributes_ == null) {
            attributes_ = new TreeMap<String, String>();
        }
        return attributes_;
    }

    public String getLocalName() {
        return localName_;
    }

    /** The content: XAdES structures, or javax.xml.crypto.dom.DOMStructure nodes. */
    public List getContent() {
        return children;
    }

    protected DOMStructure unmarshalChild(DOMCryptoContext context, Element child) throws MarshalException {
        return null;
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        for (int i = 0; i < attributes.getLength(); i++) {
            if (attributes.item(i).getNamespaceURI() == null) {
                attributes().put(attributes.item(i).getLocalName(), attributes.item(i).getNodeValue());
            }
        }
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        for (Map.Entry<String, String> a : attributes().entrySet()) {
            element.setAttributeNS(null, a.getKey(), a.getValue());
        }
        if (text_ != null) {
            element.appendChild(element.getOwnerDocument().createTextNode(text_));
        }
        for (Object c : children) {
            if (c instanceof DOMStructure) {
                ((DOMStructure) c).marshal(context, element, (String) null);
            } else {
                Node n = ((javax.xml.crypto.dom.DOMStructure) c).getNode();
                element.appendChild(element.getOwnerDocument().importNode(n, true));
            }
        }
    }
}
