// Stand-in for the crypto library's XAdES EncapsulatedX509Certificate element (iaik.xml.crypto.xades.impl.dom.properties).
package iaik.xml.crypto.xades.impl.dom.properties;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import org.w3c.dom.Node;

public class EncapsulatedX509CertificateImpl extends EncapsulatedPKIDataImpl implements iaik.xml.crypto.xades.EncapsulatedX509Certificate {
    public EncapsulatedX509CertificateImpl(java.security.cert.X509Certificate value, String id, String encoding) {
        super(encoded(value), id, encoding);
    }

    public EncapsulatedX509CertificateImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(context, node);
    }

    public String getLocalName() {
        return "EncapsulatedX509Certificate";
    }

    public java.security.cert.X509Certificate getX509Certificate() {
        try {
            return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value_));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
