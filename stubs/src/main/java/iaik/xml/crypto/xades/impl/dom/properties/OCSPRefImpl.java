// Stand-in for the crypto library's XAdES OCSPRef element (iaik.xml.crypto.xades.impl.dom.properties): OCSPIdentifier and the response's digest.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.io.IOException;
import java.io.InputStream;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OCSPRefImpl extends XadesDOMStructure implements OCSPRef {
    protected OCSPIdentifierImpl identifier_;
    protected DigestAlgAndValue digest_;

    public OCSPRefImpl(OCSPIdentifier identifier, DigestMethod digestMethod, byte[] ocspResponse) {
        identifier_ = (OCSPIdentifierImpl) identifier;
        digest_ = digestAlgAndValue(digestMethod, digest(digestMethod, ocspResponse));
    }

    public OCSPRefImpl(OCSPIdentifier identifier, DigestMethod digestMethod, InputStream ocspResponse) {
        this(identifier, digestMethod, readAll(ocspResponse));
    }

    static byte[] readAll(InputStream in) {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the OCSP response: " + e.getMessage(), e);
        }
    }

    public OCSPRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        identifier_ = new OCSPIdentifierImpl(context, child(node, "OCSPIdentifier"));
        digest_ = readDigest(child(node, "DigestAlgAndValue"));
    }

    public String getLocalName() {
        return "OCSPRef";
    }

    public OCSPIdentifier getOCSPIdentifier() {
        return identifier_;
    }

    public DigestAlgAndValue getDigestAlgAndValue() {
        return digest_;
    }

    protected void marshalContent(DOMCryptoContext context, Element element) throws MarshalException {
        identifier_.marshal(context, element, (String) null);
        addDigest(context, add(context, element, "DigestAlgAndValue"), digest_.getDigestMethod().getAlgorithm(), digest_.getDigestValue());
    }
}
