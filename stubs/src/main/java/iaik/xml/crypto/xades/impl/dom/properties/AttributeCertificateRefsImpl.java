// Stand-in for the crypto library's XAdES AttributeCertificateRefs element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class AttributeCertificateRefsImpl extends CompleteCertificateRefsImpl implements iaik.xml.crypto.xades.AttributeCertificateRefs {
    public AttributeCertificateRefsImpl(List certIDs, String id) {
        super(certIDs, id);
    }

    public AttributeCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "AttributeCertificateRefs";
    }
}
