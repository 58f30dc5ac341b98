package eu.brimezo.uri.xkmsext.v2_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.w3._2002._03.xkms_.MessageExtensionAbstractType;

/**
 * The nodes a validate request passed through, each named by URI; empty when the client asks
 * directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestingNodeChainType", propOrder = {
    "requestingNode"
})
public class RequestingNodeChainType
    extends MessageExtensionAbstractType
{

    // The list order is the document order. The anyURI values stay plain strings and are not
    // checked as URIs.
    @XmlElement(name = "RequestingNode")
    @XmlSchemaType(name = "anyURI")
    protected List<String> requestingNode;

    // Live list, created on first call; an empty list writes no RequestingNode element.
    public List<String> getRequestingNode() {
        if (requestingNode == null) {
            requestingNode = new ArrayList<String>();
        }
        return this.requestingNode;
    }

}
