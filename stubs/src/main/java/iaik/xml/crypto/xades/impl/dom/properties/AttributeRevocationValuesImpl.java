// Stand-in for the crypto library's XAdES AttributeRevocationValues element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class AttributeRevocationValuesImpl extends RevocationValuesImpl implements iaik.xml.crypto.xades.AttributeRevocationValues {
    public AttributeRevocationValuesImpl(List crlValues, List ocspValues, List otherValues, String id) {
        super(crlValues, ocspValues, otherValues, id);
    }

    public AttributeRevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "AttributeRevocationValues";
    }
}
