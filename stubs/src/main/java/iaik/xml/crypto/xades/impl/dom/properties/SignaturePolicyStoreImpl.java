// Stand-in for the crypto library's XAdES SignaturePolicyStore element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class SignaturePolicyStoreImpl extends ContainerImpl implements iaik.xml.crypto.xades.SignaturePolicyStore {
    public SignaturePolicyStoreImpl(String id) {
        super(id);
    }

    public SignaturePolicyStoreImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignaturePolicyStore";
    }
}
