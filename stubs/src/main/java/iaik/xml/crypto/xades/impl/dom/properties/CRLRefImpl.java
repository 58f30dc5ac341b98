// Stand-in for the crypto library's XAdES CRLRef element (iaik.xml.crypto.xades.impl.dom.properties): the CRL's digest and CRLIdentifier (issuer, issue time, number).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CRLRefImpl extends XadesDOMStructure implements CRLRef {
    protected DigestAlgAndValue digest_;
    protected String uri_;
    protected String issuer_;
    protected Date issueTime_;
    protected BigInteger number_;

    public CRLRefImpl(X509CRL crl, DigestMethod digestMethod, String uri) throws CRLException {
        digest_ = digestAlgAndValue(digestMethod, digest(digestMethod, crl.getEncoded()));
        uri_ = uri;
        issuer_ = crl.getIssuerX500Principal().getName();
        issueTime_ = crl.getThisUpdate();
        byte[] ext = crl.getExtensionValue("2.5.29.20");
        try {
            number_ = ext == null ? null : ((org.bouncycastle.asn1.DERInteger) org.bouncycastle.x509.extension.X509ExtensionUtil.fromExtensionValue(ext)).getValue();
        } catch (java.io.IOException e) {
            throw new CRLException("Invalid CRL number: " + e.getMessage());
        }
    }

    public CRLRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        digest_ = readDigest(child(node, "DigestAlgAndValue"));
        Element id = child(node, "CRLIdentifier");
        uri_ = attr(id, "URI");
        issuer_ = text(id, "Issuer");
        issueTime_ = parseTime(text(id, "IssueTime"));
        String n = text(id, "Number");
        number_ = n == null ? null : new BigInteger(n);
    }

    public String getLocalName() {
        return "CRLRef";
    }

    public DigestAlgAndValue getDigestAlgAndValue() {
        return digest_;
    }

    public CRLIdentifier getCRLIdentifier() {
        return new CRLIdentifier() {
            public String getIssuer() {
                return issuer_;
            }

            public Date getIssuerTime() {
                return issueTime_;
            }

            public BigInteger getNumber() {
                return number_;
            }

            public String getURI() {
                return uri_;
            }
        };
    }

    protected void marshalContent(DOMCryptoContext context, Element element) {
        addDigest(context, add(context, element, "DigestAlgAndValue"), digest_.getDigestMethod().getAlgorithm(), digest_.getDigestValue());
        Element id = add(context, element, "CRLIdentifier");
        if (uri_ != null) {
            id.setAttributeNS(null, "URI", uri_);
        }
        addText(context, id, "Issuer", issuer_);
        addText(context, id, "IssueTime", formatTime(issueTime_));
        if (number_ != null) {
            addText(context, id, "Number", number_.toString());
        }
    }
}
