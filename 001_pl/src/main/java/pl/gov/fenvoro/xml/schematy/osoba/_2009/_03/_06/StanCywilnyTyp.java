package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Typ przetwarzający stan cywilny.
 * 				
 * 
 * <p>Klasa Java dla StanCywilnyTyp.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * <p>
 * <pre>
 * &lt;simpleType name="StanCywilnyTyp"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="kawaler/panna"/&gt;
 *     &lt;enumeration value="żonaty/zamężna"/&gt;
 *     &lt;enumeration value="wdowiec/wdowa"/&gt;
 *     &lt;enumeration value="rozwiedziony/rozwiedziona"/&gt;
 *     &lt;enumeration value="wolny/wolna"/&gt;
 *     &lt;enumeration value="separowany/separowana"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "StanCywilnyTyp")
@XmlEnum
public enum StanCywilnyTyp {


    /**
     * 						Kawaler/panna.
     * 					
     * 
     */
    @XmlEnumValue("kawaler/panna")
    KAWALER_PANNA("kawaler/panna"),

    /**
     * 						Żonaty/zamężna.
     * 					
     * 
     */
    @XmlEnumValue("żonaty/zamężna")
    ŻONATY_ZAMĘŻNA("żonaty/zamężna"),

    /**
     * 						Wdowiec/wdowa.
     * 					
     * 
     */
    @XmlEnumValue("wdowiec/wdowa")
    WDOWIEC_WDOWA("wdowiec/wdowa"),

    /**
     * 						Rozwiedziony/rozwiedziona.
     * 					
     * 
     */
    @XmlEnumValue("rozwiedziony/rozwiedziona")
    ROZWIEDZIONY_ROZWIEDZIONA("rozwiedziony/rozwiedziona"),

    /**
     * 						Wolny/wolna.
     * 					
     * 
     */
    @XmlEnumValue("wolny/wolna")
    WOLNY_WOLNA("wolny/wolna"),

    /**
     * 						Separowany/separowana.
     * 					
     * 
     */
    @XmlEnumValue("separowany/separowana")
    SEPAROWANY_SEPAROWANA("separowany/separowana");
    /**
     * Each value joins masculine and feminine forms with a slash, for example kawaler/panna, and
     * must match the input exactly.
     */
    private final String value;

    StanCywilnyTyp(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * A linear scan over six constants; the text must match including Polish letters and the
     * slash, so panna alone is rejected.
     */
    public static StanCywilnyTyp fromValue(String v) {
        for (StanCywilnyTyp c: StanCywilnyTyp.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Thrown for any text outside the six schema values, including null.
        throw new IllegalArgumentException(v);
    }

}
