/*
 * JAXB binding holding the URI strings of an electronic address; JAXB fills the field, and callers
 * see it only as the object's own mutable list.
 */
package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElectronicAddressType", propOrder = { "uri"
})
public class ElectronicAddressType {

    @XmlElement(name = "URI", required = true)
    protected List<String> uri;

    public List<String> getURI() {
        // Lazily creates an empty list so the result is never null.
        if (uri == null) {
            uri = new ArrayList<String>();
        }
        return this.uri;
    }

}
