package pl.pelritec.socrates.cryptoagent.command.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Odczytuje wersję modułu zapisaną przez budowanie w zasobie {@value #VERSION_RESOURCE}.
 */
public class ModuleVersionReader {

    private static final String VERSION_RESOURCE = "/pl/pelritec/socrates/cryptoagent/command/version/version.properties";
    private static final String VERSION_KEY = "version";

    private final Logger log = LoggerFactory.getLogger(ModuleVersionReader.class);

    /**
     * @param mainClass klasa główna modułu, przez której ładowacz klas czytany jest zasób
     * @return wersja modułu, null jeśli budowanie jej nie zapisało (np. uruchomienie ze źródeł)
     */
    public String getVersion(Class<?> mainClass) {
        // The leading slash makes the path absolute rather than relative to the class's package.
        // It is resolved through the class's loader.
        try (InputStream in = mainClass.getResourceAsStream(VERSION_RESOURCE)) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(in);
            String version = properties.getProperty(VERSION_KEY);
            // An unfiltered resource still holds the build's placeholder.
            return version == null || version.startsWith("${") ? null : version;
        } catch (IOException e) {
            // A read error is logged only at debug level and treated as an unknown version.
            log.debug("Nie można odczytać wersji modułu", e);
            return null;
        }
    }
}
