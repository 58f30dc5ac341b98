package pl.pelritec.procertum;

import java.util.Properties;

/**
 * Ustawienia weryfikacji podpisu. Klucze nieustawione sa odczytywane z {@code CommonProperties}.
 */
public class VerifyProperties extends BaseProperties {

    /**
     * Fixed serial version, so serialized settings stay readable as long as no fields are added.
     */
    private static final long serialVersionUID = 1L;

    public VerifyProperties() {
    }

    public VerifyProperties(Properties defaults) {
        super(defaults);
    }
}
