package pl.pelritec.procertum;

import java.util.Properties;

/**
 * Ustawienia skladania podpisu. Klucze nieustawione sa odczytywane z {@code CommonProperties}.
 */
public class SignProperties extends BaseProperties {

    /**
     * Fixed serial version, so serialized settings stay readable as long as no fields are added.
     */
    private static final long serialVersionUID = 1L;

    public SignProperties() {
    }

    public SignProperties(Properties defaults) {
        super(defaults);
    }
}
