// Stand-in for the crypto library's XAdES EncapsulatedCRLValue element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class EncapsulatedCRLValueImpl extends EncapsulatedPKIDataImpl implements iaik.xml.crypto.xades.EncapsulatedCRLValue {
    public EncapsulatedCRLValueImpl(java.security.cert.X509CRL value, String id, String encoding) {
        super(encoded(value), id, encoding);
    }

    public EncapsulatedCRLValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "EncapsulatedCRLValue";
    }

    public java.security.cert.X509CRL getCRL() {
        try {
            return (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(value_));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
