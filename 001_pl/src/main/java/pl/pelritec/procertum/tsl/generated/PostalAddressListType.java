/*
 * JAXB binding for a sequence of PostalAddress entries; JAXB fills the field, and callers read or
 * extend it through the list the getter returns.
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
@XmlType(name = "PostalAddressListType", propOrder = { "postalAddress"
})
public class PostalAddressListType {

    @XmlElement(name = "PostalAddress", required = true)
    protected List<PostalAddressType> postalAddress;

    public List<PostalAddressType> getPostalAddress() {
        // Created lazily so an object unmarshalled without any PostalAddress still gives an empty
        // list instead of null.
        if (postalAddress == null) {
            postalAddress = new ArrayList<PostalAddressType>();
        }
        return this.postalAddress;
    }

}
