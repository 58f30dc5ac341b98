// Stand-in for the crypto library's XAdES CertificateValues element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CertificateValuesImpl extends ContainerImpl implements CertificateValues {
    public CertificateValuesImpl(List values, String id) {
        super(id, values);
    }

    public CertificateValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "CertificateValues";
    }

    public List getEncapsulatedX509Certificates() {
        return of(EncapsulatedX509Certificate.class);
    }

    public List getCertificates() {
        return getEncapsulatedX509Certificates();
    }
}
