package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Identyfikator (OID albo URI); Qualifier mówi, jak zapisano OID (OIDAsURI, OIDAsURN).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifierType", namespace = "http://uri.solsavan.org/01903/v1.3.2#", propOrder = {
    "value"
})
public class IdentifierType {

    // This type sits in the XAdES namespace, not the policy one. The text content is the
    // identifier itself.
    @XmlValue
    protected String value;
    // Null when the attribute is absent.
    @XmlAttribute(name = "Qualifier")
    protected String qualifier;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setQualifier(String value) {
        this.qualifier = value;
    }

}
