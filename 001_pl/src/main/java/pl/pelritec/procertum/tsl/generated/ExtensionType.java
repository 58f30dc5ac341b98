package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionType", propOrder = { "content"
})
public class ExtensionType {

    // Mixed content: holds both text and elements in document order.
    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;
    @XmlAttribute(name = "Critical", required = true)
    protected boolean critical;

    public List<Object> getContent() {
        // Created on first access, so callers can add to the list and never get null.
        if (content == null) {
            content = new ArrayList<Object>();
        }
        return this.content;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean value) {
        this.critical = value;
    }

}
