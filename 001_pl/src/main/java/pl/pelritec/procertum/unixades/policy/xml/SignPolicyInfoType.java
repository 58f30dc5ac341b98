package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Treść polityki podpisu: identyfikator i reguły weryfikacji.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignPolicyInfoType", propOrder = {
    "signPolicyIdentifier",
    "signatureValidationPolicy"
})
public class SignPolicyInfoType {

    // The propOrder above fixes the element order when marshalling: SignPolicyIdentifier is
    // written before SignatureValidationPolicy, whatever the field order.
    @XmlElement(name = "SignPolicyIdentifier")
    protected ObjectIdentifierType signPolicyIdentifier;
    // Neither element is marked required, so a null field is left out of the XML and is null after
    // unmarshalling a policy that lacks it.
    @XmlElement(name = "SignatureValidationPolicy")
    protected SignatureValidationPolicyType signatureValidationPolicy;

    public ObjectIdentifierType getSignPolicyIdentifier() {
        return signPolicyIdentifier;
    }

    public void setSignPolicyIdentifier(ObjectIdentifierType value) {
        this.signPolicyIdentifier = value;
    }

    public SignatureValidationPolicyType getSignatureValidationPolicy() {
        return signatureValidationPolicy;
    }

    public void setSignatureValidationPolicy(SignatureValidationPolicyType value) {
        this.signatureValidationPolicy = value;
    }

}
