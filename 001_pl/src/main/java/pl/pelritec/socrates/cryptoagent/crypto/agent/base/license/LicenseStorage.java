/*
 * Read-only access to the application's license information and an optional domain.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Optional;

/**
 * Licencja aplikacji
 */
public interface LicenseStorage {

    LicenseInfo getLicenseInfo();

    Optional<String> getDomain();
}
