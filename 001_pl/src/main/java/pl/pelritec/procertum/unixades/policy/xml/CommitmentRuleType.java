package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Reguła dla wybranych rodzajów zobowiązań; sekcje nieodwzorowane są trzymane jako DOM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommitmentRuleType", propOrder = {
    "selCommitmentTypes",
    "signerAndVerifierRules",
    "signingCertTrustCondition",
    "timeStampTrustCondition",
    "roleTrustCondition",
    "algorithmConstraintSet",
    "signPolExtension"
})
public class CommitmentRuleType {

    // The commitment types this rule applies to; an empty list is represented as described in
    // SelCommitmentTypeListType.
    @XmlElement(name = "SelCommitmentTypes")
    protected SelCommitmentTypeListType selCommitmentTypes;
    @XmlElement(name = "SignerAndVerifierRules")
    protected SignerAndVerifierRulesType signerAndVerifierRules;
    // The same condition fields as CommonRulesType. Each is null when this rule does not give it.
    @XmlElement(name = "SigningCertTrustCondition")
    protected SigningCertTrustConditionType signingCertTrustCondition;
    @XmlElement(name = "TimeStampTrustCondition")
    protected TimestampTrustConditionType timeStampTrustCondition;
    // Typed as Object, so the getters expose no structure and callers inspect the raw content
    // themselves.
    @XmlElement(name = "RoleTrustCondition")
    protected Object roleTrustCondition;
    @XmlElement(name = "AlgorithmConstraintSet")
    protected Object algorithmConstraintSet;
    // propOrder lists field names, which is why it says signPolExtension while the XML element is
    // SignPolExtensions.
    @XmlElement(name = "SignPolExtensions")
    protected Object signPolExtension;

    public SelCommitmentTypeListType getSelCommitmentTypes() {
        return selCommitmentTypes;
    }

    public void setSelCommitmentTypes(SelCommitmentTypeListType value) {
        this.selCommitmentTypes = value;
    }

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

    public Object getRoleTrustCondition() {
        return roleTrustCondition;
    }

    public void setRoleTrustCondition(Object value) {
        this.roleTrustCondition = value;
    }

    public Object getAlgorithmConstraintSet() {
        return algorithmConstraintSet;
    }

    public void setAlgorithmConstraintSet(Object value) {
        this.algorithmConstraintSet = value;
    }

    public Object getSignPolExtension() {
        return signPolExtension;
    }

    public void setSignPolExtension(Object value) {
        this.signPolExtension = value;
    }

}
