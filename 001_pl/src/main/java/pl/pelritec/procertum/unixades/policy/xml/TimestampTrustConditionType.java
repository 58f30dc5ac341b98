package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Warunki zaufania dla znacznika czasu.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimestampTrustConditionType", propOrder = {
    "ttsCertificateTrustTrees",
    "ttsRevReq",
    "cautionPeriod"
})
public class TimestampTrustConditionType {

    // Element order is TtsCertificateTrustTrees, TtsRevReq, CautionPeriod, fixed by propOrder;
    // reordering the fields does not change it.
    @XmlElement(name = "TtsCertificateTrustTrees")
    protected CertificateTrustTreesType ttsCertificateTrustTrees;
    @XmlElement(name = "TtsRevReq")
    protected CertificateRevReqType ttsRevReq;
    // CautionPeriod is a DeltaTimeType; null leaves the element out of the marshalled XML.
    @XmlElement(name = "CautionPeriod")
    protected DeltaTimeType cautionPeriod;

    public CertificateTrustTreesType getTtsCertificateTrustTrees() {
        return ttsCertificateTrustTrees;
    }

    public void setTtsCertificateTrustTrees(CertificateTrustTreesType value) {
        this.ttsCertificateTrustTrees = value;
    }

    public CertificateRevReqType getTtsRevReq() {
        return ttsRevReq;
    }

    public void setTtsRevReq(CertificateRevReqType value) {
        this.ttsRevReq = value;
    }

    public DeltaTimeType getCautionPeriod() {
        return cautionPeriod;
    }

    public void setCautionPeriod(DeltaTimeType value) {
        this.cautionPeriod = value;
    }

}
