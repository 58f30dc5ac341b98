package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reguły wspólne i reguły dla rodzajów zobowiązań.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureValidationPolicyType", propOrder = {
    "commonRules",
    "commitmentRules"
})
public class SignatureValidationPolicyType {

    // With field access JAXB binds these fields directly; CommonRules is always written before
    // CommitmentRules, as propOrder sets.
    @XmlElement(name = "CommonRules")
    protected CommonRulesType commonRules;
    // Holds the list wrapper, not single rules; null means the policy has no CommitmentRules
    // element.
    @XmlElement(name = "CommitmentRules")
    protected CommitmentRulesListType commitmentRules;

    public CommonRulesType getCommonRules() {
        return commonRules;
    }

    public void setCommonRules(CommonRulesType value) {
        this.commonRules = value;
    }

    public CommitmentRulesListType getCommitmentRules() {
        return commitmentRules;
    }

    public void setCommitmentRules(CommitmentRulesListType value) {
        this.commitmentRules = value;
    }

}
