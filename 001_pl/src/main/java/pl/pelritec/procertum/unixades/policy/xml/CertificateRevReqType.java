package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wymagania sprawdzania odwołań dla certyfikatu końcowego i certyfikatów CA.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateRevReqType", propOrder = {
    "endRevReq",
    "caCerts"
})
public class CertificateRevReqType {

    // One requirement covers the end certificate and the other covers CA certificates. Either is
    // null when its element is missing.
    @XmlElement(name = "EndRevReq")
    protected RevocationReqType endRevReq;
    @XmlElement(name = "CACerts")
    protected RevocationReqType caCerts;

    public RevocationReqType getEndRevReq() {
        return endRevReq;
    }

    public void setEndRevReq(RevocationReqType value) {
        this.endRevReq = value;
    }

    public RevocationReqType getCACerts() {
        return caCerts;
    }

    public void setCACerts(RevocationReqType value) {
        this.caCerts = value;
    }

}
