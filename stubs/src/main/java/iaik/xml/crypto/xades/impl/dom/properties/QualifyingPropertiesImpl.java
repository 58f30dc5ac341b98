// Stand-in for the crypto library's XAdES QualifyingProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QualifyingPropertiesImpl extends ContainerImpl implements QualifyingProperties {
    public QualifyingPropertiesImpl(SignedProperties signedProperties, UnsignedProperties unsignedProperties, String target, String id) {
        super(id, signedProperties, unsignedProperties);
        this.target_ = target;
    }

    public QualifyingPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "QualifyingProperties";
    }

    protected String target_;

    public SignedProperties getSignedProperties() {
        return (SignedProperties) first(SignedProperties.class);
    }

    public UnsignedProperties getUnsignedProperties() {
        return (UnsignedProperties) first(UnsignedProperties.class);
    }

    public String getTarget() {
        return target_;
    }

    protected org.w3c.dom.Element marshalElement(DOMCryptoContext context, Node parent, Node sibling) throws MarshalException {
        if (context.getNamespacePrefix(XADES_NS, null) == null) {
            context.putNamespacePrefix(XADES_NS, "xades");
        }
        Element e = super.marshalElement(context, parent, sibling);
        e.setAttributeNS(null, "Target", target_);
        return e;
    }

    protected void unmarshalAttributes(org.w3c.dom.NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        target_ = attr(getNode(), "Target");
    }

    /** Adds UnsignedProperties to a signature that has none yet. */
    public UnsignedPropertiesImpl getOrCreateUnsignedProperties(DOMCryptoContext context) throws MarshalException {
        UnsignedPropertiesImpl up = (UnsignedPropertiesImpl) getUnsignedProperties();
        if (up == null) {
            up = new UnsignedPropertiesImpl(null, null, null);
            children.add(up);
            if (state_ >= 1) {
                up.marshal(context, getNode(), (String) null);
            }
        }
        return up;
    }
}
