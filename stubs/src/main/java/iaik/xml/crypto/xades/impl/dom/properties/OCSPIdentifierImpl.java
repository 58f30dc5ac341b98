// Stand-in for the crypto library's XAdES OCSPIdentifier element (iaik.xml.crypto.xades.impl.dom.properties): responder (by name or key hash) and production time.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.util.Base64;
import java.util.Date;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OCSPIdentifierImpl extends XadesDOMStructure implements OCSPIdentifier {
    protected String name_;
    protected byte[] keyHash_;
    protected Date producedAt_;
    protected String uri_;

    public OCSPIdentifierImpl(String responderName, Date producedAt, String uri) {
        name_ = responderName;
        producedAt_ = producedAt;
        uri_ = uri;
    }

    public OCSPIdentifierImpl(byte[] responderKeyHash, Date producedAt, String uri) {
        keyHash_ = responderKeyHash;
        producedAt_ = producedAt;
        uri_ = uri;
    }

    public OCSPIdentifierImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        uri_ = attr(node, "URI");
        Element rid = child(node, "ResponderID");
        name_ = text(rid, "ByName");
        keyHash_ = base64(text(rid, "ByKey"));
        producedAt_ = parseTime(text(node, "ProducedAt"));
    }

    /** The identifier of a DER encoded OCSP response. */
    public static OCSPIdentifierImpl of(byte[] ocspResponse, String uri) {
        try {
            org.bouncycastle.ocsp.BasicOCSPResp basic = (org.bouncycastle.ocsp.BasicOCSPResp) new org.bouncycastle.ocsp.OCSPResp(ocspResponse).getResponseObject();
            // ResponderID ::= CHOICE { byName [1] Name, byKey [2] KeyHash }, explicitly tagged
            org.bouncycastle.asn1.ASN1TaggedObject id = org.bouncycastle.asn1.ASN1TaggedObject.getInstance(basic.getResponderId().toASN1Object().toASN1Object());
            return id.getTagNo() == 1 ? new OCSPIdentifierImpl(new javax.security.auth.x500.X500Principal(id.getObject().getEncoded()).getName(), basic.getProducedAt(), uri)
                : new OCSPIdentifierImpl(org.bouncycastle.asn1.ASN1OctetString.getInstance(id, true).getOctets(), basic.getProducedAt(), uri);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a basic OCSP response: " + e.getMessage(), e);
        }
    }

    public String getLocalName() {
        return "OCSPIdentifier";
    }

    public ResponderId getResponderId() {
        return new ResponderId() {
            public String byName() {
                return name_;
            }

            public byte[] byKey() {
                return keyHash_ == null ? null : keyHash_.clone();
            }
        };
    }

    public Date getProducedAt() {
        return producedAt_;
    }

    public String getURI() {
        return uri_;
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        if (uri_ != null) {
            element.setAttributeNS(null, "URI", uri_);
        }
        Element rid = add(context, element, "ResponderID");
        if (name_ != null) {
            addText(context, rid, "ByName", name_);
        } else {
            addText(context, rid, "ByKey", Base64.getEncoder().encodeToString(keyHash_));
        }
        addText(context, element, "ProducedAt", formatTime(producedAt_));
    }
}
