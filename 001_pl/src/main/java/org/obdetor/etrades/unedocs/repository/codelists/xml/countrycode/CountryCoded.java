package org.obdetor.etrades.unedocs.repository.codelists.xml.countrycode;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * ISO 3166 alpha-2 codes of the EU and EEA states; the constant name is the code itself.
 */
@XmlType(name = "CountryCoded")
@XmlEnum
public enum CountryCoded {

    AT, BE, BG, CY, CZ, DE, DK, EE, ES, FI, FR, GR, HR, HU, IE, IS, IT, LI, LT, LU, LV, MT, NL, NO, PL, PT, RO, SE, SI, SK;

    public String value() {
        return name();
    }

    /**
     * valueOf is exact and case-sensitive. "pl" or an unknown code throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public static CountryCoded fromValue(String v) {
        return valueOf(v);
    }

}
