package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Zawiera strukturę nieformalnych identyfikatorów osoby.
 * 				
 * 
 * <p>Klasa Java dla InnyIdentyfikatorTyp complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * 
 * <pre>
 * &lt;complexType name="InnyIdentyfikatorTyp"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TypIdentyfikatora" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="WartoscIdentyfikatora" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InnyIdentyfikatorTyp", propOrder = {
    "typIdentyfikatora",
    "wartoscIdentyfikatora"
})
public class InnyIdentyfikatorTyp {

    // Required means the schema expects both elements in each entry, but a null value is not
    // rejected when set; it only goes missing in the output.
    @XmlElement(name = "TypIdentyfikatora", required = true)
    protected String typIdentyfikatora;
    // Type and value are only meaningful as a pair; setting one without the other yields an entry
    // the schema rejects.
    @XmlElement(name = "WartoscIdentyfikatora", required = true)
    protected String wartoscIdentyfikatora;

    /**
     * Pobiera wartość właściwości typIdentyfikatora.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTypIdentyfikatora() {
        // Returns null when the element was absent from the unmarshalled input.
        return typIdentyfikatora;
    }

    /**
     * Ustawia wartość właściwości typIdentyfikatora.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTypIdentyfikatora(String value) {
        this.typIdentyfikatora = value;
    }

    /**
     * Pobiera wartość właściwości wartoscIdentyfikatora.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getWartoscIdentyfikatora() {
        return wartoscIdentyfikatora;
    }

    /**
     * Ustawia wartość właściwości wartoscIdentyfikatora.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setWartoscIdentyfikatora(String value) {
        this.wartoscIdentyfikatora = value;
    }

}
