// Stand-in for the crypto library's XAdES OtherValue element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class OtherValueImpl extends AnyElementImpl {
    public OtherValueImpl(List content) {
        super("OtherValue", null, content);
    }

    public OtherValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }
}
