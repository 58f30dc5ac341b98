/*
 * JAXB binding collecting OtherTSLPointer entries; the getter returns the object's own list, so
 * changes a caller makes are kept in this object.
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
@XmlType(name = "OtherTSLPointersType", propOrder = { "otherTSLPointer"
})
public class OtherTSLPointersType {

    @XmlElement(name = "OtherTSLPointer", required = true)
    protected List<OtherTSLPointerType> otherTSLPointer;

    public List<OtherTSLPointerType> getOtherTSLPointer() {
        // Built on first access so callers can iterate or add without a null check when the XML
        // had no pointers.
        if (otherTSLPointer == null) {
            otherTSLPointer = new ArrayList<OtherTSLPointerType>();
        }
        return this.otherTSLPointer;
    }

}
