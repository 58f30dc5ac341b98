package pl.pelritec.procertum.unixades.policy.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Wymagane sprawdzenie odwołania: CRL, OCSP, oba, dowolne, żadne albo inne.
 */
@XmlType(name = "EnuRevReqType")
@XmlEnum
public enum EnuRevReqType {

    /**
     * These strings are matched exactly and case-sensitively. Renaming a constant leaves the XML
     * unchanged, but editing a string stops matching documents that use the old one.
     */
    @XmlEnumValue("clrcheck")
    CLRCHECK("clrcheck"),
    @XmlEnumValue("ocspcheck")
    OCSPCHECK("ocspcheck"),
    @XmlEnumValue("bothcheck")
    BOTHCHECK("bothcheck"),
    @XmlEnumValue("eithercheck")
    EITHERCHECK("eithercheck"),
    @XmlEnumValue("nocheck")
    NOCHECK("nocheck"),
    @XmlEnumValue("other")
    OTHER("other");
    private final String value;

    EnuRevReqType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * An unknown value throws IllegalArgumentException. A null argument matches no constant and
     * throws as well.
     */
    public static EnuRevReqType fromValue(String v) {
        for (EnuRevReqType c: EnuRevReqType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
