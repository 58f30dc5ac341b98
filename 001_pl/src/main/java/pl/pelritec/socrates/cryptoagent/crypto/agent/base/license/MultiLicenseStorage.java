package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Optional;

/**
 * Licencje stron, z których przychodzą połączenia
 */
public interface MultiLicenseStorage {

    /**
     * @param origin nagłówek Origin połączenia
     * @return zapamiętana licencja strony lub pusty, gdy jej jeszcze nie sprawdzono
     */
    Optional<LicenseInfo> getLicenseInfo(String origin);

    /**
     * Sprawdza licencję strony w usłudze licencyjnej i ją zapamiętuje.
     *
     * @param origin nagłówek Origin połączenia
     */
    void checkAndStore(String origin);
}
