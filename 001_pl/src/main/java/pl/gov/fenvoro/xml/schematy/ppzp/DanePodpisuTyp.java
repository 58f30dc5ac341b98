package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Dane podpisu: ID konta użytkownika e-Puap i ID polityki autoryzacji
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DanePodpisuTyp", propOrder = {
    "idKontaUzytkownikaEpuap",
    "idPolitykiAutoryzacji"
})
public class DanePodpisuTyp {

    // required = true is not checked when the object is filled in. A null field is simply left out
    // of the written XML.
    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;
    // Has no positiveInteger restriction, unlike IdZaufanegoProfilu elsewhere in this package, so
    // zero or negative values bind as well.
    @XmlElement(name = "IdPolitykiAutoryzacji", required = true)
    protected BigInteger idPolitykiAutoryzacji;

    /**
     * Gets the value of the idKontaUzytkownikaEpuap property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIdKontaUzytkownikaEpuap() {
        return idKontaUzytkownikaEpuap;
    }

    /**
     * Sets the value of the idKontaUzytkownikaEpuap property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIdKontaUzytkownikaEpuap(String value) {
        this.idKontaUzytkownikaEpuap = value;
    }

    /**
     * Gets the value of the idPolitykiAutoryzacji property.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getIdPolitykiAutoryzacji() {
        return idPolitykiAutoryzacji;
    }

    /**
     * Sets the value of the idPolitykiAutoryzacji property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setIdPolitykiAutoryzacji(BigInteger value) {
        this.idPolitykiAutoryzacji = value;
    }

}
