package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Właściwości kwalifikowane wymagane od podpisującego.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignerRulesType", propOrder = {
    "mandatedSignedQProperties",
    "mandatedUnsignedQProperties"
})
public class SignerRulesType {

    // Both fields share QPropertiesListType; the signed list is always written before the unsigned
    // one, as propOrder requires.
    @XmlElement(name = "MandatedSignedQProperties")
    protected QPropertiesListType mandatedSignedQProperties;
    // A null list leaves the element out entirely, which is not the same as an empty list element.
    @XmlElement(name = "MandatedUnsignedQProperties")
    protected QPropertiesListType mandatedUnsignedQProperties;

    public QPropertiesListType getMandatedSignedQProperties() {
        return mandatedSignedQProperties;
    }

    public void setMandatedSignedQProperties(QPropertiesListType value) {
        this.mandatedSignedQProperties = value;
    }

    public QPropertiesListType getMandatedUnsignedQProperties() {
        return mandatedUnsignedQProperties;
    }

    public void setMandatedUnsignedQProperties(QPropertiesListType value) {
        this.mandatedUnsignedQProperties = value;
    }

}
