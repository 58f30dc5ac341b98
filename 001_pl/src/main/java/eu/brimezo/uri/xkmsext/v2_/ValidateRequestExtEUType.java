package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/**
 * EU extension of a validate request; carries the requesting-node chain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateRequestExtEUType", propOrder = {
    "requestingNodeChain"
})
public class ValidateRequestExtEUType
    extends MessageExtensionAbstractType
{

    // When null, no RequestingNodeChain element is written, and a chain absent from a request
    // reads back as null.
    @XmlElement(name = "RequestingNodeChain")
    protected RequestingNodeChainType requestingNodeChain;

    // Unlike the list getters, this one returns null rather than creating a chain.
    public RequestingNodeChainType getRequestingNodeChain() {
        return requestingNodeChain;
    }

    public void setRequestingNodeChain(RequestingNodeChainType value) {
        this.requestingNodeChain = value;
    }

}
