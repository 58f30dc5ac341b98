// Stand-in for the crypto library's XAdES SignedProperties element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignedPropertiesImpl extends ContainerImpl implements SignedProperties {
    public SignedPropertiesImpl(SignedSignatureProperties signedSignatureProperties, SignedDataObjectProperties signedDataObjectProperties, String id) {
        super(id, signedSignatureProperties, signedDataObjectProperties);
    }

    public SignedPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignedProperties";
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return (SignedSignatureProperties) first(SignedSignatureProperties.class);
    }

    public SignedDataObjectProperties getSignedDataObjectProperties() {
        return (SignedDataObjectProperties) first(SignedDataObjectProperties.class);
    }
}
