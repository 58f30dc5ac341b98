// Stand-in for the crypto library's XAdES extension context (iaik.xml.crypto.xades.dom): a DOMCryptoContext for appending unsigned properties, and the sign context of a counter signature.
package iaik.xml.crypto.xades.dom;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import org.w3c.dom.Node;

public class DOMExtensionContext extends DOMCryptoContext {
    public DOMExtensionContext() {
    }

    /** A sign context under parent that carries this context's prefixes, base URI, dereferencer and properties. */
    public DOMSignContext createCounterSignContext(KeySelector keySelector, Node parent) {
        DOMSignContext c = new DOMSignContext(keySelector, parent);
        c.setDefaultNamespacePrefix(getDefaultNamespacePrefix());
        c.setBaseURI(getBaseURI());
        c.setURIDereferencer(getURIDereferencer());
        for (String ns : new String[] {javax.xml.crypto.dsig.XMLSignature.XMLNS, XadesDOMStructure.XADES_NS}) {
            String p = getNamespacePrefix(ns, null);
            if (p != null) {
                c.putNamespacePrefix(ns, p);
            }
        }
        for (String key : new String[] {"javax.xml.crypto.dsig.cacheReference", "org.jcp.xml.dsig.secureValidation"}) {
            if (getProperty(key) != null) {
                c.setProperty(key, getProperty(key));
            }
        }
        return c;
    }
}
