package pl.pelritec.socrates.cryptoagent.command.version.guice;

import com.google.inject.Provider;

import javax.inject.Inject;
import javax.inject.Named;

import pl.pelritec.socrates.cryptoagent.command.version.ModuleVersionReader;

/**
 * Producent {@link String} z wersją modułu.
 * <p>
 *     Implementuje {@link Provider}, jest używany przez Injector.
 *     Klasa pobiera ze zmiennej mainClass wersję modułu, która jest aktualnie używana.
 * </p>
 *
 */
public class VersionProducer implements Provider<String> {

    private static final String DEV = "DEV";

    private final ModuleVersionReader moduleVersionReader = new ModuleVersionReader();

    /**
     * Field injection runs after the no-argument constructor, so mainClass must not be used until
     * get() is called.
     */
    @Inject
    @Named("main class")
    private Class mainClass;

    public VersionProducer() {

    }

    @Override
    public String get() {
        String version = moduleVersionReader.getVersion(mainClass);
        // When the reader returns null, "DEV" is used, so the bound version is never null and the
        // requireNonNull in VersionHandler holds.
        return version != null ? version : DEV;
    }

}
