// Stand-in for the crypto library's XAdES ClaimedRole element (iaik.xml.crypto.xades.impl.dom.properties): any XML or text content.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ClaimedRole;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class ClaimedRoleImpl extends AnyElementImpl implements ClaimedRole {
    public ClaimedRoleImpl(List content) {
        super("ClaimedRole", null, content);
    }

    public ClaimedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }
}
