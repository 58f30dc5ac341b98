// Stand-in for the crypto library's XAdES CompleteCertificateRefsV2 element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class CompleteCertificateRefsV2Impl extends CompleteCertificateRefsImpl implements iaik.xml.crypto.xades.CompleteCertificateRefsV2 {
    public CompleteCertificateRefsV2Impl(List certIDs, String id) {
        super(certIDs, id);
    }

    public CompleteCertificateRefsV2Impl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "CompleteCertificateRefsV2";
    }
}
