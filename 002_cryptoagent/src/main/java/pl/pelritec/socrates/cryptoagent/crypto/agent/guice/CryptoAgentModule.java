/*
 * Guice module that first prepares the process-wide crypto environment in its constructor and then
 * supplies the application's core bindings. The constructor picks the locale, registers security
 * providers, sets the CMS security provider and creates the per-user data directory, all before
 * Guice calls configure. configure binds the event bus, options, locale, license storage, key
 * store and operation status, plus named host and port strings. The license is looked up for the
 * JNLP code base host; without the JNLP service the application gets NO_LICENSE and a null domain.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.guice;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import iaik.cms.SecurityProvider;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.security.Security;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.k.c;
import pl.pelritec.socrates.cryptoagent.crypto.agent.a_2;
import pl.pelritec.socrates.cryptoagent.crypto.agent.b.LicenseInfoClient;
import pl.pelritec.socrates.cryptoagent.crypto.agent.b.LicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.b;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.g;

/**
 * Moduł inicjalizujący klasy aplikacji.
 */
public class CryptoAgentModule extends AbstractModule {

    // Katalog danych aplikacji w katalogu domowym użytkownika
    private static final File USER_APP_DIR = new File(System.getProperty("user.home"), ".ExampleCryptoAgent");

    /**
     * Used when the options list no ports, and as the fallback when the port pool cannot supply
     * one.
     */
    private static final String DEFAULT_PORT = "8025";

    private final Logger log = LoggerFactory.getLogger(CryptoAgentModule.class);

    private final Locale locale;
    private final a_2 properties;
    private final Options options;

    public CryptoAgentModule(Options options) {
        this.options = options;
        // Falls back to Polish when the options carry no locale.
        locale = options.getLocale().orElseGet(() -> new Locale("pl"));
        properties = a_2.getInstance();

        log.info("Język aplikacji: {}", locale);

        // Inicjalizacja i konfiguracja dostawców kryptograficznych
        java.security.Security.addProvider(new pl.pelritec.procertum.k.a.a());
        // Security.addProvider appends each provider to the end of the list and skips one whose
        // name is already installed, so order here sets lookup preference.
        java.security.Security.addProvider(new IAIK());
        java.security.Security.addProvider(new XSecProvider());
        java.security.Security.addProvider(new BouncyCastleProvider());

        log.debug("Zarejestrowano dostawców kryptograficznych. Lista po aktualizacji: {}",
                Arrays.toString(Security.getProviders()));

        // zarejestruj domyślnego providera klasy obiektowego pakietu kryptograficznego.
        SecurityProvider.setSecurityProvider(new c());

        // Created in the constructor, so the directory exists before anything injects the bound
        // USER_APP_DIR.
        createDirectories();

        log.info("Platforma {}, system {}", System.getProperty("os.arch"), System.getProperty("os.name"));
    }

    private void createDirectories() {
        pl.pelritec.socrates.cryptoagent.crypto.agent.base.b.a.createDirectory(USER_APP_DIR);
    }

    @Override
    protected void configure() {
        bindProperties();
        bindSettingsQualifiers();

        // A single EventBus instance, so every component posting or subscribing uses the same bus.
        bind(EventBus.class).toInstance(new EventBus());
        bind(g.class).to(b.class);
        bind(Options.class).toInstance(options);
        bind(Locale.class).toInstance(locale);

        // createLicenseStorage runs while configure runs, so the license lookup happens once when
        // the injector is built.
        bind(pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.b.class).toInstance(createLicenseStorage());
        // Created as soon as the injector is built, not on first use.
        bind(pl.pelritec.socrates.cryptoagent.c.c.class).to(pl.pelritec.socrates.cryptoagent.c.a.a.class)
                .asEagerSingleton();

        // No scope is set here; the Singleton annotation on PublicKeyStore makes all injections
        // share one key list.
        bind(pl.pelritec.socrates.cryptoagent.crypto.agent.base.f.a.class).to(pl.pelritec.socrates.cryptoagent.crypto.agent.d.PublicKeyStore.class);
        bind(pl.pelritec.socrates.cryptoagent.crypto.agent.base.e.a.class).toInstance(new pl.pelritec.socrates.cryptoagent.crypto.agent.c.OperationStatus());
    }

    private void bindSettingsQualifiers() {
        bind(new TypeLiteral<File>(){}).annotatedWith(pl.pelritec.socrates.cryptoagent.crypto.agent.base.d.a.class).toInstance(USER_APP_DIR);
    }

    private void bindProperties() {
        Properties properties = new Properties();
        properties.setProperty("server.hostname", "ws.host.example");
        // Example: with no ports option the list is just the single entry 8025.
        List<String> ports = options.getPorts().orElse(Collections.singletonList(DEFAULT_PORT));
        pl.pelritec.socrates.cryptoagent.crypto.agent.server.b.b
                portPool = new pl.pelritec.socrates.cryptoagent.crypto.agent.server.b.b(ports);
        String port;
        try {
            // If the pool throws instead of giving a port, 8025 is used, so server.port is set on
            // both paths.
            port = String.valueOf(portPool.getNext());
        } catch (pl.pelritec.socrates.cryptoagent.crypto.agent.server.a.a ex) {
            log.debug("Nie można pobrać portu");
            port = DEFAULT_PORT;
        }
        properties.setProperty("server.port", port);
        // Each property becomes a Named String binding, e.g. Named server.port injects the text
        // 8025.
        Names.bindProperties(binder(), properties);
    }

    private pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.b createLicenseStorage() {
        pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.a licenseInfo;
        String domain = null;
        try {
            // Throws UnavailableServiceException when the application was not started through
            // JNLP, handled below.
            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            domain = basicService.getCodeBase().getHost();
            int licenseType = Integer.valueOf(this.properties.getProperty("license.type"));
            // The license.type property and the code base host are sent to the license service.
            licenseInfo = new LicenseInfoClient().getLicenseInfo(domain, licenseType);
        } catch (UnavailableServiceException e) {
            log.error("Could not get license info. Application probably was not started from jnlp file.", e);
            // On this path domain stays null, so LicenseStorage receives no domain.
            licenseInfo = pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.a.NO_LICENSE;
        }

        return new LicenseStorage(licenseInfo, domain);
    }

}
