package pl.gov.fenvoro.xml.schematy.ppzp;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Dane podpisującego z organizacji i ID konta e-Puap
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPOrganizacjiTyp", propOrder = {
    "nazwaInstytucji",
    "nip",
    "regon",
    "idZaufanegoProfilu",
    "idKontaOrganizacjiEpuap"
})
public class DaneZPOrganizacjiTyp {

    // These three elements take the institution namespace, not this package's. Changing the
    // namespace renames the element, and XML using the other one no longer binds. The order they
    // are written in comes from propOrder, not from the order of these fields.
    @XmlElement(name = "NazwaInstytucji", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nazwaInstytucji;
    @XmlElement(name = "NIP", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String nip;
    @XmlElement(name = "REGON", namespace = "http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/", required = true)
    protected String regon;
    // positiveInteger means a value of 1 or more. The setter does not check this, so 0 or a
    // negative number is caught only by schema validation.
    @XmlElement(name = "IdZaufanegoProfilu", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger idZaufanegoProfilu;
    // Unlike the fields above, this one has no namespace attribute and takes this package's
    // namespace.
    @XmlElement(name = "IdKontaOrganizacjiEpuap", required = true)
    protected String idKontaOrganizacjiEpuap;

    /**
     * Gets the value of the nazwaInstytucji property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNazwaInstytucji() {
        return nazwaInstytucji;
    }

    /**
     * Sets the value of the nazwaInstytucji property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNazwaInstytucji(String value) {
        this.nazwaInstytucji = value;
    }

    /**
     * Gets the value of the nip property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNIP() {
        // Access is by field, so the XML element name comes from the field annotation. Renaming
        // this getter or its setter leaves the XML unchanged.
        return nip;
    }

    /**
     * Sets the value of the nip property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNIP(String value) {
        this.nip = value;
    }

    /**
     * Gets the value of the regon property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getREGON() {
        return regon;
    }

    /**
     * Sets the value of the regon property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setREGON(String value) {
        this.regon = value;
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
     * Gets the value of the idKontaOrganizacjiEpuap property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIdKontaOrganizacjiEpuap() {
        return idKontaOrganizacjiEpuap;
    }

    /**
     * Sets the value of the idKontaOrganizacjiEpuap property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIdKontaOrganizacjiEpuap(String value) {
        this.idKontaOrganizacjiEpuap = value;
    }

}
