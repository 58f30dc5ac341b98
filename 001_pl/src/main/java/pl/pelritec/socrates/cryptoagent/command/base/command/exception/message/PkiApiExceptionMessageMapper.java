package pl.pelritec.socrates.cryptoagent.command.base.command.exception.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

/**
 * One shared instance is used. The mapping is read from the classpath once, in the constructor.
 */
@Singleton
public class PkiApiExceptionMessageMapper {


    private static final String PROPERTIES_FILE_NAME = "pki-api-messages.properties";

    private Properties properties = new Properties();

    /**
     * Construction fails if the properties file is missing from the classpath. In that case the
     * stream is null and loading throws, so the mapper never ends up holding an empty map.
     */
    public PkiApiExceptionMessageMapper() throws IOException {
        loadProperties();
    }

    /**
     * Zwraca klucz wiadomości dla wiadomości zwróconej przez XKMS
     *
     * @param message wiadomość zwrócona przez xkms
     * @return klucz wiadomości, null jeśli nie znaleziono pasującego klucza
     */
    public String getMessageKey(String message) {
        // The whole XKMS message text is the lookup key and must match exactly.
        return properties.getProperty(message);
    }

    /**
     * Ładuje plik properties z mapowaniem wiadomość z pki - klucz do wiadomości
     *
     * @throws IOException jeśli wystąpi problem z odczytem pliku properties
     */
    private void loadProperties() throws IOException {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE_NAME)) {
            // Properties.load reads the stream as ISO-8859-1, so any other characters in the file
            // must be written as unicode escapes.
            properties.load(is);
        }
    }
}
