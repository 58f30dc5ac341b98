package pl.pelritec.socrates.cryptoagent.command.version.guice;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import java.util.Objects;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.version.VersionHandler;

/**
 * Moduł {@link com.google.inject.Injector} dla {@link VersionHandler} zawierający zależności:
 * <ul>
 *     <li>{@link VersionProducer} - dostarcza wersję modułu</li>
 * </ul>
 *
 */
public class VersionModule extends AbstractModule {

    /**
     * Klasa główna modułu, używana do odczytania jego wersji.
     */
    private Class mainClass;

    /**
     * Ustawiona zostaje klasa "main" z modułu. Jest ona później używana do pozyskania wersji modułu.
     * @param mainClass mainclass.
     */
    public VersionModule(Class mainClass) {
        // This instance is bound under the name "main class" and later injected into
        // VersionProducer, so it has to be non-null.
        this.mainClass = Objects.requireNonNull(mainClass);
    }

    @Override
    protected void configure() {
        // ustawiony multibinder dla CommandHandler
        Multibinder<CommandHandler> multibinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        // mainClass ustawione dla adnotacji
        bind(Class.class).annotatedWith(Names.named("main class")).toInstance(mainClass);
        // handler, który będzie używany w konfiguracji
        multibinder.addBinding().to(VersionHandler.class);
        // TypeLiteral<String> - getInstance(Key.get(String.class, Names.named("app version")))
        this.bind(new TypeLiteral<String>(){}).annotatedWith(Names.named("app version")).toProvider(VersionProducer.class);
    }
}
