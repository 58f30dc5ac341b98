/*
 * JAXB binding holding a list of digital identity lists, one DigitalIdentityListType per
 * ServiceDigitalIdentity element, each in turn holding DigitalId entries.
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
@XmlType(name = "ServiceDigitalIdentityListType", propOrder = { "serviceDigitalIdentity"
})
public class ServiceDigitalIdentityListType {

    @XmlElement(name = "ServiceDigitalIdentity", required = true)
    protected List<DigitalIdentityListType> serviceDigitalIdentity;


    public List<DigitalIdentityListType> getServiceDigitalIdentity() {
        // Lazy creation gives callers an empty list, never null, so a nested walk over identities
        // and their DigitalId lists needs no null check at this level.
        if (serviceDigitalIdentity == null) {
            serviceDigitalIdentity = new ArrayList<DigitalIdentityListType>();
        }
        return this.serviceDigitalIdentity;
    }

}
