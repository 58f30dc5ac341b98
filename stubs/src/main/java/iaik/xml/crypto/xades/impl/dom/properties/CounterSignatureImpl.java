// Stand-in for the crypto library's XAdES CounterSignature element (iaik.xml.crypto.xades.impl.dom.properties): a ds:Signature over the signature value of the enclosing one.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CounterSignatureImpl extends XadesDOMStructure implements CounterSignature {
    protected XAdESSignature signature_;

    public CounterSignatureImpl(XAdESSignature signature) {
        signature_ = signature;
    }

    public CounterSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        Element sig = null;
        for (Element e : children(node, "Signature")) {
            sig = e;
        }
        if (sig == null) {
            throw new MarshalException("CounterSignature without ds:Signature");
        }
        DOMValidateContext vc = new DOMValidateContext(new iaik.xml.crypto.utils.KeySelectorImpl(), sig);
        vc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        signature_ = (XAdESSignature) new iaik.xml.crypto.dsig.XMLSignatureFactoryImpl().unmarshalXMLSignature(vc);
    }

    public String getLocalName() {
        return "CounterSignature";
    }

    public XAdESSignature getSignature() {
        return signature_;
    }

    /** Writes the empty element; the counter signature is then signed into it through DOMExtensionContext.createCounterSignContext. */
    protected void marshalContent(DOMCryptoContext context, Element element) {
    }
}
