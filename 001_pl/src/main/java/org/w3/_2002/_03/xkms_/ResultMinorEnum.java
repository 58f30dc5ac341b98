/*
 * Binds the fourteen XKMS minor result URIs to constants for JAXB binding. Each constant stores
 * the same URI text as its XmlEnumValue. value() returns that text, and fromValue() searches the
 * constants to turn the text back into a constant.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResultMinorEnum")
@XmlEnum
public enum ResultMinorEnum {

    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NoMatch")
    NO_MATCH("http://www.w3.org/2002/03/xkms#NoMatch"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TooManyResponses")
    TOO_MANY_RESPONSES("http://www.w3.org/2002/03/xkms#TooManyResponses"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Incomplete")
    INCOMPLETE("http://www.w3.org/2002/03/xkms#Incomplete"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Failure")
    FAILURE("http://www.w3.org/2002/03/xkms#Failure"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#Refused")
    REFUSED("http://www.w3.org/2002/03/xkms#Refused"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NoAuthentication")
    NO_AUTHENTICAION("http://www.w3.org/2002/03/xkms#NoAuthentication"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#MessageNotSupported")
    MESSAGE_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#MessageNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#UnknownResponseId")
    UNKNOWN_RESPONSE_ID("http://www.w3.org/2002/03/xkms#UnknownResponseId"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#RepresentRequired")
    REPRESENT_REQUIRED("http://www.w3.org/2002/03/xkms#RepresentRequired"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#NotSynchronous")
    NOT_SYNCHRONOUS("http://www.w3.org/2002/03/xkms#NotSynchronous"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#OptionalElementNotSupported")
    OPTIONAL_ELEMENT_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#OptionalElementNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#ProofOfPossessionRequired")
    PROOF_OF_POSSESSION_REQUIRED("http://www.w3.org/2002/03/xkms#ProofOfPossessionRequired"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TimeInstantNotSupported")
    TIME_INSTANT_NOT_SUPPORTED("http://www.w3.org/2002/03/xkms#TimeInstantNotSupported"),
    @XmlEnumValue("http://www.w3.org/2002/03/xkms#TimeInstantOutOfRange")
    TIME_INSTANT_OUT_OF_RANGE("http://www.w3.org/2002/03/xkms#TimeInstantOutOfRange");
    /**
     * Set once in the constructor and never changed afterwards, so each constant keeps its URI for
     * the life of the JVM.
     */
    private final String value;

    ResultMinorEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Walks all fourteen constants in declaration order and returns the first whose URI equals v
     * exactly. For example, the TimeInstantOutOfRange URI belongs to the last constant and is
     * reached only after thirteen failed comparisons. Because the comparison is case-sensitive,
     * "#nomatch" does not match NO_MATCH.
     */
    public static ResultMinorEnum fromValue(String v) {
        for (ResultMinorEnum c: ResultMinorEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached only when no constant matched, including when v is null. The exception message
        // is the unmatched text, or null for a null input.
        throw new IllegalArgumentException(v);
    }

}
