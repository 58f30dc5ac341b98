// Stand-in for the crypto library's XAdES OtherRef element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class OtherRefImpl extends AnyElementImpl {
    public OtherRefImpl(List content) {
        super("OtherRef", null, content);
    }

    public OtherRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }
}
