// Stand-in for the crypto library's XAdES EncapsulatedOCSPValue element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class EncapsulatedOCSPValueImpl extends EncapsulatedPKIDataImpl implements iaik.xml.crypto.xades.EncapsulatedOCSPValue {
    public EncapsulatedOCSPValueImpl(byte[] value, String id, String encoding) {
        super(value.clone(), id, encoding);
    }

    public EncapsulatedOCSPValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "EncapsulatedOCSPValue";
    }

    public byte[] getOCSPResponse() {
        return value_.clone();
    }
}
