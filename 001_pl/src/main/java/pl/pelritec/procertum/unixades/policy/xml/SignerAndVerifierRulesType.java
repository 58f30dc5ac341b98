package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reguły podpisującego (weryfikującego pomija się).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerAndVerifierRulesType", propOrder = {
    "signerRules"
})
public class SignerAndVerifierRulesType {

    // Only SignerRules is bound; any other child element in the input has no field here and is
    // dropped on unmarshalling.
    @XmlElement(name = "SignerRules")
    protected SignerRulesType signerRules;

    public SignerRulesType getSignerRules() {
        return signerRules;
    }

    public void setSignerRules(SignerRulesType value) {
        this.signerRules = value;
    }

}
