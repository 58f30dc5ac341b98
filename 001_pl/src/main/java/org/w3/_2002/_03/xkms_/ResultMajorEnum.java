/*
 * Binds the six XKMS major result URIs to constants for JAXB. value() and fromValue() convert
 * between a constant and its URI text.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResultMajorEnum")
@XmlEnum
public enum ResultMajorEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Success")
    SUCCESS("http://www.w3.org/2002/03/xkms#Success"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#VersionMismatch")
    VERSION_MISMATCH("http://www.w3.org/2002/03/xkms#VersionMismatch"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Sender")
    SENDER("http://www.w3.org/2002/03/xkms#Sender"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Receiver")
    RECEIVER("http://www.w3.org/2002/03/xkms#Receiver"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Represent")
    REPRESENT("http://www.w3.org/2002/03/xkms#Represent"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Pending")
    PENDING("http://www.w3.org/2002/03/xkms#Pending");
    /**
     * Holds the URI text that fromValue compares against, so it must stay identical to the
     * XmlEnumValue above each constant or JAXB and fromValue will disagree.
     */
    private final String value;

    ResultMajorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ResultMajorEnum fromValue(String v) {
        for (ResultMajorEnum c: ResultMajorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
