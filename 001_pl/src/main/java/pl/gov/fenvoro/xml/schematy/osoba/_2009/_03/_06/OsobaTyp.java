package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.AdresTyp;
import pl.gov.fenvoro.xml.schematy.adres._2009._03._06.KontaktTyp;

/**
 * 
 * 					Zawiera strukturę danych używanych do identyfikacji osoby.
 * 				
 * 
 * <p>Klasa Java dla OsobaTyp complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * 
 * <pre>
 * &lt;complexType name="OsobaTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="IdOsoby" type="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}IdOsobyTyp" minOccurs="0"/&gt;
 *         &lt;element name="Imie" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="ImieDrugie" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Nazwisko" type="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}NazwiskoTyp" maxOccurs="unbounded"/&gt;
 *         &lt;element name="Adres" type="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}AdresTyp" minOccurs="0"/&gt;
 *         &lt;element name="Kontakt" type="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}KontaktTyp" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OsobaTyp", propOrder = {
    "idOsoby",
    "imie",
    "imieDrugie",
    "nazwisko",
    "adres",
    "kontakt"
})
public class OsobaTyp {

    // Only Imie and at least one Nazwisko are required; all the other elements may be left null.
    @XmlElement(name = "IdOsoby")
    protected IdOsobyTyp idOsoby;
    @XmlElement(name = "Imie", required = true)
    protected String imie;
    @XmlElement(name = "ImieDrugie")
    protected String imieDrugie;
    // Required with maxOccurs unbounded: the schema wants at least one surname, but an empty list
    // still marshals without error, giving invalid XML.
    @XmlElement(name = "Nazwisko", required = true)
    protected List<NazwiskoTyp> nazwisko;
    // Adres and Kontakt live in the adres namespace, so the namespace must stay here or they will
    // be bound under the osoba namespace.
    @XmlElement(name = "Adres", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected AdresTyp adres;
    @XmlElement(name = "Kontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/")
    protected KontaktTyp kontakt;

    /**
     * Pobiera wartość właściwości idOsoby.
     * 
     * @return
     *     possible object is
     *     {@link IdOsobyTyp }
     *     
     */
    public IdOsobyTyp getIdOsoby() {
        return idOsoby;
    }

    /**
     * Ustawia wartość właściwości idOsoby.
     * 
     * @param value
     *     allowed object is
     *     {@link IdOsobyTyp }
     *     
     */
    public void setIdOsoby(IdOsobyTyp value) {
        this.idOsoby = value;
    }

    /**
     * Pobiera wartość właściwości imie.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImie() {
        // Null when the input had no Imie, even though the schema requires it.
        return imie;
    }

    /**
     * Ustawia wartość właściwości imie.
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
     * Pobiera wartość właściwości imieDrugie.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getImieDrugie() {
        return imieDrugie;
    }

    /**
     * Ustawia wartość właściwości imieDrugie.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImieDrugie(String value) {
        this.imieDrugie = value;
    }

    /**
     * Pobiera wartość właściwości nazwisko.
     * 
     * <p>
     * Ten getter zwraca referencję na żywo 
     * do listy rzeczywistej zwróconej przez List<NazwiskoTyp>.
     * Dlatego można wprowadzać modyfikacje w faktycznej liście bez 
     * wymagania metody <CODE>set</CODE>.Na przykład, do dodania nowego
     * elementu należy postąpić:
     * 
     * <pre>
     *    getNazwisko().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Obiekty dozwolone to 
     * {@link NazwiskoTyp }
     * 
     */
    public List<NazwiskoTyp> getNazwisko() {
        // Same lazy pattern as in IdOsobyTyp: the getter creates the list, so it never returns
        // null.
        if (nazwisko == null) {
            // Order in the list is the element order in the XML; each item may carry a
            // rodzajCzlonu attribute to mark which part of the surname it is.
            nazwisko = new ArrayList<NazwiskoTyp>();
        }
        return this.nazwisko;
    }

    /**
     * Pobiera wartość właściwości adres.
     * 
     * @return
     *     possible object is
     *     {@link AdresTyp }
     *     
     */
    public AdresTyp getAdres() {
        return adres;
    }

    /**
     * Ustawia wartość właściwości adres.
     * 
     * @param value
     *     allowed object is
     *     {@link AdresTyp }
     *     
     */
    public void setAdres(AdresTyp value) {
        this.adres = value;
    }

    /**
     * Pobiera wartość właściwości kontakt.
     * 
     * @return
     *     possible object is
     *     {@link KontaktTyp }
     *     
     */
    public KontaktTyp getKontakt() {
        return kontakt;
    }

    /**
     * Ustawia wartość właściwości kontakt.
     * 
     * @param value
     *     allowed object is
     *     {@link KontaktTyp }
     *     
     */
    public void setKontakt(KontaktTyp value) {
        this.kontakt = value;
    }

}
