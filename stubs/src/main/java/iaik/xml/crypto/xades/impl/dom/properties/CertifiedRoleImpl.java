// Stand-in for the crypto library's XAdES CertifiedRole element (iaik.xml.crypto.xades.impl.dom.properties): an encapsulated attribute certificate.
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class CertifiedRoleImpl extends EncapsulatedPKIDataImpl {
    public CertifiedRoleImpl(byte[] attributeCertificate, String id, String encoding) {
        super(attributeCertificate, id, encoding);
    }

    public CertifiedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "CertifiedRole";
    }
}
