package pl.pelritec.procertum.unixades.policy.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lista punktów zaufania.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustTreesType", propOrder = {
    "certificateTrustPoint"
})
public class CertificateTrustTreesType {

    @XmlElement(name = "CertificateTrustPoint")
    protected List<CertificateTrustPointType> certificateTrustPoint;

    // The list is created lazily and returned live, so callers add trust points directly and it is
    // never null.
    public List<CertificateTrustPointType> getCertificateTrustPoint() {
        if (certificateTrustPoint == null) {
            certificateTrustPoint = new ArrayList<CertificateTrustPointType>();
        }
        return this.certificateTrustPoint;
    }

}
