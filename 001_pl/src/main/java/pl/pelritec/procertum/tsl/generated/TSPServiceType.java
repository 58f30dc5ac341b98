package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One service: the current information is required and the history is optional.
 */
@SuppressWarnings({ "UnusedDeclaration" })
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSPServiceType", propOrder = { "serviceInformation", "serviceHistory"
})
public class TSPServiceType {

    @XmlElement(name = "ServiceInformation", required = true)
    protected TSPServiceInformationType serviceInformation;
    // Null when the service has no ServiceHistory element, so callers must check before iterating.
    @XmlElement(name = "ServiceHistory")
    protected ServiceHistoryType serviceHistory;

    public TSPServiceInformationType getServiceInformation() {
        return serviceInformation;
    }

    public void setServiceInformation(TSPServiceInformationType value) {
        this.serviceInformation = value;
    }

    public ServiceHistoryType getServiceHistory() {
        return serviceHistory;
    }

    public void setServiceHistory(ServiceHistoryType value) {
        this.serviceHistory = value;
    }

}
