package pl.gov.fenvoro.xml.schematy.osoba._2009._03._06;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Poziom wykształcenia
 * 
 * <p>Java class for WyksztalceniePoziomTyp.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="WyksztalceniePoziomTyp">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="wyższe"/>
 *     &lt;enumeration value="policealne"/>
 *     &lt;enumeration value="średnie"/>
 *     &lt;enumeration value="zasadnicze zawodowe"/>
 *     &lt;enumeration value="gimnazjalne"/>
 *     &lt;enumeration value="podstawowe"/>
 *     &lt;enumeration value="niepełne podstawowe"/>
 *     &lt;enumeration value="nie podlega obowiązkowi szkolnemu"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "WyksztalceniePoziomTyp")
@XmlEnum
public enum WyksztalceniePoziomTyp {

    /**
     * Each annotation value must equal its constructor argument. JAXB writes the annotation value,
     * while value() and fromValue use the constructor argument.
     */
    @XmlEnumValue("wy\u017csze")
    WYŻSZE("wy\u017csze"),
    @XmlEnumValue("policealne")
    POLICEALNE("policealne"),
    @XmlEnumValue("\u015brednie")
    ŚREDNIE("\u015brednie"),
    @XmlEnumValue("zasadnicze zawodowe")
    ZASADNICZE_ZAWODOWE("zasadnicze zawodowe"),
    @XmlEnumValue("gimnazjalne")
    GIMNAZJALNE("gimnazjalne"),
    @XmlEnumValue("podstawowe")
    PODSTAWOWE("podstawowe"),
    @XmlEnumValue("niepe\u0142ne podstawowe")
    NIEPEŁNE_PODSTAWOWE("niepe\u0142ne podstawowe"),
    @XmlEnumValue("nie podlega obowi\u0105zkowi szkolnemu")
    NIE_PODLEGA_OBOWIĄZKOWI_SZKOLNEMU("nie podlega obowi\u0105zkowi szkolnemu");
    /**
     * Differs from name() wherever the XML text has spaces or Polish letters, so look up by XML
     * text with fromValue, not valueOf.
     */
    private final String xmlValue;

    WyksztalceniePoziomTyp(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String value() {
        return xmlValue;
    }

    /**
     * Matches the exact XML text, case and Polish letters included. Any other string, including
     * null, throws IllegalArgumentException with that string as the message.
     */
    public static WyksztalceniePoziomTyp fromValue(String v) {
        for (WyksztalceniePoziomTyp c : WyksztalceniePoziomTyp.values()) {
            if (c.xmlValue.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
