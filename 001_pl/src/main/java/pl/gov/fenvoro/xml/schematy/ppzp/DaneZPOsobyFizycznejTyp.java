package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.osoba._2009._03._06.NazwiskoTyp;

/**
 * Dane podpisującego - osoby fizycznej i ID konta e-Puap
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOsobyFizycznejTyp", propOrder = {
    "nazwisko",
    "imie",
    "pesel",
    "idZaufanegoProfilu",
    "idKontaUzytkownikaEpuap"
})
public class DaneZPOsobyFizycznejTyp {

    // Nazwisko, Imie and PESEL take the person namespace, not this package's. Nazwisko binds to
    // NazwiskoTyp rather than plain text.
    @XmlElement(name = "Nazwisko", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected NazwiskoTyp nazwisko;
    @XmlElement(name = "Imie", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String imie;
    // Kept as a String and set as given. Nothing in this class checks its length or digits.
    @XmlElement(name = "PESEL", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/", required = true)
    protected String pesel;
    // positiveInteger means a value of 1 or more. The setter accepts any BigInteger, so only
    // schema validation rejects 0 or negative values.
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    // Same local name as the global IdKontaUzytkownikaEpuap declared in ObjectFactory. This copy
    // is the child element inside this type.
    @XmlElement(name = "IdKontaUzytkownikaEpuap", required = true)
    protected String idKontaUzytkownikaEpuap;

    /**
     * Gets the value of the nazwisko property.
     *
     * @return
     *     possible object is
     *     {@link NazwiskoTyp }
     *
     */
    public NazwiskoTyp getNazwisko() {
        return nazwisko;
    }

    /**
     * Sets the value of the nazwisko property.
     *
     * @param value
     *     allowed object is
     *     {@link NazwiskoTyp }
     *
     */
    public void setNazwisko(NazwiskoTyp value) {
        this.nazwisko = value;
    }

    /**
     * Gets the value of the imie property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getImie() {
        return imie;
    }

    /**
     * Sets the value of the imie property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setImie(String value) {
        this.imie = value;
    }

    /**
     * Gets the value of the pesel property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPESEL() {
        return pesel;
    }

    /**
     * Sets the value of the pesel property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPESEL(String value) {
        this.pesel = value;
    }

    /**
     * ID zaufanego profilu.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getIdZaufanegoProfilu() {
        return idZaufanegoProfilu;
    }

    /**
     * Sets the value of the idZaufanegoProfilu property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setIdZaufanegoProfilu(BigInteger value) {
        this.idZaufanegoProfilu = value;
    }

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

}
