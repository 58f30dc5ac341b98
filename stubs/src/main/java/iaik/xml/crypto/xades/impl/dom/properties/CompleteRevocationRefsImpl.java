// Stand-in for the crypto library's XAdES CompleteRevocationRefs element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class CompleteRevocationRefsImpl extends CompleteRevocationRefsTypeImpl implements iaik.xml.crypto.xades.CompleteRevocationRefs {
    public CompleteRevocationRefsImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
        super(crlRefs, ocspRefs, otherRefs, id);
    }

    public CompleteRevocationRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "CompleteRevocationRefs";
    }
}
