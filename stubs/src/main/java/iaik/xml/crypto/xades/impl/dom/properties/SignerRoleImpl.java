// Stand-in for the crypto library's XAdES SignerRole element (iaik.xml.crypto.xades.impl.dom.properties): ClaimedRoles and CertifiedRoles.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.ClaimedRole;
import iaik.xml.crypto.xades.SignerRole;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignerRoleImpl extends ContainerImpl implements SignerRole {
    public SignerRoleImpl(List claimedRoles, List certifiedRoles) {
        super(null, claimedRoles, certifiedRoles);
    }

    public SignerRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignerRole";
    }

    public List getClaimedRoles() {
        return of(ClaimedRole.class);
    }

    public List getCertifiedRoles() {
        return of(CertifiedRoleImpl.class);
    }

    protected List<String> wrappers() {
        return java.util.Arrays.asList("ClaimedRoles", "CertifiedRoles");
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        marshalWrapped(context, element, "ClaimedRoles", ClaimedRole.class);
        marshalWrapped(context, element, "CertifiedRoles", CertifiedRoleImpl.class);
    }
}
