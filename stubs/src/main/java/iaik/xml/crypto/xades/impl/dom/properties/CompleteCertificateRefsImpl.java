// Stand-in for the crypto library's XAdES CompleteCertificateRefs element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CompleteCertificateRefsImpl extends ContainerImpl implements CompleteCertificateRefs {
    public CompleteCertificateRefsImpl(List certIDs, String id) {
        super(id, certIDs);
    }

    public CompleteCertificateRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "CompleteCertificateRefs";
    }

    public List getCertRefs() {
        return getCertIDs();
    }

    public List getCertIDs() {
        return of(CertID.class);
    }

    protected List<String> wrappers() {
        return java.util.Arrays.asList("CertRefs");
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        marshalWrapped(context, element, "CertRefs", CertID.class);
    }
}
