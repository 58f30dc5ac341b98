package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Punkt zaufania: certyfikat (DER w base64).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateTrustPointType", propOrder = {
    "trustPoint"
})
public class CertificateTrustPointType {

    // JAXB decodes the base64 text into raw bytes. The array is stored and returned as is, without
    // copying.
    @XmlElement(name = "TrustPoint")
    protected byte[] trustPoint;

    public byte[] getTrustPoint() {
        return trustPoint;
    }

    public void setTrustPoint(byte[] value) {
        this.trustPoint = value;
    }

}
