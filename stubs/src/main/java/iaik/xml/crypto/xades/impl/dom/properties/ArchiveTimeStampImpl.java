// Stand-in for the crypto library's XAdES ArchiveTimeStamp element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.util.ArrayList;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ArchiveTimeStampImpl extends XAdESTimeStampImpl implements iaik.xml.crypto.xades.ArchiveTimeStamp {
    public ArchiveTimeStampImpl(List includes, CanonicalizationMethod c14n, String id, String encapsulatedTimeStampId) {
        super(includes, c14n, id, encapsulatedTimeStampId);
    }

    public ArchiveTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "ArchiveTimeStamp";
    }

    /** XAdES 7.7: ds:SignedInfo, ds:SignatureValue, ds:KeyInfo, the unsigned signature properties before this one and the other ds:Objects (the referenced data itself is not added here). */
    protected byte[] timeStampedData(Element signature) throws MarshalException {
        List<Element> l = new ArrayList<Element>();
        l.addAll(children(signature, "SignedInfo"));
        l.addAll(children(signature, "SignatureValue"));
        l.addAll(children(signature, "KeyInfo"));
        for (Element e : unsignedSignatureProperties(signature)) {
            if (e == getNode()) {
                break;
            }
            l.add(e);
        }
        for (Element o : children(signature, "Object")) {
            if (child(o, "QualifyingProperties") == null) {
                l.add(o);
            }
        }
        return canonicalize(l);
    }
}
