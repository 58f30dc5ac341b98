// Stand-in for the crypto library's XAdES SignatureProductionPlace element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureProductionPlaceImpl extends XadesDOMStructure implements SignatureProductionPlace {
    private static final String[] NAMES = {"City", "StateOrProvince", "PostalCode", "CountryName"};
    protected String[] values_;

    public SignatureProductionPlaceImpl(String city, String stateOrProvince, String postalCode, String countryName) {
        values_ = new String[] {city, stateOrProvince, postalCode, countryName};
    }

    public SignatureProductionPlaceImpl(DOMCryptoContext context, Node node) {
        super(node);
        values_ = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            values_[i] = text(node, NAMES[i]);
        }
    }

    public String getLocalName() {
        return "SignatureProductionPlace";
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        for (int i = 0; i < NAMES.length; i++) {
            if (values_[i] != null) {
                addText(context, element, NAMES[i], values_[i]);
            }
        }
    }
}
