package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Okres czasu w dniach, godzinach, minutach i sekundach.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeltaTimeType", propOrder = {
    "deltaSeconds",
    "deltaMinutes",
    "deltaHours",
    "deltaDays"
})
public class DeltaTimeType {

    // Every part is optional. As a total, for example, DeltaDays 1 and DeltaHours 2 give 86400 +
    // 7200 = 93600 seconds. Children are written seconds first and days last.
    @XmlElement(name = "DeltaSeconds")
    protected BigInteger deltaSeconds;
    @XmlElement(name = "DeltaMinutes")
    protected BigInteger deltaMinutes;
    @XmlElement(name = "DeltaHours")
    protected BigInteger deltaHours;
    @XmlElement(name = "DeltaDays")
    protected BigInteger deltaDays;

    public BigInteger getDeltaSeconds() {
        return deltaSeconds;
    }

    public void setDeltaSeconds(BigInteger value) {
        this.deltaSeconds = value;
    }

    public BigInteger getDeltaMinutes() {
        return deltaMinutes;
    }

    public void setDeltaMinutes(BigInteger value) {
        this.deltaMinutes = value;
    }

    public BigInteger getDeltaHours() {
        return deltaHours;
    }

    public void setDeltaHours(BigInteger value) {
        this.deltaHours = value;
    }

    public BigInteger getDeltaDays() {
        return deltaDays;
    }

    public void setDeltaDays(BigInteger value) {
        this.deltaDays = value;
    }

}
