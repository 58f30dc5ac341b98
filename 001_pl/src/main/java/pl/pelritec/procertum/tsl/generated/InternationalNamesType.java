/*
 * JAXB binding for a group of multilingual Name entries, read and edited through the single live
 * list that getName returns.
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
@XmlType(name = "InternationalNamesType", propOrder = { "name"
})
public class InternationalNamesType {

    @XmlElement(name = "Name", required = true)
    protected List<MultiLangNormStringType> name;

    public List<MultiLangNormStringType> getName() {
        // Created on first call, so a missing Name element yields an empty list rather than null.
        if (name == null) {
            name = new ArrayList<MultiLangNormStringType>();
        }
        return this.name;
    }

}
