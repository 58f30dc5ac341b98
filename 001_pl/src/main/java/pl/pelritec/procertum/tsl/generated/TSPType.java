package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only the TSPServices child is bound. Other children of the element are skipped when
 * unmarshalling.
 */
@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPType", propOrder = { "tspServices"
})
public class TSPType {

    @XmlElement(name = "TSPServices", required = true)
    protected TSPServicesListType tspServices;

    public TSPServicesListType getTSPServices() {
        return tspServices;
    }

    public void setTSPServices(TSPServicesListType value) {
        this.tspServices = value;
    }

}
