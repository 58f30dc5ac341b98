package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.AdresTyp;
import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.KontaktTyp;

/**
 * <p>Java class for InstytucjaTyp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="InstytucjaTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="IdInstytucji" type="{http://fenvoro.gov.pl/xml/schematy/instytucja/2009/03/06/}IdInstytucjiTyp" minOccurs="0"/&gt;
 *         &lt;element name="NazwaInstytucji" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Adres" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Kontakt" minOccurs="0"/&gt;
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
@XmlType (name = "InstytucjaTyp", propOrder = {
    "idInstytucji",
    "nazwaInstytucji",
    "adres",
    "kontakt",
    "jednostka",
    "pracownik"
})
public class InstytucjaTyp
{

    /** IdInstytucji. */
    @XmlElement (name = "IdInstytucji")
    protected IdInstytucjiTyp idInstytucji;

    /** NazwaInstytucji. */
    @XmlElement (name = "NazwaInstytucji")
    protected String nazwaInstytucji;

    /** Adres. */
    @XmlElement (name = "Adres", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected AdresTyp adres;

    /** Kontakt. */
    @XmlElement (name = "Kontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected KontaktTyp kontakt;

    /** Jednostka. */
    @XmlElement (name = "Jednostka")
    protected JednostkaTyp jednostka;

    /** Pracownik. */
    @XmlElement (name = "Pracownik")
    protected PracownikTyp pracownik;

    /**
     * Gets the value of the idInstytucji property.
     *
     * @return possible object is {@link IdInstytucjiTyp }
     */
    public IdInstytucjiTyp getIdInstytucji()
    {
        // Every child of this type is optional, so any getter here may return null, and callers
        // must check before going further into the tree.
        return idInstytucji;
    }

    /**
     * Sets the value of the idInstytucji property.
     *
     * @param value allowed object is {@link IdInstytucjiTyp }
     */
    public void setIdInstytucji(IdInstytucjiTyp value)
    {
        // The given object is stored by reference, not copied, so later changes to it show up in
        // this instance's output.
        this.idInstytucji = value;
    }

    /**
     * Gets the value of the nazwaInstytucji property.
     *
     * @return possible object is {@link String }
     */
    public String getNazwaInstytucji()
    {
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
        // Adres is bound in the adres namespace rather than the instytucja one; changing the
        // namespace on the field would stop existing documents from binding.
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
        // Kontakt also belongs to the adres namespace, as set on the field annotation.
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
     * Gets the value of the jednostka property.
     *
     * @return possible object is {@link JednostkaTyp }
     */
    public JednostkaTyp getJednostka()
    {
        // The returned JednostkaTyp can nest further JednostkaTyp children, so code that walks it
        // has to handle any depth.
        return jednostka;
    }

    /**
     * Sets the value of the jednostka property.
     *
     * @param value allowed object is {@link JednostkaTyp }
     */
    public void setJednostka(JednostkaTyp value)
    {
        this.jednostka = value;
    }

    /**
     * Gets the value of the pracownik property.
     *
     * @return possible object is {@link PracownikTyp }
     */
    public PracownikTyp getPracownik()
    {
        // Only one Pracownik is allowed directly under an institution, unlike the unbounded list
        // of surnames inside PracownikTyp.
        return pracownik;
    }

    /**
     * Sets the value of the pracownik property.
     *
     * @param value allowed object is {@link PracownikTyp }
     */
    public void setPracownik(PracownikTyp value)
    {
        // Setting null removes the Pracownik element from output, since it is optional.
        this.pracownik = value;
    }

}
