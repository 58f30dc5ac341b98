// Stand-in for the crypto library's XAdES SignatureTimeStamp element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.ArrayList;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureTimeStampImpl extends XAdESTimeStampImpl implements iaik.xml.crypto.xades.SignatureTimeStamp {
    public SignatureTimeStampImpl(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        super(includes, c14n, id, encapsulatedTimeStampId);
    }

    public SignatureTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "SignatureTimeStamp";
    }

    /** XAdES 7.3: the ds:SignatureValue element. */
    protected byte[] timeStampedData(Element signature) throws MarshalException {
        return canonicalize(children(signature, "SignatureValue"));
    }
}
