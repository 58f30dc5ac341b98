/*
 * JAXB mapping of the schema's certificate-quality enumeration: each constant carries the exact
 * URI string that appears in XML, value() gives that string and fromValue() maps it back. XKMS
 * compares these URIs to decide whether a certificate is qualified, and treats only QCP and
 * QCPPLUS as such.
 */
package pl.pelritec.webnotarius.xkms;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CertificateQualityType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="CertificateQualityType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityLow"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP"/>
 *     &lt;enumeration value="http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "CertificateQualityType")
@XmlEnum
public enum CertificateQualityType {

    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown")
    UNKNOWN("http://uri.brimezo.eu/xkmsExt/v2#certqualityUnknown"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow")
    LOW("http://uri.brimezo.eu/xkmsExt/v2#certqualityLow"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP")
    LCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityLCP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP")
    NCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS")
    NCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityNCPPLUS"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP")
    QCP("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS")
    QCPPLUS("http://uri.brimezo.eu/xkmsExt/v2#certqualityQCPPLUS");
    private final String value;

    CertificateQualityType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan over the seven constants using exact, case-sensitive equals, so a URI that
     * differs only in case or in trailing whitespace is not matched.
     */
    public static CertificateQualityType fromValue(String v) {
        for (CertificateQualityType c: CertificateQualityType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any unknown string, including null, because c.value.equals(null) is false;
        // the exception message is the rejected string.
        throw new IllegalArgumentException(v);
    }

}
