/*
 * JAXB binding for a list of multilingual URI entries; there is no setter, so entries are added or
 * removed on the list the getter returns.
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
@XmlType(name = "NonEmptyMultiLangURIListType", propOrder = { "uri"
})
public class NonEmptyMultiLangURIListType {

    @XmlElement(name = "URI", required = true)
    protected List<NonEmptyMultiLangURIType> uri;

    public List<NonEmptyMultiLangURIType> getURI() {
        // If JAXB read no URI element the field is still null, so an empty list is created here.
        if (uri == null) {
            uri = new ArrayList<NonEmptyMultiLangURIType>();
        }
        return this.uri;
    }

}
