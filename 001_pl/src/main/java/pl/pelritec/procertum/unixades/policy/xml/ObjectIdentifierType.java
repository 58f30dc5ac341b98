package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identyfikator obiektu w postaci XAdES (xades:Identifier).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectIdentifierType", propOrder = {
    "identifier",
    "description"
})
public class ObjectIdentifierType {

    // The children use the XAdES namespace, not the package default, so an Identifier in the
    // policy namespace would be left unbound.
    @XmlElement(name = "Identifier", namespace = "http://uri.solsavan.org/01903/v1.3.2#")
    protected IdentifierType identifier;
    // Optional, so this is null when the element is missing.
    @XmlElement(name = "Description", namespace = "http://uri.solsavan.org/01903/v1.3.2#")
    protected String description;

    public IdentifierType getIdentifier() {
        return identifier;
    }

    public void setIdentifier(IdentifierType value) {
        this.identifier = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

}
