package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 					Typ przetwarzający płeć. Dostępne wartości M - mężczyzna, K - kobieta.
 * 				
 * 
 * <p>Klasa Java dla PlecTyp.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w tej klasie.
 * <p>
 * <pre>
 * &lt;simpleType name="PlecTyp"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="K"/&gt;
 *     &lt;enumeration value="M"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "PlecTyp")
@XmlEnum
public enum PlecTyp {

    /**
     * The constant names are the XML values, so renaming a constant changes the accepted input and
     * the written output.
     */
    K,

    M;

    public String value() {
        return name();
    }

    public static PlecTyp fromValue(String v) {
        // valueOf throws IllegalArgumentException for unknown text, including lowercase k or m,
        // and NullPointerException for null.
        return valueOf(v);
    }

}
