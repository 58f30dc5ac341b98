/*
 * JAXB binding for a sequence of Extension elements; UniTSL walks this list to collect policy
 * identifiers from the DOM content of each extension.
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
@XmlType(name = "ExtensionsListType", propOrder = { "extension"
})
public class ExtensionsListType {

    @XmlElement(name = "Extension", required = true)
    protected List<ExtensionType> extension;

    public List<ExtensionType> getExtension() {
        // With no Extension element the field stays null; creating the list here lets that loop
        // run zero times instead of failing.
        if (extension == null) {
            extension = new ArrayList<ExtensionType>();
        }
        return this.extension;
    }

}
