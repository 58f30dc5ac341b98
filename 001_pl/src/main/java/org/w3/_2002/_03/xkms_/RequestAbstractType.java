package org.w3._2002._03.xkms_;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base of every request: the response mechanisms and RespondWith URIs the client asks for, after
 * the inherited message content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestAbstractType", propOrder = {
    "responseMechanism",
    "respondWith"
})
@XmlSeeAlso({
    // Lists the concrete requests so that a context built from this base binds them too.
    ValidateRequestType.class,
    LocateRequestType.class,
    PendingRequestType.class,
    CompoundRequestType.class
})
public abstract class RequestAbstractType
    extends MessageAbstractType
{

    // Mechanism URIs are kept as plain strings in list order. An empty list writes no
    // ResponseMechanism element.
    @XmlElement(name = "ResponseMechanism")
    @XmlSchemaType(name = "anyURI")
    protected List<String> responseMechanism;
    // Values are RespondWithEnum URIs, kept as plain strings.
    @XmlElement(name = "RespondWith")
    @XmlSchemaType(name = "anyURI")
    protected List<String> respondWith;
    // A null value omits the attribute.
    @XmlAttribute(name = "OriginalRequestId")
    protected String originalRequestId;
    // xs:integer is unbounded, hence BigInteger. A null value omits the attribute, and nothing
    // here rejects zero or negative values.
    @XmlAttribute(name = "ResponseLimit")
    @XmlSchemaType(name = "integer")
    protected BigInteger responseLimit;

    public List<String> getResponseMechanism() {
        if (responseMechanism == null) {
            responseMechanism = new ArrayList<String>();
        }
        return this.responseMechanism;
    }

    // Live list, created on first call. Each entry becomes one RespondWith element, in list order.
    public List<String> getRespondWith() {
        if (respondWith == null) {
            respondWith = new ArrayList<String>();
        }
        return this.respondWith;
    }

    public String getOriginalRequestId() {
        return originalRequestId;
    }

    public void setOriginalRequestId(String value) {
        this.originalRequestId = value;
    }

    public BigInteger getResponseLimit() {
        return responseLimit;
    }

    public void setResponseLimit(BigInteger value) {
        this.responseLimit = value;
    }

}
