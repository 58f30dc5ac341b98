// Stand-in helper of the crypto library's XAdES properties (iaik.xml.crypto.xades.impl.dom.properties): an element with an optional Id and child properties in order.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class ContainerImpl extends XadesDOMStructure {
    protected final List children = new ArrayList();
    protected String id_;

    protected ContainerImpl(String id, Object... children) {
        this.id_ = id;
        for (Object c : children) {
            if (c instanceof List) {
                this.children.addAll((List) c);
            } else if (c != null) {
                this.children.add(c);
            }
        }
    }

    protected ContainerImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        unmarshal(context);
    }

    public String getId() {
        return id_;
    }

    protected List getChildStructures() {
        return children;
    }

    protected void putChildStructure(DOMStructure structure) throws MarshalException {
        children.add(structure);
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return idAttribute(element, id_);
    }

    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        id_ = unmarshalIDAttribute(attributes, context, "Id");
    }

    /** Local names of wrapper elements (such as CertRefs) whose children are this structure's children. */
    protected List<String> wrappers() {
        return Arrays.asList();
    }

    protected DOMStructure unmarshalChild(DOMCryptoContext context, Element child) throws MarshalException {
        if (wrappers().contains(child.getLocalName())) {
            for (Element e : children(child, null)) {
                DOMStructure s = unmarshalStructure(context, e);
                if (s != null) {
                    putChildStructure(s);
                }
            }
            return null;
        }
        return unmarshalStructure(context, child);
    }

    /** Writes the children of the given type into a wrapper element, when there are any. */
    protected void marshalWrapped(DOMCryptoContext context, Element parent, String wrapper, Class type) throws MarshalException {
        List l = of(type);
        if (!l.isEmpty()) {
            Element w = add(context, parent, wrapper);
            for (Object o : l) {
                ((DOMStructure) o).marshal(context, w, (String) null);
            }
        }
    }

    protected List of(Class type) {
        List l = new ArrayList();
        for (Object o : children) {
            if (type.isInstance(o)) {
                l.add(o);
            }
        }
        return l;
    }

    protected Object first(Class type) {
        List l = of(type);
        return l.isEmpty() ? null : l.get(0);
    }
}
