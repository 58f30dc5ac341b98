package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identyfikatory (OID) właściwości kwalifikowanych.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QPropertiesListType", propOrder = {
    "qPropertyID"
})
public class QPropertiesListType {

    @XmlElement(name = "QPropertyID")
    protected List<String> qPropertyID;

    // The list is lazy and never null. Each entry keeps the QPropertyID text as written, with no
    // OID parsing.
    public List<String> getQPropertyID() {
        if (qPropertyID == null) {
            qPropertyID = new ArrayList<String>();
        }
        return this.qPropertyID;
    }

}
