/*
 * Binds the XML validation-scheme URIs to enum constants for JAXB. The constructor stores each
 * constant's URI, `value()` returns it, and `fromValue` turns a URI read from XML back into its
 * constant.
 */
package eu.brimezo.uri.xkmsext.v2_;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ValidateSchemeType")
@XmlEnum
public enum ValidateSchemeType {

    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLOCAL")
    LOCAL("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLOCAL"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSP")
    OCSP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSPCommonPKI")
    OCSP_COMMON_PKI("http://uri.brimezo.eu/xkmsExt/v2#valSchemeOCSPCommonPKI"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRL")
    CRL("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRL"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRLLDAP")
    CRL_LDAP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeCRLLDAP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLDAP")
    LDAP("http://uri.brimezo.eu/xkmsExt/v2#valSchemeLDAP"),
    @XmlEnumValue("http://uri.brimezo.eu/xkmsExt/v2#valSchemeNONE")
    NONE("http://uri.brimezo.eu/xkmsExt/v2#valSchemeNONE");
    private final String value;

    ValidateSchemeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans all seven constants and matches the stored URI exactly with `equals`. For example,
     * "...#valSchemeCRL" returns CRL. A URI that differs in case, or a null input, matches nothing
     * and ends in an IllegalArgumentException whose message is the input.
     */
    public static ValidateSchemeType fromValue(String v) {
        for (ValidateSchemeType c: ValidateSchemeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
