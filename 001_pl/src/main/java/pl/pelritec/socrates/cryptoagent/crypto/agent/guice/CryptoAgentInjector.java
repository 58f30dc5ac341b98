package pl.pelritec.socrates.cryptoagent.crypto.agent.guice;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.CryptoAgentApp;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;

/**
 * Klasa bedaca fasada dla {@linkplain com.google.inject.Injector}.
 * Umozliwia okreslenie wstrzykiwanych obiektow na podstawie {@linkplain Options}
 * aktualnie uruchomionej aplikacji. Jest to realizowane przez przekazanie wybranych
 * opcji (zawartych w {@linkplain Options}) do utworzenia {@linkplain CryptoAgentModule}.
 * Ponadto {@linkplain Modules} umozliwia manipulowanie {@linkplain Module modulami}.
 */
public class CryptoAgentInjector {
    private static final Logger LOG = LoggerFactory.getLogger(CryptoAgentInjector.class);

    /**
     * Shared by the whole process and set only once by init; every later call to init throws.
     */
    private static Injector injector;

    /**
     * Inicjalizuje wstrzykiwator. Moduly, ktorych klas nie znaleziono,
     * sa pomijane.
     *
     * @param options opcje uruchomienia aplikacji
     * @throws IllegalArgumentException w przypadku ponownej inicjalizacji
     * wstrzykiwatora
     */
    public static void init(Options options) {
        // A second call to init throws instead of replacing the injector, so objects already
        // injected keep their bindings.
        if (injector != null) {
            throw new IllegalArgumentException("Obiekt został już zainicjalizowany");
        }

        Modules modules = new Modules();
        // This module needs the startup options, so it is built through its Options constructor
        // instead of the no-argument one.
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentModule", c -> c.getConstructor(Options.class)
                .newInstance(options));
        // Each module is loaded by class name, so a module whose class is missing from the
        // classpath is skipped and the application still starts without it.
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.gui.guice.CryptoAgentGuiModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.guice.CryptoAgentServerModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.add.certificate.guice.AddCertificateModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.certificate.selection.guice.CertificateSelectionModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.change.pin.guice.ChangePinModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.close.application.guice.CloseApplicationModule");
        // The version module gets the application class passed to its constructor.
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.version.guice.VersionModule", c -> c.getConstructor(Class.class)
                .newInstance(CryptoAgentApp.class));
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.generate.key.guice.GenerateKeyModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.sign.guice.SignModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.generate.csr.guice.GenerateCsrModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.wrap.key.guice.WrapKeyModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.show.certificate.guice.ShowCertificateModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.show.signature.guice.ShowSignatureModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.get.pin.info.guice.GetPinInfoModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.get.cards.info.guice.GetCardsInfoModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.set.pin.guice.SetPinModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.set.pairing.key.guice.SetPairingKeyModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.verify.signature.guice.VerifySignatureModule");

        // Modules that failed to load are absent from the list, so Guice fails later only if
        // something else needs a binding they would have supplied.
        injector = Guice.createInjector(modules.getInstances());
    }

    /**
     * Zwraca wstrzykiwator z zainicjalizowanymi modulami
     *
     * @return wstrzykiwator
     * @throws IllegalStateException w przypadku nie uruchomienia metody
     * {@linkplain #init(Options)}
     */
    public static Injector getInjector() {
        if (injector == null) {
            throw new IllegalStateException("Należy najpierw wywołać metodę init()");
        }
        return injector;
    }

    private static class Modules {
        private final List<Module> instances = new ArrayList<>();

        public Modules() {
        }

        /**
         * <p>Ułatwia tworzenie instancji obiektów klasy {@link Module}.
         * Poszczególne obiekty są przechowywane wewnętrznie i mogą zostać
         * pozyskane za pomocą {@link #getInstances()}.</p>
         * <p>Jeżeli istnieje potrzeba utworzenia instancji obiektu poprzez konstruktor
         * przyjmujący parametr, to należy skorzystać z metody {@link #addModule(String, Instaniator)}.</p>
         *
         * @param moduleClass nazwa klasy
         * @see #addModule(String, Instaniator)
         */
        public void addModule(String moduleClass) {
            // Class::newInstance needs a public no-argument constructor; any other shape ends in
            // the warning path of Instaniator and the module is skipped.
            addModule(moduleClass, Class::newInstance);
        }

        /**
         * <p>Ułatwia tworzenie instancji obiektów klasy {@link Module}.
         * Poszczególne obiekty są przechowywane wewnętrznie i mogą zostać
         * pozyskane za pomocą {@link #getInstances()}.</p>
         *
         * @param moduleClass  nazwa klasy
         * @param instaniator  obiekt, który utworzy instancje danego obiektu
         * @see #addModule(String)
         */
        public void addModule(String moduleClass, Instaniator instaniator) {
            Optional<Module> module = newInstance(moduleClass, instaniator);
            if (module.isPresent()) {
                instances.add(module.get());
            }
        }

        /**
         * Returns empty both when the class is not found and when instantiation fails; only the
         * first case is logged at debug level without a warning.
         */
        private Optional<Module> newInstance(String moduleClass, Instaniator instaniator) {
            try {
                // A class that is found but does not implement Module throws ClassCastException,
                // which nothing here catches, so init aborts.
                Module c = instaniator.getInstance(Class.forName(moduleClass));
                if (c != null) {
                    LOG.info("Załadowano moduł {}", moduleClass);
                }
                return Optional.ofNullable(c);
            } catch (ClassNotFoundException e) {
                LOG.debug("Pomijam moduł {}", moduleClass);
                LOG.trace("Nie znaleziono klasy " + moduleClass, e);
                return Optional.empty();
            }
        }

        public List<Module> getInstances() {
            // Returns a copy, so a caller cannot change the internal list.
            return new ArrayList<>(instances);
        }
    }

    @FunctionalInterface
    private interface Instaniator {
        Object newInstance(Class<?> c) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

        default Module getInstance(Class<?> c) {
            try {
                return (Module) newInstance(c);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                LOG.warn("Nie można załadować modułu {}", c);
                LOG.debug("Nie można załadować modułu " + c, e);
                return null;
            }
        }
    }
}
