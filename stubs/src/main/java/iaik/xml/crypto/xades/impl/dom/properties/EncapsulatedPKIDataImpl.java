// Stand-in helper of the crypto library's XAdES properties (iaik.xml.crypto.xades.impl.dom.properties): an EncapsulatedPKIDataType element (base64 DER, Id, Encoding).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.Base64;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class EncapsulatedPKIDataImpl extends XadesDOMStructure {
    protected byte[] value_;
    protected String id_;
    protected String encoding_;

    protected EncapsulatedPKIDataImpl(byte[] value, String id, String encoding) {
        value_ = value;
        id_ = id;
        encoding_ = encoding;
    }

    protected EncapsulatedPKIDataImpl(DOMCryptoContext context, Node node) {
        super(node);
        value_ = base64(node.getTextContent());
        id_ = unmarshalIDAttribute(node.getAttributes(), context, "Id");
        encoding_ = attr(node, "Encoding");
    }

    public String getId() {
        return id_;
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
        return idAttribute(element, id_);
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        if (encoding_ != null) {
            element.setAttributeNS(null, "Encoding", encoding_);
        }
        element.appendChild(element.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(value_)));
    }

    static byte[] encoded(java.security.cert.X509Extension value) {
        try {
            return value instanceof java.security.cert.X509Certificate ? ((java.security.cert.X509Certificate) value).getEncoded() : ((java.security.cert.X509CRL) value).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
