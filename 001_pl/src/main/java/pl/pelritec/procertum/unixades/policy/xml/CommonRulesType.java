package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reguły obowiązujące przy każdym rodzaju zobowiązania.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommonRulesType", propOrder = {
    "signerAndVerifierRules",
    "signingCertTrustCondition",
    "timeStampTrustCondition"
})
public class CommonRulesType {

    // Each part is null when its element is missing. CommitmentRuleType carries the same three
    // fields in the same order.
    @XmlElement(name = "SignerAndVerifierRules")
    protected SignerAndVerifierRulesType signerAndVerifierRules;
    @XmlElement(name = "SigningCertTrustCondition")
    protected SigningCertTrustConditionType signingCertTrustCondition;
    // The class is spelled Timestamp but the element is TimeStamp. The annotation, not the class
    // name, decides the XML name.
    @XmlElement(name = "TimeStampTrustCondition")
    protected TimestampTrustConditionType timeStampTrustCondition;

    public SignerAndVerifierRulesType getSignerAndVerifierRules() {
        return signerAndVerifierRules;
    }

    public void setSignerAndVerifierRules(SignerAndVerifierRulesType value) {
        this.signerAndVerifierRules = value;
    }

    public SigningCertTrustConditionType getSigningCertTrustCondition() {
        return signingCertTrustCondition;
    }

    public void setSigningCertTrustCondition(SigningCertTrustConditionType value) {
        this.signingCertTrustCondition = value;
    }

    public TimestampTrustConditionType getTimeStampTrustCondition() {
        return timeStampTrustCondition;
    }

    public void setTimeStampTrustCondition(TimestampTrustConditionType value) {
        this.timeStampTrustCondition = value;
    }

}
