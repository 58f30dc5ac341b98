package pl.pelritec.procertum.internal;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatyczna konfiguracja biblioteki: wczytuje plik ustawien {@value #CONFIG_RESOURCE} z
 * classpath (jesli jest) do {@link CommonProperties}.
 */
public class AutoConfigurator {

    private static final Logger log = LoggerFactory.getLogger(AutoConfigurator.class);

    /** Nazwa zasobu z ustawieniami biblioteki. */
    public static final String CONFIG_RESOURCE = "procertum.properties";

    public AutoConfigurator() {
        // Looked up through this class's class loader. A missing resource is not an error.
        InputStream in = AutoConfigurator.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE);
        if (null == in) {
            log.debug("Brak pliku ustawien {} - uzywane sa wartosci domyslne", CONFIG_RESOURCE);
            return;
        }
        try {
            // Keys from the file overwrite the same keys in the shared singleton on every
            // construction.
            CommonProperties.getInstance().load(in);
            log.debug("Wczytano ustawienia z {}", CONFIG_RESOURCE);
        } catch (IOException e) {
            log.warn("Blad odczytu pliku ustawien " + CONFIG_RESOURCE, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // A failure to close is logged only at trace, because loading has already
                // finished.
                log.trace("", e);
            }
        }
    }
}
