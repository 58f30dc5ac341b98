// Stand-in for the crypto library's XAdES Cert (CertIDType) element (iaik.xml.crypto.xades.impl.dom.properties): certificate digest and issuer/serial.
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CertIDImpl extends XadesDOMStructure implements CertID {
    protected String uri_;
    protected DigestAlgAndValue certDigest_;
    protected String issuerName_;
    protected BigInteger serialNumber_;

    public CertIDImpl(String uri, X509Certificate certificate, DigestMethod digestMethod) {
        uri_ = uri;
        try {
            certDigest_ = digestAlgAndValue(digestMethod, digest(digestMethod, certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        issuerName_ = certificate.getIssuerX500Principal().getName();
        serialNumber_ = certificate.getSerialNumber();
    }

    public CertIDImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        uri_ = attr(node, "URI");
        certDigest_ = readDigest(child(node, "CertDigest"));
        Element is = child(node, "IssuerSerial");
        issuerName_ = text(is, "X509IssuerName");
        String serial = text(is, "X509SerialNumber");
        serialNumber_ = serial == null ? null : new BigInteger(serial);
    }

    public String getLocalName() {
        return "Cert";
    }

    public String getURI() {
        return uri_;
    }

    public DigestAlgAndValue getCertDigest() {
        return certDigest_;
    }

    public javax.xml.crypto.dsig.keyinfo.X509IssuerSerial getIssuerSerial() {
        return new javax.xml.crypto.dsig.keyinfo.X509IssuerSerial() {
            public String getIssuerName() {
                return issuerName_;
            }

            public BigInteger getSerialNumber() {
                return serialNumber_;
            }

            public boolean isFeatureSupported(String feature) {
                return false;
            }
        };
    }

    public boolean validate(javax.xml.crypto.XMLCryptoContext context, javax.xml.crypto.OctetStreamData certificate) throws javax.xml.crypto.dsig.XMLSignatureException {
        try {
            return java.util.Arrays.equals(certDigest_.getDigestValue(), digest(certDigest_.getDigestMethod(), certificate.getOctetStream().readAllBytes()));
        } catch (Exception e) {
            throw new javax.xml.crypto.dsig.XMLSignatureException(e);
        }
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        if (uri_ != null) {
            element.setAttributeNS(null, "URI", uri_);
        }
        addDigest(context, add(context, element, "CertDigest"), certDigest_.getDigestMethod().getAlgorithm(), certDigest_.getDigestValue());
        Element is = add(context, element, "IssuerSerial");
        addTextElement(context, is, DSIG_NS, "X509IssuerName", issuerName_);
        addTextElement(context, is, DSIG_NS, "X509SerialNumber", serialNumber_.toString());
    }
}
