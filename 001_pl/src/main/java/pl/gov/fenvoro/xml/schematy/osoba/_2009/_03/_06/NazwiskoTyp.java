package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * 
 * 					Typ przetwarzający nazwisko.
 * 				
 * 
 * <p>Klasa Java dla NazwiskoTyp complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * 
 * <pre>
 * &lt;complexType name="NazwiskoTyp"&gt;
 *   &lt;simpleContent&gt;
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;string"&gt;
 *       &lt;attribute name="rodzajCzlonu" type="{http://fenvoro.gov.pl/xml/schematy/osoba/2009/03/06/}rodzajCzlonuTyp" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/simpleContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NazwiskoTyp", propOrder = {
    "value"
})
public class NazwiskoTyp {

    // XmlValue makes this string the text content of the element, so the class can hold no child
    // elements, only attributes.
    @XmlValue
    protected String value;
    // With no name given, the attribute name comes from the field, so renaming the field changes
    // the XML attribute; null leaves the attribute out.
    @XmlAttribute
    protected RodzajCzlonuTyp rodzajCzlonu;

    /**
     * Pobiera wartość właściwości value.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Ustawia wartość właściwości value.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Pobiera wartość właściwości rodzajCzlonu.
     * 
     * @return
     *     possible object is
     *     {@link RodzajCzlonuTyp }
     *     
     */
    public RodzajCzlonuTyp getRodzajCzlonu() {
        // Null means the input carried no rodzajCzlonu attribute.
        return rodzajCzlonu;
    }

    /**
     * Ustawia wartość właściwości rodzajCzlonu.
     * 
     * @param value
     *     allowed object is
     *     {@link RodzajCzlonuTyp }
     *     
     */
    public void setRodzajCzlonu(RodzajCzlonuTyp value) {
        this.rodzajCzlonu = value;
    }

}
