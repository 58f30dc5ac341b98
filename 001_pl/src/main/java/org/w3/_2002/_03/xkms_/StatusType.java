package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a key binding: StatusValue is the Valid, Invalid or Indeterminate URI, the reason
 * lists hold ReasonEnum URIs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusType", propOrder = {
    "validReason",
    "indeterminateReason",
    "invalidReason"
})
public class StatusType {

    @XmlElement(name = "ValidReason")
    @XmlSchemaType(name = "anyURI")
    protected List<String> validReason;
    @XmlElement(name = "IndeterminateReason")
    @XmlSchemaType(name = "anyURI")
    protected List<String> indeterminateReason;
    @XmlElement(name = "InvalidReason")
    @XmlSchemaType(name = "anyURI")
    protected List<String> invalidReason;
    // Required by the schema. The setter does not check it, so a status without a value must be
    // filled before marshalling.
    @XmlAttribute(name = "StatusValue", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String statusValue;

    // Never returns null: the list is created on first use and then returned live. Reasons are
    // added to it directly, as there is no setter. On the wire, valid reasons come first, then
    // indeterminate, then invalid, as propOrder fixes.
    public List<String> getValidReason() {
        if (validReason == null) {
            validReason = new ArrayList<String>();
        }
        return this.validReason;
    }

    public List<String> getIndeterminateReason() {
        if (indeterminateReason == null) {
            indeterminateReason = new ArrayList<String>();
        }
        return this.indeterminateReason;
    }

    public List<String> getInvalidReason() {
        if (invalidReason == null) {
            invalidReason = new ArrayList<String>();
        }
        return this.invalidReason;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String value) {
        this.statusValue = value;
    }

}
