// Stand-in for the crypto library's XAdES AttrAuthoritiesCertValues element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class AttrAuthoritiesCertValuesImpl extends CertificateValuesImpl implements iaik.xml.crypto.xades.AttrAuthoritiesCertValues {
    public AttrAuthoritiesCertValuesImpl(List values, String id) {
        super(values, id);
    }

    public AttrAuthoritiesCertValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "AttrAuthoritiesCertValues";
    }
}
