package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2000._09.xmldsig_.X509DataType;

/**
 * Identity of a responder or requester: its certificate data (ds:X509Data) or a plain name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentityType", propOrder = {
    "x509Data",
    "name"
})
public class IdentityType {

    // X509Data is qualified with the signature namespace, unlike Name. Either field may be null,
    // and each null one is left out.
    @XmlElement(name = "X509Data", namespace = "http://www.w3.org/2000/09/xmldsig#")
    protected X509DataType x509Data;
    @XmlElement(name = "Name")
    protected String name;

    public X509DataType getX509Data() {
        return x509Data;
    }

    public void setX509Data(X509DataType value) {
        this.x509Data = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
