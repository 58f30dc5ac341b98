package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Punkty zaufania i wymagania sprawdzania odwołań dla certyfikatu podpisującego.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SigningCertTrustConditionType", propOrder = {
    "signerTrustTrees",
    "signerRevReq"
})
public class SigningCertTrustConditionType {

    // The same trust-tree and revocation types as TimestampTrustConditionType uses; only the
    // element names differ.
    @XmlElement(name = "SignerTrustTrees")
    protected CertificateTrustTreesType signerTrustTrees;
    // Null means the policy gives no SignerRevReq element.
    @XmlElement(name = "SignerRevReq")
    protected CertificateRevReqType signerRevReq;

    public CertificateTrustTreesType getSignerTrustTrees() {
        return signerTrustTrees;
    }

    public void setSignerTrustTrees(CertificateTrustTreesType value) {
        this.signerTrustTrees = value;
    }

    public CertificateRevReqType getSignerRevReq() {
        return signerRevReq;
    }

    public void setSignerRevReq(CertificateRevReqType value) {
        this.signerRevReq = value;
    }

}
