// Stand-in for the crypto library's XAdES AttributeRevocationRefs element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class AttributeRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements iaik.xml.crypto.xades.AttributeRevocationRefs {
    public AttributeRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
        super(crlRefs, ocspRefs, otherRefs, id);
    }

    public AttributeRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "AttributeRevocationRefs";
    }
}
