// Stand-in for the crypto library's XAdES UnsignedProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnsignedPropertiesImpl extends ContainerImpl implements UnsignedProperties {
    public UnsignedPropertiesImpl(UnsignedSignatureProperties unsignedSignatureProperties, UnsignedDataObjectProperties unsignedDataObjectProperties, String id) {
        super(id, unsignedSignatureProperties, unsignedDataObjectProperties);
    }

    public UnsignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "UnsignedProperties";
    }

    public UnsignedSignatureProperties getUnsignedSignatureProperties() {
        return (UnsignedSignatureProperties) first(UnsignedSignatureProperties.class);
    }

    public UnsignedDataObjectProperties getUnsignedDataObjectProperties() {
        return (UnsignedDataObjectProperties) first(UnsignedDataObjectProperties.class);
    }

    /** Adds UnsignedSignatureProperties when there are none yet. */
    public UnsignedSignaturePropertiesImpl getOrCreateUnsignedSignatureProperties(DOMCryptoContext context) throws MarshalException {
        UnsignedSignaturePropertiesImpl usp = (UnsignedSignaturePropertiesImpl) getUnsignedSignatureProperties();
        if (usp == null) {
            usp = new UnsignedSignaturePropertiesImpl((String) null);
            children.add(0, usp);
            if (state_ >= 1) {
                usp.marshal(context, getNode(), getNode().getFirstChild());
            }
        }
        return usp;
    }
}
