/*
 * Installs the delegate, IAIK, CryptoAPI (Windows only) and XSec security providers in the
 * JVM-wide provider list when a ProviderManager is constructed. For the first instance it first
 * removes any providers with those names, so the list starts from a known state. It then inserts
 * each provider that is still missing, one after another, starting at preference position 2. Debug
 * logging shows the full provider list before and after the change.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base;

import be.brarivex.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.provider.delegate.DelegateProvider;

/**
 * Zarządza instalacją niestandardowych providerów Java na potrzeby obsługi kart kryptograficznych i podpisu.
 * 
 */
@Singleton
public class ProviderManager {

    /**
     * Shared by all instances and only incremented in the shown code, so the removal step runs
     * only for the first ProviderManager constructed in this class loader.
     */
    private static int           users             = 0;

    private final Logger         log               = LoggerFactory.getLogger(ProviderManager.class);

    private final Provider       delegateProvider  = new DelegateProvider();
    private final Provider       iaikProvider      = new IAIK();
    private final Provider       cryptoAPIProvider = new CryptoAPIProvider();
    private final Provider       xSecProvider      = new XSecProvider();

    /**
     * Konstruktor.
     */
    public ProviderManager() {
        setupProviders();
    }

    private synchronized void setupProviders() {

        logProviders("Lista providerów przed inicjalizacją:");

        // Providers are matched by name, so entries installed earlier under these names, such as
        // other instances of the same classes, are removed and replaced by this instance's
        // providers.
        if (users == 0) {
            log.debug("Przywracanie początkowego stanu listy providerów");

            List<Provider> removalList = new ArrayList<>();
            for (Provider p : Security.getProviders()) {
                if (p.getName().equals(delegateProvider.getName()))
                    removalList.add(p);
                if (p.getName().equals(iaikProvider.getName()))
                    removalList.add(p);
                if (p.getName().equals(cryptoAPIProvider.getName()))
                    removalList.add(p);
                if (p.getName().equals(xSecProvider.getName()))
                    removalList.add(p);
            }

            // Removal works from a list collected beforehand rather than inside the loop over the
            // provider array.
            while (!removalList.isEmpty()) {
                Provider p = removalList.get(0);
                Security.removeProvider(p.getName());
                removalList.remove(0);
            }
        }

        log.debug("Instalowanie providerów DelegateProvider, IAIK, CryptoAPIProvider i XSec");

        users++;

        boolean foundDelegateProvider = false;
        boolean foundIAIK = false;
        boolean foundXSec = false;
        boolean foundCryptoAPI = false;

        // Checks which providers are still present, because insertProviderAt would not add a
        // provider whose name is already installed.
        for (Provider p : Security.getProviders()) {
            if (p.getName().equals(delegateProvider.getName()))
                foundDelegateProvider = true;
            else if (p.getName().equals(iaikProvider.getName()))
                foundIAIK = true;
            else if (p.getName().equals(cryptoAPIProvider.getName()))
                foundCryptoAPI = true;
            else if (p.getName().equals(xSecProvider.getName()))
                foundXSec = true;
        }

        log.debug("Instalowanie providerów:");
        log.debug("DelegateProvider: {}", BooleanUtils.toStringTrueFalse(!foundDelegateProvider));
        log.debug("IAIK: {}", BooleanUtils.toStringTrueFalse(!foundIAIK));
        log.debug("CryptoAPIProvider: {}", BooleanUtils.toStringTrueFalse(!foundCryptoAPI));
        log.debug("XSecProvider: {}", BooleanUtils.toStringTrueFalse(!foundXSec));

        // Security positions are 1-based, so insertion starts just below the top-preference
        // provider. Each insert moves the next one down: on Windows with nothing found the order
        // is delegate 2, CryptoAPI 3, IAIK 4, XSec 5; elsewhere it is delegate 2, IAIK 3, XSec 4.
        int position = 2;

        if (!foundDelegateProvider) {
            Security.insertProviderAt(delegateProvider, position++);
        }
        if (SystemUtils.IS_OS_WINDOWS && !foundCryptoAPI) {
            Security.insertProviderAt(cryptoAPIProvider, position++);
        }
        if (!foundIAIK) {
            Security.insertProviderAt(iaikProvider, position++);
        }
        if (!foundXSec) {
            Security.insertProviderAt(xSecProvider, position++);
        }

        logProviders("Lista providerów po inicjalizacji:");
    }

    private void logProviders(String msg) {
        if (log.isDebugEnabled()) {
            log.debug(msg);

            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {
                log.debug("[" + i + "] " + providers[i]);
            }
        }
    }
}
