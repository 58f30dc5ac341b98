// Stand-in for the crypto library's XAdES AttributeCertificateRefsV2 element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class AttributeCertificateRefsV2Impl extends CompleteCertificateRefsV2Impl implements iaik.xml.crypto.xades.AttributeCertificateRefsV2 {
    public AttributeCertificateRefsV2Impl(List certIDs, String id) {
        super(certIDs, id);
    }

    public AttributeCertificateRefsV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "AttributeCertificateRefsV2";
    }
}
