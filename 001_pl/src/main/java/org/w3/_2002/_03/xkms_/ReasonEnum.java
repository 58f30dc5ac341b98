/*
 * Binds the four XKMS reason URIs to constants. value() gives the URI text that is written to XML,
 * and fromValue() turns that text back into a constant.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ReasonEnum")
@XmlEnum
public enum ReasonEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#IssuerTrust")
    ISSUER_TRUST("http://www.w3.org/2002/03/xkms#IssuerTrust"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#RevocationStatus")
    REVOCATION_STATUS("http://www.w3.org/2002/03/xkms#RevocationStatus"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#ValidityInterval")
    VALIDITY_INTERVAL("http://www.w3.org/2002/03/xkms#ValidityInterval"),
    /**
     * The same URI text also belongs to KeyUsageEnum.SIGNATURE, so the declared Java type, not the
     * string, decides which enum a value becomes.
     */
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Signature")
    SIGNATURE("http://www.w3.org/2002/03/xkms#Signature");
    private final String value;

    ReasonEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Needs an exact, case-sensitive match. A trailing space or a null input matches no constant
     * and throws IllegalArgumentException.
     */
    public static ReasonEnum fromValue(String v) {
        for (ReasonEnum c: ReasonEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
