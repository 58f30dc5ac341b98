package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lista reguł dla rodzajów zobowiązań.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRulesListType", propOrder = {
    "commitmentRule"
})
public class CommitmentRulesListType {

    @XmlElement(name = "CommitmentRule")
    protected List<CommitmentRuleType> commitmentRule;

    // The list is lazy, live and never null. It is empty when the policy has no CommitmentRule
    // elements.
    public List<CommitmentRuleType> getCommitmentRule() {
        if (commitmentRule == null) {
            commitmentRule = new ArrayList<CommitmentRuleType>();
        }
        return this.commitmentRule;
    }

}
