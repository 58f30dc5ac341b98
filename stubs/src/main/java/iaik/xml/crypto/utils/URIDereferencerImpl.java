// Stand-in for the crypto library's URI dereferencer (iaik.xml.crypto.utils): hands on to Santuario's default dereferencer.
package iaik.xml.crypto.utils;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import org.apache.jcp.xml.dsig.internal.dom.DOMXMLSignatureFactory;

public class URIDereferencerImpl implements URIDereferencer {
    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        return new DOMXMLSignatureFactory().getURIDereferencer().dereference(uriReference, context);
    }
}
