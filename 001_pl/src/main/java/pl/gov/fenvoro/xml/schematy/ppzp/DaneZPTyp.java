package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Dane podpisującego - organizacji i/lub osoby fizycznej
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DaneZPTyp", propOrder = {
    "daneZPOrganizacji",
    "daneZPOsobyFizycznej"
})
public class DaneZPTyp {

    // Neither element is required. Either one, both or none may be set, and a null field is left
    // out. When both are set, the organisation is written before the natural person, as propOrder
    // fixes.
    @XmlElement(name = "DaneZPOrganizacji")
    protected DaneZPOrganizacjiTyp daneZPOrganizacji;
    // Leaving both fields null still binds, but it yields an empty DaneZP element.
    @XmlElement(name = "DaneZPOsobyFizycznej")
    protected DaneZPOsobyFizycznejTyp daneZPOsobyFizycznej;

    /**
     * Gets the value of the daneZPOrganizacji property.
     *
     * @return
     *     possible object is
     *     {@link DaneZPOrganizacjiTyp }
     *
     */
    public DaneZPOrganizacjiTyp getDaneZPOrganizacji() {
        return daneZPOrganizacji;
    }

    /**
     * Sets the value of the daneZPOrganizacji property.
     *
     * @param value
     *     allowed object is
     *     {@link DaneZPOrganizacjiTyp }
     *
     */
    public void setDaneZPOrganizacji(DaneZPOrganizacjiTyp value) {
        this.daneZPOrganizacji = value;
    }

    /**
     * Gets the value of the daneZPOsobyFizycznej property.
     *
     * @return
     *     possible object is
     *     {@link DaneZPOsobyFizycznejTyp }
     *
     */
    public DaneZPOsobyFizycznejTyp getDaneZPOsobyFizycznej() {
        return daneZPOsobyFizycznej;
    }

    /**
     * Sets the value of the daneZPOsobyFizycznej property.
     *
     * @param value
     *     allowed object is
     *     {@link DaneZPOsobyFizycznejTyp }
     *
     */
    public void setDaneZPOsobyFizycznej(DaneZPOsobyFizycznejTyp value) {
        this.daneZPOsobyFizycznej = value;
    }

}
