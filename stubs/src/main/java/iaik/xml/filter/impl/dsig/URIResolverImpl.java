// Stand-in for the crypto library's XSLT URI resolver (iaik.xml.filter.impl.dsig): resolves stylesheet imports through the signature's URIDereferencer.
package iaik.xml.filter.impl.dsig;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import org.w3c.dom.Document;

public class URIResolverImpl implements URIResolver {
    private final URIDereferencer dereferencer;
    private final XMLCryptoContext context;
    private final Document document;

    public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context, Document document) {
        this.dereferencer = dereferencer;
        this.context = context;
        this.document = document;
    }

    public Source resolve(final String href, String base) throws TransformerException {
        try {
            Data d = dereferencer.dereference(new URIReference() {
                public String getURI() {
                    return href;
                }

                public String getType() {
                    return null;
                }
            }, context);
            if (d instanceof OctetStreamData) {
                return new StreamSource(((OctetStreamData) d).getOctetStream(), href);
            }
            throw new TransformerException("Cannot use " + href + " as a stylesheet source");
        } catch (URIReferenceException e) {
            throw new TransformerException(e);
        }
    }
}
