// Stand-in for the crypto library's XAdES RefsOnlyTimeStamp element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RefsOnlyTimeStampImpl extends XAdESTimeStampImpl implements iaik.xml.crypto.xades.RefsOnlyTimeStamp {
    public RefsOnlyTimeStampImpl(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        super(includes, c14n, id, encapsulatedTimeStampId);
    }

    public RefsOnlyTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "RefsOnlyTimeStamp";
    }

    /** XAdES 7.5.2: the certificate and revocation refs. */
    protected byte[] timeStampedData(Element signature) throws MarshalException {
        return refsData(signature);
    }
}
