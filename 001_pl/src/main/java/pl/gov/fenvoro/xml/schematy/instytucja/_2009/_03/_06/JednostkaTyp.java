package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.AdresTyp;
import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.KontaktTyp;

/**
 * <p>Java class for JednostkaTyp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="JednostkaTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="NazwaInstytucji" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Adres" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Kontakt" minOccurs="0"/&gt;
 *         &lt;element name="Poziom" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Jednostka" type="{http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/}JednostkaTyp" minOccurs="0"/&gt;
 *         &lt;element name="Pracownik" type="{http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/}PracownikTyp" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "JednostkaTyp", propOrder = {
    "nazwaInstytucji",
    "adres",
    "kontakt",
    "poziom",
    "jednostka",
    "pracownik"
})
public class JednostkaTyp
{

    /** NazwaInstytucji. */
    @XmlElement (name = "NazwaInstytucji")
    protected String nazwaInstytucji;

    /** Adres. */
    @XmlElement (name = "Adres", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected AdresTyp adres;

    /** Kontakt. */
    @XmlElement (name = "Kontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected KontaktTyp kontakt;

    /** Poziom. */
    @XmlElement (name = "Poziom")
    protected String poziom;

    /** Jednostka. */
    @XmlElement (name = "Jednostka")
    protected JednostkaTyp jednostka;

    /** Pracownik. */
    @XmlElement (name = "Pracownik")
    protected PracownikTyp pracownik;

    /**
     * Gets the value of the nazwaInstytucji property.
     *
     * @return possible object is {@link String }
     */
    public String getNazwaInstytucji()
    {
        // This type is recursive, since a Jednostka may hold another Jednostka, and each level is
        // optional, so null ends the chain.
        return nazwaInstytucji;
    }

    /**
     * Sets the value of the nazwaInstytucji property.
     *
     * @param value allowed object is {@link String }
     */
    public void setNazwaInstytucji(String value)
    {
        this.nazwaInstytucji = value;
    }

    /**
     * Gets the value of the adres property.
     *
     * @return possible object is {@link AdresTyp }
     */
    public AdresTyp getAdres()
    {
        // The Adres element uses the adres namespace, declared on the field.
        return adres;
    }

    /**
     * Sets the value of the adres property.
     *
     * @param value allowed object is {@link AdresTyp }
     */
    public void setAdres(AdresTyp value)
    {
        this.adres = value;
    }

    /**
     * Gets the value of the kontakt property.
     *
     * @return possible object is {@link KontaktTyp }
     */
    public KontaktTyp getKontakt()
    {
        return kontakt;
    }

    /**
     * Sets the value of the kontakt property.
     *
     * @param value allowed object is {@link KontaktTyp }
     */
    public void setKontakt(KontaktTyp value)
    {
        this.kontakt = value;
    }

    /**
     * Gets the value of the poziom property.
     *
     * @return possible object is {@link String }
     */
    public String getPoziom()
    {
        // Poziom is a free string with no range or enumeration enforced in this code.
        return poziom;
    }

    /**
     * Sets the value of the poziom property.
     *
     * @param value allowed object is {@link String }
     */
    public void setPoziom(String value)
    {
        this.poziom = value;
    }

    /**
     * Gets the value of the jednostka property.
     *
     * @return possible object is {@link JednostkaTyp }
     */
    public JednostkaTyp getJednostka()
    {
        // This returns the nested child unit, so walking it recursively stops at null. A cycle
        // built in code through setJednostka would make marshalling recurse without end.
        return jednostka;
    }

    /**
     * Sets the value of the jednostka property.
     *
     * @param value allowed object is {@link JednostkaTyp }
     */
    public void setJednostka(JednostkaTyp value)
    {
        // A unit may be set as its own descendant here with no check; the propOrder decides where
        // Jednostka is written relative to its sibling elements.
        this.jednostka = value;
    }

    /**
     * Gets the value of the pracownik property.
     *
     * @return possible object is {@link PracownikTyp }
     */
    public PracownikTyp getPracownik()
    {
        return pracownik;
    }

    /**
     * Sets the value of the pracownik property.
     *
     * @param value allowed object is {@link PracownikTyp }
     */
    public void setPracownik(PracownikTyp value)
    {
        // The PracownikTyp is stored by reference, so the same object can be shared with other
        // parents.
        this.pracownik = value;
    }

}
