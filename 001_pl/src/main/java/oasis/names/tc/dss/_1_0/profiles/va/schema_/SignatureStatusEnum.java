package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for SignatureStatusEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="SignatureStatusEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Valid"/>
 *     &lt;enumeration value="Invalid"/>
 *     &lt;enumeration value="Indeterminate"/>
 *     &lt;enumeration value="InsufficientQuality"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "SignatureStatusEnum")
@XmlEnum
public enum SignatureStatusEnum {

    /**
     * The XML literal for each constant comes from its annotation.
     */
    @XmlEnumValue("Valid")
    VALID("Valid"),
    @XmlEnumValue("Invalid")
    INVALID("Invalid"),
    @XmlEnumValue("Indeterminate")
    INDETERMINATE("Indeterminate"),
    @XmlEnumValue("InsufficientQuality")
    INSUFFICIENT_QUALITY("InsufficientQuality");
    /**
     * Holds the schema literal used by fromValue.
     */
    private final String value;

    SignatureStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match. For example, "InsufficientQuality" yields INSUFFICIENT_QUALITY.
     */
    public static SignatureStatusEnum fromValue(String v) {
        for (SignatureStatusEnum c: SignatureStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for any unlisted literal, including null.
        throw new IllegalArgumentException(v);
    }

}
