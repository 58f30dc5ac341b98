package pl.pelritec.socrates.cryptoagent.crypto.agent.base.option;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Opcje uruchomienia aplikacji
 */
public interface Options {

    Optional<Locale> getLocale();

    boolean isSystemTrayEnabled();

    boolean isPairingEnabled();

    /**
     * Entries are single ports like "8025" or ranges like "8025-8030", the form that
     * PortScopeIterator reads.
     */
    Optional<List<String>> getPorts();

    boolean useDefaultDatabase();

    boolean useXkmsConnection();

    boolean useLocalCertificateStorage();
}
