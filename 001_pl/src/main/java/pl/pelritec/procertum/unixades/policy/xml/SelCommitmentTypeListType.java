package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wybrane rodzaje zobowiązań; element Empty oznacza dowolny rodzaj.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SelCommitmentTypeListType", propOrder = {
    "empty",
    "recognizedCommitmentType"
})
public class SelCommitmentTypeListType {

    // Only whether this is null is meaningful. This class does not stop Empty and
    // RecognizedCommitmentType entries from appearing together.
    @XmlElement(name = "Empty")
    protected Object empty;
    @XmlElement(name = "RecognizedCommitmentType")
    protected List<Object> recognizedCommitmentType;

    public Object getEmpty() {
        return empty;
    }

    public void setEmpty(Object value) {
        this.empty = value;
    }

    // The list is lazy, live and never null. Its entries are untyped and hold the raw content of
    // each element.
    public List<Object> getRecognizedCommitmentType() {
        if (recognizedCommitmentType == null) {
            recognizedCommitmentType = new ArrayList<Object>();
        }
        return this.recognizedCommitmentType;
    }

}
