package pl.pelritec.socrates.cryptoagent.command.version;

import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler dla komendy {@value #COMMAND_NAME}, komenda zwraca wersję modułu aplikacji CryptoAgent.
 *
 */
public class VersionHandler extends AbstractHandler {

    /**
     * Nazwa komendy, przekazywana w obiekcie json.
     */
    private static final String COMMAND_NAME = "version";
    /**
     * Nazwa pola, do którego przypisywana będzie wersja modułu.
     */
    private static final String PROPERTY_VERSION = "version";
    /**
     * Nazwa pola, do którego zostaną przypisane {@link System#getProperties()}.
     */
    private static final String PROPERTY_SYSTEM_PROPERTIES = "system-properties";
    /**
     * Domyślna wartość pola version.
     */
    private static final String DEFAULT_VERSION_VALUE = "unknown";
    /**
     * Wersja głównego modułu.
     */
    private final String version;

    /**
     * @param version wersja aplikacji
     * @param locale locale
     * @param windowContext windowContext
     * @param options options
     */
    @Inject
    public VersionHandler(@Named("app version") final String version, final Locale locale, final WindowContext windowContext, final Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        // Null is rejected right here at construction, but an empty or blank version still gets
        // through and is replaced later in processRequest.
        this.version = Objects.requireNonNull(version);
    }

    /**
     * The response always has a version field, and system-properties is added only when verbose is
     * true, e.g. {"version":"DEV"} when verbose is off.
     */
    @Override
    public JsonObject processRequest(final JsonCommandObject commandObject) {
        // parametry wywołania komendy.
        VersionParams params = new VersionParams(commandObject.getObject(), getHandlerMessages());
        // JsonObjectBuilder dla wiadomości.
        JsonObjectBuilder versionResponseBuilder = Json.createObjectBuilder();
        // jako pierwsze dołączone zostanie pole wersji modułu.
        versionResponseBuilder.add(PROPERTY_VERSION, StringUtils.isBlank(version) ? DEFAULT_VERSION_VALUE : version);
        if (params.getVerbose()) {
            // jeżeli parametr verbose ma wartość true, dołączany jest JsonObjectBuilder z system properties.
            versionResponseBuilder.add(PROPERTY_SYSTEM_PROPERTIES, getSystemPropertiesAsJsonBuilder());
        }
        return versionResponseBuilder.build();
    }

    /**
     * Zwraca system properties w postaci {@link JsonObjectBuilder}.
     * <p>
     *     Wykorzystywana jest metoda {@code forEach} i każda właściwość jest dodawana do
     *     {@link JsonObjectBuilder} w postaci: {@link String}-{@link String}, wykorzystywane jest
     *     {@link String#valueOf(Object)}.
     * </p>
     * @return system properties w postaci JsonObjectBuilder.
     */
    private JsonObjectBuilder getSystemPropertiesAsJsonBuilder() {
        JsonObjectBuilder systemPropertiesObjectBuilder = Json.createObjectBuilder();
        // Keys and values go through String.valueOf, so a value that is not a String is stored as
        // its toString text and never as null.
        System.getProperties().forEach((k, v) -> systemPropertiesObjectBuilder.add(String.valueOf(k), String.valueOf(v)));
        return systemPropertiesObjectBuilder;
    }

}
