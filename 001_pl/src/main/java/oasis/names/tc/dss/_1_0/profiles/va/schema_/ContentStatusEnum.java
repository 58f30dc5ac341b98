package oasis.names.tc.dss._1_0.profiles.va.schema_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContentStatusEnum.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="ContentStatusEnum">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="Trusted"/>
 *     &lt;enumeration value="NotTrusted"/>
 *     &lt;enumeration value="Indeterminate"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ContentStatusEnum")
@XmlEnum
public enum ContentStatusEnum {

    /**
     * The annotation text is what appears in XML. The enum constant name is only the Java
     * spelling.
     */
    @XmlEnumValue("Trusted")
    TRUSTED("Trusted"),
    @XmlEnumValue("NotTrusted")
    NOT_TRUSTED("NotTrusted"),
    @XmlEnumValue("Indeterminate")
    INDETERMINATE("Indeterminate");
    /**
     * Holds the schema literal, which may differ in case and spacing from name().
     */
    private final String value;

    ContentStatusEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the exact, case-sensitive schema literal, not the constant name. For example,
     * "NotTrusted" yields NOT_TRUSTED, while "NOT_TRUSTED" throws.
     */
    public static ContentStatusEnum fromValue(String v) {
        for (ContentStatusEnum c: ContentStatusEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for any literal not listed, including null. A null argument gets no match because
        // each comparison calls equals on the constant's value.
        throw new IllegalArgumentException(v);
    }

}
