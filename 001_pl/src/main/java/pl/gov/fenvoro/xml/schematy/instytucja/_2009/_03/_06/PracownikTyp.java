package pl.gov.fenvoro.xml.schematy.instytucja._2009._03._06;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.KontaktTyp;
import pl.gov.fenvoro.xml.schematy.osoba._2009._03._06.IdOsobyTyp;
import pl.gov.fenvoro.xml.schematy.osoba._2009._03._06.NazwiskoTyp;

/**
 * <p>Java class for PracownikTyp complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="PracownikTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}IdOsoby" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}Imie" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}Nazwisko" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Kontakt" minOccurs="0"/&gt;
 *         &lt;element name="Funkcja" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType (XmlAccessType.FIELD)
@XmlType (name = "PracownikTyp", propOrder = {
    "idOsoby",
    "imie",
    "nazwisko",
    "kontakt",
    "funkcja"
})
public class PracownikTyp
{

    /** IdOsoby. */
    @XmlElement (name = "IdOsoby", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/")
    protected IdOsobyTyp idOsoby;

    /** Imie. */
    @XmlElement (name = "Imie", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/")
    protected String imie;

    /** Nazwisko. */
    @XmlElement (name = "Nazwisko", namespace = "http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/")
    protected List<NazwiskoTyp> nazwisko;

    /** Kontakt. */
    @XmlElement (name = "Kontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected KontaktTyp kontakt;

    /** Funkcja. */
    @XmlElement (name = "Funkcja")
    protected String funkcja;

    /**
     * Gets the value of the idOsoby property.
     *
     * @return possible object is {@link IdOsobyTyp }
     */
    public IdOsobyTyp getIdOsoby()
    {
        // IdOsoby comes from the osoba namespace; a null value means the element was absent.
        return idOsoby;
    }

    /**
     * Sets the value of the idOsoby property.
     *
     * @param value allowed object is {@link IdOsobyTyp }
     */
    public void setIdOsoby(IdOsobyTyp value)
    {
        this.idOsoby = value;
    }

    /**
     * Gets the value of the imie property.
     *
     * @return possible object is {@link String }
     */
    public String getImie()
    {
        // Imie is also bound in the osoba namespace, as declared on the field.
        return imie;
    }

    /**
     * Sets the value of the imie property.
     *
     * @param value allowed object is {@link String }
     */
    public void setImie(String value)
    {
        this.imie = value;
    }

    /**
     * Gets the value of the nazwisko property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
     * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * nazwisko property.
     *
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     *    getNazwisko().add(newItem);
     * </pre>
     *
     * <p>Objects of the following type(s) are allowed in the list {@link NazwiskoTyp }
     *
     */
    public List<NazwiskoTyp> getNazwisko()
    {
        // The list is created lazily, so this getter never returns null, even when the document
        // had no Nazwisko elements.
        if (nazwisko == null)
            nazwisko = new ArrayList<NazwiskoTyp>();
        // Nazwisko is the only repeating child here, and list order is kept as document order when
        // marshalling and unmarshalling.
        return this.nazwisko;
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
     * Gets the value of the funkcja property.
     *
     * @return possible object is {@link String }
     */
    public String getFunkcja()
    {
        // Funkcja stays in this package's own namespace, unlike the osoba and adres fields around
        // it.
        return funkcja;
    }

    /**
     * Sets the value of the funkcja property.
     *
     * @param value allowed object is {@link String }
     */
    public void setFunkcja(String value)
    {
        this.funkcja = value;
    }

}
