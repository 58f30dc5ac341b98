// Stand-in for the crypto library's XAdES SigningCertificate element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigningCertificateImpl extends ContainerImpl implements SigningCertificate {
    public SigningCertificateImpl(List certIDs) {
        super(null, certIDs);
    }

    public SigningCertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SigningCertificate";
    }

    public List getCertIDs() {
        return of(CertID.class);
    }
}
