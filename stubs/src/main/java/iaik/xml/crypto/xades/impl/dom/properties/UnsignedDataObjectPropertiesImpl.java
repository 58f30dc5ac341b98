// Stand-in for the crypto library's XAdES UnsignedDataObjectProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UnsignedDataObjectPropertiesImpl extends ContainerImpl implements UnsignedDataObjectProperties {
    public UnsignedDataObjectPropertiesImpl(List unsignedDataObjectProperties, String id) {
        super(id, unsignedDataObjectProperties);
    }

    public UnsignedDataObjectPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "UnsignedDataObjectProperties";
    }

    public List getUnsignedDataObjectProperties() {
        return of(UnsignedDataObjectProperty.class);
    }
}
