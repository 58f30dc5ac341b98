package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Zawiera strukturę danych używanych do identyfikacji osoby z wyłączeniem imion, nazwisk i danych kontaktowych.
 * 				
 * 
 * <p>Klasa Java dla IdOsobyTyp complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * 
 * <pre>
 * &lt;complexType name="IdOsobyTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="PESEL" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="NIP" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="InnyIdentyfikator" type="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}InnyIdentyfikatorTyp" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdOsobyTyp", propOrder = {
    "pesel",
    "nip",
    "innyIdentyfikator"
})
public class IdOsobyTyp {

    // Field access means JAXB binds these fields directly, so renaming a field needs the matching
    // propOrder entry renamed too, or the JAXB context fails to build.
    @XmlElement(name = "PESEL")
    protected String pesel;
    // Both PESEL and NIP are optional in the schema; a null field is simply left out when
    // marshalling.
    @XmlElement(name = "NIP")
    protected String nip;
    // Stays null until the getter or the unmarshaller fills it, so read it through
    // getInnyIdentyfikator rather than directly.
    @XmlElement(name = "InnyIdentyfikator")
    protected List<InnyIdentyfikatorTyp> innyIdentyfikator;

    /**
     * Pobiera wartość właściwości pesel.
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
     * Ustawia wartość właściwości pesel.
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
     * Pobiera wartość właściwości nip.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNIP() {
        return nip;
    }

    /**
     * Ustawia wartość właściwości nip.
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
     * Gets the value of the innyIdentyfikator property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the innyIdentyfikator property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInnyIdentyfikator().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Obiekty dozwolone to 
     * {@link InnyIdentyfikatorTyp }
     * 
     * 
     */
    public List<InnyIdentyfikatorTyp> getInnyIdentyfikator() {
        // Lazy creation lets callers add items without a setter; the list returned is the live
        // one, so changes show up in the XML.
        if (innyIdentyfikator == null) {
            // An empty list marshals to no InnyIdentyfikator elements, the same as null, so first
            // access never changes the output.
            innyIdentyfikator = new ArrayList<InnyIdentyfikatorTyp>();
        }
        return this.innyIdentyfikator;
    }

}
