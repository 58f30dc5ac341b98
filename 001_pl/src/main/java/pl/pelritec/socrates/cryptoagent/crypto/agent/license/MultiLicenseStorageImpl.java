package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.ApplicationProperties;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.MultiLicenseStorage;

/**
 * Licencje stron sprawdzane w usłudze licencyjnej osobno dla każdego nagłówka Origin.
 */
public class MultiLicenseStorageImpl implements MultiLicenseStorage {

    private static final Logger LOG = LoggerFactory.getLogger(MultiLicenseStorageImpl.class);

    private final Map<String, LicenseInfo> licenses = new ConcurrentHashMap<>();

    @Override
    public Optional<LicenseInfo> getLicenseInfo(String origin) {
        // A null origin gives empty here, because ConcurrentHashMap rejects a null key.
        return Optional.ofNullable(origin).map(licenses::get);
    }

    @Override
    public void checkAndStore(String origin) {
        // The licence is looked up by host only, but the result is stored under the full origin.
        // Origins that differ only in scheme or port are therefore checked and stored separately.
        String domain = URI.create(origin).getHost();
        // license.type must hold an integer, otherwise parseInt throws NumberFormatException.
        int licenseType = Integer.parseInt(ApplicationProperties.getInstance().getProperty("license.type"));
        LicenseInfo licenseInfo = new LicenseInfoClient().getLicenseInfo(domain, licenseType);
        LOG.info("Licencja domeny {}: {}", domain, licenseInfo);
        // Replaces any earlier result for this origin.
        licenses.put(origin, licenseInfo);
    }
}
