package pl.gov.fenvoro.xml.schematy.adres._2009._03._06;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Klasa Java dla UlicaTyp complex type.
 *
 * <p>Poniższy fragment schematu wskazuje na oczekiwaną zawartość tej klasy.
 *
 * <pre>
 * &lt;complexType name="UlicaTyp">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="rodzajUlicy" type="{http://fenvoro.gov.pl/xml/schematy/adres/2009/03/06/}rodzajUlicyTyp" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UlicaTyp", propOrder = {
    "value"
})
public class UlicaTyp {

    // The street name is the element text, and the street kind is an optional attribute beside it.
    @XmlValue
    protected String value;
    // Null when the attribute is absent, which the schema allows, so readers must handle a missing
    // kind.
    @XmlAttribute
    protected RodzajUlicyTyp rodzajUlicy;

    /**
     * Pobiera wartość właściwości value.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getValue() {
        return value;
    }

    /**
     * Ustawia wartość właściwości value.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Pobiera wartość właściwości rodzajUlicy.
     *
     * @return possible object is
     * {@link RodzajUlicyTyp }
     *
     */
    public RodzajUlicyTyp getRodzajUlicy() {
        return rodzajUlicy;
    }

    /**
     * Ustawia wartość właściwości rodzajUlicy.
     *
     * @param value allowed object is
     * {@link RodzajUlicyTyp }
     *
     */
    public void setRodzajUlicy(RodzajUlicyTyp value) {
        this.rodzajUlicy = value;
    }

}
