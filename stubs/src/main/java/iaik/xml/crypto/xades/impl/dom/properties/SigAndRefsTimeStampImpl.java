// Stand-in for the crypto library's XAdES SigAndRefsTimeStamp element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SigAndRefsTimeStampImpl extends XAdESTimeStampImpl implements iaik.xml.crypto.xades.SigAndRefsTimeStamp {
    public SigAndRefsTimeStampImpl(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        super(includes, c14n, id, encapsulatedTimeStampId);
    }

    public SigAndRefsTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SigAndRefsTimeStamp";
    }

    /** XAdES 7.5.1: ds:SignatureValue, the signature time stamps and the refs. */
    protected byte[] timeStampedData(Element signature) throws MarshalException {
        return sigAndRefsData(signature);
    }
}
