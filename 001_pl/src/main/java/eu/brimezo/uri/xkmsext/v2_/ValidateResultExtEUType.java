package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/**
 * EU extension of a validate result; carries the quality the service gives the certificate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateResultExtEUType", propOrder = {
    "eidQuality"
})
public class ValidateResultExtEUType
    extends MessageExtensionAbstractType
{

    // Field access binds this field, so the getter's capitalisation has no effect on the element
    // name. A null value omits EIDQuality.
    @XmlElement(name = "EIDQuality")
    protected EIDQualityType eidQuality;

    public EIDQualityType getEIDQuality() {
        return eidQuality;
    }

    public void setEIDQuality(EIDQualityType value) {
        this.eidQuality = value;
    }

}
