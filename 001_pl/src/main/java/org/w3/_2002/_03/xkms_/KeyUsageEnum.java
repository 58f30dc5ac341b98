/*
 * Maps the three XKMS key-usage URIs to enum constants in both directions. JAXB uses the mapping
 * when it reads and writes XML, and code that converts strings itself uses value() and
 * fromValue().
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "KeyUsageEnum")
@XmlEnum
public enum KeyUsageEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Encryption")
    ENCRYPTION("http://www.w3.org/2002/03/xkms#Encryption"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Signature")
    SIGNATURE("http://www.w3.org/2002/03/xkms#Signature"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Exchange")
    EXCHANGE("http://www.w3.org/2002/03/xkms#Exchange");
    private final String value;

    KeyUsageEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static KeyUsageEnum fromValue(String v) {
        for (KeyUsageEnum c: KeyUsageEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
