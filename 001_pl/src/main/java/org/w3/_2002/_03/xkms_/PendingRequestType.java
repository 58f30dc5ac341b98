package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Asks again for the result of an earlier request, named by its ResponseId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PendingRequestType")
@XmlSeeAlso({
    StatusRequestType.class
})
public class PendingRequestType
    extends RequestAbstractType
{

    // Required only in the schema. JAXB does not enforce it unless validating, and a null value
    // omits the attribute.
    @XmlAttribute(name = "ResponseId", required = true)
    protected String responseId;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String value) {
        this.responseId = value;
    }

}
