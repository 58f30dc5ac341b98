package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Rodzaj wymaganego sprawdzenia odwołań.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RevocationReqType", propOrder = {
    "enuRevReq"
})
public class RevocationReqType {

    // Null when the element is missing. Text maps to constants through the XmlEnumValue strings,
    // not the constant names.
    @XmlElement(name = "EnuRevReq")
    protected EnuRevReqType enuRevReq;

    public EnuRevReqType getEnuRevReq() {
        return enuRevReq;
    }

    public void setEnuRevReq(EnuRevReqType value) {
        this.enuRevReq = value;
    }

}
