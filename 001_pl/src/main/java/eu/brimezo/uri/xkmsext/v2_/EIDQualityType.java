package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import pl.pelritec.webnotarius.xkms.CertificateQualityType;

/**
 * Quality of the validated certificate, one of the certquality URIs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EIDQualityType", propOrder = {
    "certificateQuality"
})
public class EIDQualityType {

    // Required only in the schema. JAXB checks it only when a schema is set for validation, and a
    // null value is simply not written.
    @XmlElement(name = "CertificateQuality", required = true)
    protected CertificateQualityType certificateQuality;

    public CertificateQualityType getCertificateQuality() {
        return certificateQuality;
    }

    public void setCertificateQuality(CertificateQualityType value) {
        this.certificateQuality = value;
    }

}
