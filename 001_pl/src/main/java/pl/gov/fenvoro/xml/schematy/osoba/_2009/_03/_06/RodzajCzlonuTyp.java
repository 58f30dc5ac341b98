package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Typ określający rodzaj członu nazwiska.
 * 				
 * 
 * <p>Klasa Java dla rodzajCzlonuTyp.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * <p>
 * <pre>
 * &lt;simpleType name="rodzajCzlonuTyp"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="pierwszy"/&gt;
 *     &lt;enumeration value="drugi"/&gt;
 *     &lt;enumeration value="trzeci"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "rodzajCzlonuTyp")
@XmlEnum
public enum RodzajCzlonuTyp {


    /**
     * 						Pierwszy człon nazwiska.
     * 					
     * 
     */
    @XmlEnumValue("pierwszy")
    PIERWSZY("pierwszy"),

    /**
     * 						Drugi człon nazwiska.
     * 					
     * 
     */
    @XmlEnumValue("drugi")
    DRUGI("drugi"),

    /**
     * 						Trzeci człon nazwiska.
     * 					
     * 
     */
    @XmlEnumValue("trzeci")
    TRZECI("trzeci");
    /**
     * Holds the XML text for each constant, which differs from the Java name, for example PIERWSZY
     * and pierwszy.
     */
    private final String value;

    RodzajCzlonuTyp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case sensitive; Pierwszy is not accepted.
     */
    public static RodzajCzlonuTyp fromValue(String v) {
        for (RodzajCzlonuTyp c: RodzajCzlonuTyp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Reached for any text not in the list, including null, since equals on a non-null value
        // returns false for null.
        throw new IllegalArgumentException(v);
    }

}
