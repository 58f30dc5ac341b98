package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Typ przetwarzający rodzaj dokumentu tożsamości. Dostępne rodzaje to:
 * 					PASZPORT
 * 					DOWÓD_OSOBISTY
 * 					PRAWO_JAZDY
 * 				
 * 
 * <p>Klasa Java dla RodzajDowoduTozsamosciTyp.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * <p>
 * <pre>
 * &lt;simpleType name="RodzajDowoduTozsamosciTyp"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="dowód osobisty"/&gt;
 *     &lt;enumeration value="paszport"/&gt;
 *     &lt;enumeration value="prawo jazdy"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "RodzajDowoduTozsamosciTyp")
@XmlEnum
public enum RodzajDowoduTozsamosciTyp {


    /**
     * 						Dokument w postaci dowodu osobistego.
     * 					
     * 
     */
    @XmlEnumValue("dowód osobisty")
    DOWÓD_OSOBISTY("dowód osobisty"),

    /**
     * 						Dokument w postaci paszportu.
     * 					
     * 
     */
    @XmlEnumValue("paszport")
    PASZPORT("paszport"),

    /**
     * 						Dokument w postaci prawa jazdy.
     * 					
     * 
     */
    @XmlEnumValue("prawo jazdy")
    PRAWO_JAZDY("prawo jazdy");
    /**
     * The XML text holds a space and ó, which the constant names cannot carry, so lookup must go
     * through this field, not name().
     */
    private final String value;

    RodzajDowoduTozsamosciTyp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Use this instead of valueOf: valueOf(dowód osobisty) fails because the constant is
     * DOWÓD_OSOBISTY.
     */
    public static RodzajDowoduTozsamosciTyp fromValue(String v) {
        for (RodzajDowoduTozsamosciTyp c: RodzajDowoduTozsamosciTyp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // An unknown or null value ends here with the given text as the message.
        throw new IllegalArgumentException(v);
    }

}
