// Stand-in for the crypto library's XAdES CompleteRevocationRefs element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class CompleteRevocationRefsTypeImpl extends ContainerImpl implements javax.xml.crypto.XMLStructure {
    public CompleteRevocationRefsTypeImpl(List crlRefs, List ocspRefs, List otherRefs, String id) {
        super(id, crlRefs, ocspRefs, otherRefs);
    }

    public CompleteRevocationRefsTypeImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public List getCRLRefs() {
        return of(CRLRef.class);
    }

    public List getOCSPRefs() {
        return of(OCSPRef.class);
    }

    public List getOtherRefs() {
        return of(OtherRefImpl.class);
    }

    protected List<String> wrappers() {
        return java.util.Arrays.asList("CRLRefs", "OCSPRefs", "OtherRefs");
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        marshalWrapped(context, element, "CRLRefs", CRLRef.class);
        marshalWrapped(context, element, "OCSPRefs", OCSPRef.class);
        marshalWrapped(context, element, "OtherRefs", OtherRefImpl.class);
    }
}
