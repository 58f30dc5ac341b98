/*
 * Builds the application's single Guice injector from a fixed list of module class names, loaded
 * reflectively so that a module whose class is absent or cannot be constructed is left out instead
 * of stopping startup. init must run before getInjector; a second init or an early getInjector
 * throws. The nested Modules helper collects the instances, and each is created through an
 * Instaniator that turns reflection errors into a null result, which Modules then skips.
 */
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

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.c_2;

/**
 * Klasa inicjująca moduły.
 * <p>
 * Moduły są ładowane po nazwie klasy; moduły, których klas nie znaleziono
 * lub których nie udało się utworzyć, są pomijane.
 */
public class CryptoAgentInjector {

    private static final Logger LOG = LoggerFactory.getLogger(CryptoAgentInjector.class);

    /**
     * Set by init and shared by every caller of getInjector for the rest of the process.
     */
    private static Injector injector;

    public static void init(Options options) {
        // Prevents rebuilding, which would replace an injector that earlier callers already hold.
        if (injector != null) {
            throw new IllegalArgumentException("Obiekt został już zainicjalizowany");
        }
        Modules modules = new Modules();
        // The core module has no no-argument constructor, so it is built through its Options
        // constructor with the options passed to init.
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.guice.CryptoAgentModule", c -> c.getConstructor(Options.class).newInstance(options));
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.gui.guice.CryptoAgentGuiModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.crypto.agent.server.websocket.guice.CryptoAgentServerModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.add.certificate.guice.AddCertificateModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.certificate.selection.guice.CertificateSelectionModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.change.pin.guice.ChangePinModule");
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.close.application.guice.CloseApplicationModule");
        // VersionModule is built through a constructor taking a Class, and c_2.class is passed as
        // that argument.
        modules.addModule("pl.pelritec.socrates.cryptoagent.command.version.guice.VersionModule", c -> c.getConstructor(Class.class).newInstance(c_2.class));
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

        // Only modules that loaded successfully reach Guice, in the order they were added.
        injector = Guice.createInjector(modules.getInstances());
    }

    public static Injector getInjector() {
        if (injector == null) {
            throw new IllegalStateException("Należy najpierw wywołać metodę init()");
        }
        return injector;
    }

    /**
     * Klasa pomocnicza przechowująca listę załadowanych modułów.
     */
    private static class Modules {

        private final List<Module> instances = new ArrayList<>();

        public void addModule(String module) {
            // Default strategy: Class.newInstance, which needs an accessible no-argument
            // constructor.
            addModule(module, Class::newInstance);
        }

        public void addModule(String module, Instaniator instaniator) {
            // An empty result means the class was missing or could not be built; nothing is added,
            // and init goes on with the remaining names.
            Optional<Module> optional = newInstance(module, instaniator);
            if (optional.isPresent()) {
                instances.add(optional.get());
            }
        }

        private Optional<Module> newInstance(String module, Instaniator instaniator) {
            try {
                // A missing class raises ClassNotFoundException, handled below; construction
                // errors have already become null inside getInstance.
                Module instance = instaniator.getInstance(Class.forName(module));
                // A null here comes from getInstance after a reflection failure, which has already
                // logged a warning.
                if (instance != null) {
                    LOG.info("Załadowano moduł {}", module);
                }
                return Optional.ofNullable(instance);
            } catch (ClassNotFoundException e) {
                LOG.debug("Pomijam moduł {}", module);
                LOG.trace("Nie znaleziono klasy " + module, e);
                return Optional.empty();
            }
        }

        public List<Module> getInstances() {
            // Returns a copy, so later addModule calls cannot change a list already handed out.
            return new ArrayList<>(instances);
        }
    }

    /**
     * Lets a caller choose how a module class is constructed, including constructors with
     * arguments, while getInstance handles the reflection errors.
     */
    @FunctionalInterface
    private interface Instaniator {

        Object newInstance(Class<?> module)
                throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

        /**
         * Casts the created object to Module and maps any of the four reflection exceptions to
         * null, logging the class at warn and the cause at debug.
         */
        default Module getInstance(Class<?> module) {
            try {
                return (Module) newInstance(module);
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                LOG.warn("Nie można załadować modułu {}", module);
                LOG.debug("Nie można załadować modułu " + module, e);
                return null;
            }
        }
    }
}
