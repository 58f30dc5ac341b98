package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Several requests in one message; each item is written under the element name of its class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompoundRequestType", propOrder = {
    "locateRequestOrValidateRequest"
})
public class CompoundRequestType
    extends RequestAbstractType
{

    // The element name is chosen from the item's class, so every item must be an instance of one
    // of these three classes. Reading back yields the same classes.
    @XmlElements({
        @XmlElement(name = "LocateRequest", type = LocateRequestType.class),
        @XmlElement(name = "ValidateRequest", type = ValidateRequestType.class),
        @XmlElement(name = "StatusRequest", type = StatusRequestType.class)
    })
    protected List<RequestAbstractType> locateRequestOrValidateRequest;

    // Live list, created on first call; its order is the document order of the inner requests.
    public List<RequestAbstractType> getLocateRequestOrValidateRequest() {
        if (locateRequestOrValidateRequest == null) {
            locateRequestOrValidateRequest = new ArrayList<RequestAbstractType>();
        }
        return this.locateRequestOrValidateRequest;
    }

}
