package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds one Status after the inherited UnverifiedKeyBindingType content. propOrder fixes only this
 * class's own element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyBindingType", propOrder = {
    "status"
})
public class KeyBindingType
    extends UnverifiedKeyBindingType
{

    // Marked required, but a null status is still accepted in memory and leaves the Status element
    // out when marshalled.
    @XmlElement(name = "Status", required = true)
    protected StatusType status;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
