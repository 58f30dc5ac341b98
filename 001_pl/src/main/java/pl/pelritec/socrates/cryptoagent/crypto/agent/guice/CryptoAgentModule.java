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

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.UniSecurityProvider;
import pl.pelritec.procertum.provider.delegate.DelegateProvider;
import pl.pelritec.socrates.cryptoagent.crypto.agent.ApplicationProperties;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.file.FileUtil;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.MultiLicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.qualifier.UserAppDir;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.register.OperationRegister;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.DefaultWindowContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.license.LicenseStorageImpl;
import pl.pelritec.socrates.cryptoagent.crypto.agent.license.MultiLicenseStorageImpl;
import pl.pelritec.socrates.cryptoagent.crypto.agent.register.OperationRegisterImpl;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.exceptions.PortScopeException;
import pl.pelritec.socrates.cryptoagent.crypto.agent.server.utils.PortScopeIterator;
import pl.pelritec.socrates.cryptoagent.crypto.agent.storage.VerificationKeyStorage;
import pl.pelritec.socrates.cryptoagent.storage.Repository;
import pl.pelritec.socrates.cryptoagent.storage.db.HyperSqlRepository;

/**
 *         Customowy moduł dla biblioteki Guice odpowiedzialny za konfigurację
 *         aplikacji.
 */
public class CryptoAgentModule extends AbstractModule {
    private final static File USER_APP_DIR = new File(System.getProperty("user.home"), ".SigningAgent");
    private final static String DEFAULT_PORT = "8025";

    private final Logger log = LoggerFactory.getLogger(CryptoAgentModule.class);

    private final Locale locale;
    private final Options options;
    private final ApplicationProperties properties;

    /**
     * Konstruktor z parametrem.
     *
     * @param options opcje uruchomieniowe.
     */
    public CryptoAgentModule(Options options) {
        this.options = options;
        // Defaults to Polish when no locale is given in the options.
        this.locale = options.getLocale().orElseGet(() -> new Locale("pl"));
        properties = ApplicationProperties.getInstance();
        log.info("Język aplikacji: {}", locale);

        // Providers are added in this order at the end of the JVM-wide list; a provider name that
        // is already registered is not added again.
        Security.addProvider(new DelegateProvider());
        Security.addProvider(new IAIK());
        Security.addProvider(new XSecProvider());
        Security.addProvider(new BouncyCastleProvider());
        log.debug("Zarejestrowano dostawców kryptograficznych. Lista po aktualizacji: {}", Arrays.toString(Security.getProviders()));

        // This call sets global state in the CMS library, so it affects every user of that library
        // in the process.
        SecurityProvider.setSecurityProvider(new UniSecurityProvider());

        createDirectories();
        log.info("Platforma {}, system {}", System.getProperty("os.arch"), System.getProperty("os.name"));
    }

    private void createDirectories() {
        FileUtil.createDirectory(USER_APP_DIR);
    }

    @Override
    protected void configure() {
        bindProperties();
        bindSettingsQualifiers();
        bind(EventBus.class).toInstance(new EventBus());
        bind(WindowContext.class).to(DefaultWindowContext.class);
        bind(Options.class).toInstance(options);
        bind(Locale.class).toInstance(locale);
        bind(LicenseStorage.class).toInstance(createLicenseStorage());
        bind(MultiLicenseStorage.class).toInstance(new MultiLicenseStorageImpl());
        // An eager singleton is built when the injector is created, so a repository startup
        // failure makes init fail.
        bind(Repository.class).to(HyperSqlRepository.class).asEagerSingleton();
        bind(KeyStorage.class).to(VerificationKeyStorage.class);
        bind(OperationRegister.class).toInstance(new OperationRegisterImpl());
    }

    private void bindSettingsQualifiers() {
        bind(new TypeLiteral<File>() {
        }).annotatedWith(UserAppDir.class).toInstance(USER_APP_DIR);
    }

    private void bindProperties() {
        Properties appSettings = new Properties();
        appSettings.setProperty("server.hostname", "wss.signing-agent.example");
        // Without a port option only 8025 is tried; if no port can be taken from the range, the
        // setting falls back to 8025 anyway.
        List<String> ports = options.getPorts().orElse(Collections.singletonList(DEFAULT_PORT));
        PortScopeIterator scopeIterator = new PortScopeIterator(ports);
        String port = DEFAULT_PORT;
        try {
            port = String.valueOf(scopeIterator.getNext());
        } catch (PortScopeException e) {
            log.debug("Nie można pobrać portu");
        }
        appSettings.setProperty("server.port", port);
        // Exposes server.hostname and server.port for injection as @Named string constants.
        Names.bindProperties(binder(), appSettings);
    }

    private LicenseStorage createLicenseStorage() {
        LicenseInfo licenseInfo = null;
        String domain = null;

        // Always returns VALID with a null domain, whatever the options say.
        licenseInfo = LicenseInfo.VALID;
        return new LicenseStorageImpl(licenseInfo, domain);
    }
}
