package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RespondWith.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="RespondWith">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Subject"/>
 *     &lt;enumeration value="IssuerName"/>
 *     &lt;enumeration value="CertificateSerialNumber"/>
 *     &lt;enumeration value="KeyValue"/>
 *     &lt;enumeration value="HashAlgorithm"/>
 *     &lt;enumeration value="X509CertificateChain"/>
 *     &lt;enumeration value="X509CRL"/>
 *     &lt;enumeration value="SKI"/>
 *     &lt;enumeration value="OCSP"/>
 *     &lt;enumeration value="Timestamp"/>
 *     &lt;enumeration value="SignHash"/>
 *     &lt;enumeration value="ContentHash"/>
 *     &lt;enumeration value="Content"/>
 *     &lt;enumeration value="KeyUsage"/>
 *     &lt;enumeration value="ExtendedKeyUsage"/>
 *     &lt;enumeration value="BasicConstraints"/>
 *     &lt;enumeration value="ValidFrom"/>
 *     &lt;enumeration value="ValidTo"/>
 *     &lt;enumeration value="CRLUrl"/>
 *     &lt;enumeration value="CRLNumber"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "RespondWith")
@XmlEnum
public enum RespondWithEnum {

    /**
     * Each XmlEnumValue gives the literal written to XML. Constants without the annotation use
     * their Java name.
     */
    @XmlEnumValue("Subject")
    SUBJECT("Subject"),
    @XmlEnumValue("IssuerName")
    ISSUER_NAME("IssuerName"),
    @XmlEnumValue("CertificateSerialNumber")
    CERTIFICATE_SERIAL_NUMBER("CertificateSerialNumber"),
    @XmlEnumValue("KeyValue")
    KEY_VALUE("KeyValue"),
    @XmlEnumValue("HashAlgorithm")
    HASH_ALGORITHM("HashAlgorithm"),
    @XmlEnumValue("X509CertificateChain")
    X_509_CERTIFICATE_CHAIN("X509CertificateChain"),
    @XmlEnumValue("X509CRL")
    X_509_CRL("X509CRL"),
    /**
     * The constant name equals the schema literal, so the default name mapping already produces
     * "SKI".
     */
    SKI("SKI"),
    /**
     * The constant name equals the schema literal, so the default name mapping already produces
     * "OCSP".
     */
    OCSP("OCSP"),
    @XmlEnumValue("Timestamp")
    TIMESTAMP("Timestamp"),
    @XmlEnumValue("SignHash")
    SIGN_HASH("SignHash"),
    @XmlEnumValue("ContentHash")
    CONTENT_HASH("ContentHash"),
    @XmlEnumValue("Content")
    CONTENT("Content"),
    @XmlEnumValue("KeyUsage")
    KEY_USAGE("KeyUsage"),
    @XmlEnumValue("ExtendedKeyUsage")
    EXTENDED_KEY_USAGE("ExtendedKeyUsage"),
    @XmlEnumValue("BasicConstraints")
    BASIC_CONSTRAINTS("BasicConstraints"),
    @XmlEnumValue("ValidFrom")
    VALID_FROM("ValidFrom"),
    @XmlEnumValue("ValidTo")
    VALID_TO("ValidTo"),
    @XmlEnumValue("CRLUrl")
    CRL_URL("CRLUrl"),
    @XmlEnumValue("CRLNumber")
    CRL_NUMBER("CRLNumber");
    /**
     * Must equal the schema literal that XML uses for this constant.
     */
    private final String value;

    RespondWithEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive match on the literal. For example, "X509CRL" yields X_509_CRL, while
     * "x509crl" throws.
     */
    public static RespondWithEnum fromValue(String v) {
        for (RespondWithEnum c: RespondWithEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for unknown literals and for null, since null never equals any value.
        throw new IllegalArgumentException(v);
    }

}
