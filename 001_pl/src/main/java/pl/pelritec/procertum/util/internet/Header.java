package pl.pelritec.procertum.util.internet;

/**
 * Naglowek MIME: nazwa i wartosc, zapisywany jako "Nazwa: wartosc".
 */
public class Header {

    private final String name;
    private final String value;

    /**
     * No null check: a null name or value prints as "null" in toString.
     */
    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // One space follows the colon; no line terminator is added.
        return name + ": " + value;
    }
}
