package pl.gov.fenvoro.xml.schematy.adres._2009._03._06;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Klasa Java dla KontaktTyp complex type.
 *
 * <p>Poniższy fragment schematu wskazuje na oczekiwaną zawartość tej klasy.
 *
 * <pre>
 * &lt;complexType name="KontaktTyp">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded">
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Telefon"/>
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Faks"/>
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}URIKontakt"/>
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}Email"/>
 *         &lt;element ref="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}InnyKontakt"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KontaktTyp", propOrder = {
    "telefonOrFaksOrEmail"
})
public class KontaktTyp {

    // Order of the refs does not matter: each list item's QName decides which element it is
    // written as, and the list keeps the document order of the repeated choice.
    @XmlElementRefs({
        @XmlElementRef(name = "Faks", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", type = JAXBElement.class),
        @XmlElementRef(name = "InnyKontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", type = JAXBElement.class),
        @XmlElementRef(name = "URIKontakt", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", type = JAXBElement.class),
        @XmlElementRef(name = "Telefon", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", type = JAXBElement.class),
        @XmlElementRef(name = "Email", namespace = "http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/", type = JAXBElement.class)
    })
    protected List<JAXBElement<String>> telefonOrFaksOrEmail;

    /**
     * Gets the value of the telefonOrFaksOrEmail property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the telefonOrFaksOrEmail property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTelefonOrFaksOrEmail().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     *
     */
    public List<JAXBElement<String>> getTelefonOrFaksOrEmail() {
        // Created lazily, so the getter never returns null and an empty list writes no contact
        // elements.
        if (telefonOrFaksOrEmail == null) {
            telefonOrFaksOrEmail = new ArrayList<JAXBElement<String>>();
        }
        return this.telefonOrFaksOrEmail;
    }

}
