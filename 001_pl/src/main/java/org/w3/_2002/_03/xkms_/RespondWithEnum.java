package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What a request asks the service to return; the value is the full URI.
 */
@XmlType(name = "RespondWithEnum")
@XmlEnum
public enum RespondWithEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#KeyName")
    KEY_NAME("http://www.w3.org/2002/03/xkms#KeyName"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#KeyValue")
    KEY_VALUE("http://www.w3.org/2002/03/xkms#KeyValue"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#X509Cert")
    X509_CERT("http://www.w3.org/2002/03/xkms#X509Cert"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#X509Chain")
    X509_CHAIN("http://www.w3.org/2002/03/xkms#X509Chain"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#X509CRL")
    X509_CRL("http://www.w3.org/2002/03/xkms#X509CRL"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#RetrievalMethod")
    RETRIEVAL_METHOD("http://www.w3.org/2002/03/xkms#RetrievalMethod"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#PrivateKey")
    PRIVATE_KEY("http://www.w3.org/2002/03/xkms#PrivateKey");
    private final String value;

    RespondWithEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Looks up the constant whose URI equals v exactly, case included. An unknown URI throws
     * IllegalArgumentException with the URI as its message. Null also throws, since no constant
     * holds null.
     */
    public static RespondWithEnum fromValue(String v) {
        for (RespondWithEnum c: RespondWithEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
