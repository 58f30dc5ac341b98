// Stand-in for the crypto library's XAdES SignaturePolicyIdentifier element (iaik.xml.crypto.xades.impl.dom.properties): SignaturePolicyId, or SignaturePolicyImplied when there is none.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignaturePolicyIdentifierImpl extends ContainerImpl implements SignaturePolicyIdentifier {
    public SignaturePolicyIdentifierImpl(SignaturePolicyIdImpl signaturePolicyId) {
        super(null, signaturePolicyId);
    }

    public SignaturePolicyIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignaturePolicyIdentifier";
    }

    public SignaturePolicyIdImpl getSignaturePolicyId() {
        return (SignaturePolicyIdImpl) first(SignaturePolicyIdImpl.class);
    }

    public boolean isImplied() {
        return getSignaturePolicyId() == null;
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        if (isImplied()) {
            add(context, element, "SignaturePolicyImplied");
        } else {
            super.marshalContent(context, element);
        }
    }
}
