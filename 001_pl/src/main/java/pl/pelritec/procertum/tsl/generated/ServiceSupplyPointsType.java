/*
 * JAXB binding for the service supply points, kept as plain strings in one live list that callers
 * read and change through the getter.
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
@XmlType(name = "ServiceSupplyPointsType", propOrder = { "serviceSupplyPoint"
})
public class ServiceSupplyPointsType {

    @XmlElement(name = "ServiceSupplyPoint", required = true)
    protected List<String> serviceSupplyPoint;

    public List<String> getServiceSupplyPoint() {
        // An absent ServiceSupplyPoint leaves the field null; the empty list made here keeps the
        // result non-null.
        if (serviceSupplyPoint == null) {
            serviceSupplyPoint = new ArrayList<String>();
        }
        return this.serviceSupplyPoint;
    }

}
