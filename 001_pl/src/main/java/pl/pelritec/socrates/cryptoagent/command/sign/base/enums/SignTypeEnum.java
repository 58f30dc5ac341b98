/*
 * Parses a case-insensitive string into a signature packaging type and sorts the types into
 * internal and external ones. Lookup throws IllegalArgumentException for null or unknown input.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base.enums;

public enum SignTypeEnum {

    /**
     * Podpis wewnętrzny (implicit).
     */
    IMPLICIT("implicit"),
    /**
     * Podpis wewnętrzny (enveloping).
     */
    ENVELOPING("enveloping"),
    /**
     * Podpis zewnętrzny (explicit).
     */
    EXPLICIT("explicit"),
    /**
     * Podpis zewnętrzny (detached).
     */
    DETACHED("detached"),
    /**
     * Podpis wewnętrzny (enveloped).
     */
    ENVELOPED("enveloped"),;

    private String value;

    SignTypeEnum(String value) {
        this.value = value;
    }

    public static SignTypeEnum fromString(String value) {
        for (SignTypeEnum signTypeEnum : SignTypeEnum.values()) {
            if (signTypeEnum.value.equalsIgnoreCase(value)) {
                return signTypeEnum;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    /**
     * Both external types count as explicit. IMPLICIT, ENVELOPING and ENVELOPED give false, and
     * CAdES signing treats false as meaning the content is embedded in the signature.
     */
    public boolean isExplicit() {
        return this == EXPLICIT || this == DETACHED;
    }

}
