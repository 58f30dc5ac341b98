// Stand-in for the crypto library's XAdES RevocationValues element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.*;
import java.util.List;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RevocationValuesImpl extends ContainerImpl implements RevocationValues {
    public RevocationValuesImpl(List crlValues, List ocspValues, List otherValues, String id) {
        super(id, crlValues, ocspValues, otherValues);
    }

    public RevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "RevocationValues";
    }

    public List getCRLValues() {
        return of(EncapsulatedCRLValue.class);
    }

    public List getOCSPValues() {
        return of(EncapsulatedOCSPValue.class);
    }

    public List getOtherValues() {
        return of(OtherValueImpl.class);
    }

    protected List<String> wrappers() {
        return java.util.Arrays.asList("CRLValues", "OCSPValues", "OtherValues");
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        marshalWrapped(context, element, "CRLValues", EncapsulatedCRLValue.class);
        marshalWrapped(context, element, "OCSPValues", EncapsulatedOCSPValue.class);
        marshalWrapped(context, element, "OtherValues", OtherValueImpl.class);
    }
}
