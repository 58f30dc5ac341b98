/*
 * JAXB binding for the services of one provider; the per-provider loop in UniTSL iterates the list
 * returned here to find qualified CA services.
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
@XmlType(name = "TSPServicesListType", propOrder = { "tspService"
})
public class TSPServicesListType {

    @XmlElement(name = "TSPService", required = true)
    protected List<TSPServiceType> tspService;

    public List<TSPServiceType> getTSPService() {
        // Made on first access, so a provider without services makes that loop run zero times
        // instead of failing.
        if (tspService == null) {
            tspService = new ArrayList<TSPServiceType>();
        }
        return this.tspService;
    }

}
