/*
 * Maps a case-insensitive mode string such as "add_sign" to a signing mode. The predicates let
 * callers branch on the mode. AUTO has its own predicate, but no other predicate is true for it.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base.enums;

public enum SignModeEnum {
        SIGN("sign"),
        AUTO("auto"),
        ADD_SIGN("add_sign"),
        COUNTER_SIGN("counter_sign");

    private String value;

    SignModeEnum(String value) {
        this.value = value;
    }

    /**
     * The lookup ignores case, so "SIGN" and "sign" both give SIGN. Null or unknown input throws
     * IllegalArgumentException.
     */
    public static SignModeEnum fromString(String value) {
        for (SignModeEnum signModeEnum : SignModeEnum.values()) {
            if (signModeEnum.value.equalsIgnoreCase(value)) {
                return signModeEnum;
            }
        }
        throw new IllegalArgumentException("Przekazano nie obsługiwaną wartość: " + value);
    }

    public boolean isSign() {
        return this == SIGN;
    }

    public boolean isAuto() {
        return this == AUTO;
    }

    public boolean isAddSign() {
        return this == ADD_SIGN;
    }

    public boolean isCounterSign() {
        return this == COUNTER_SIGN;
    }
}
