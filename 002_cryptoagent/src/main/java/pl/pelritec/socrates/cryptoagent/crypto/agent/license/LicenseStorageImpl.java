package pl.pelritec.socrates.cryptoagent.crypto.agent.license;

import com.google.inject.Singleton;

import java.util.Optional;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStorage;

/**
 * The Singleton annotation has no effect when bound with toInstance; the instance built in the
 * module is the one shared.
 */
@Singleton
public class LicenseStorageImpl implements LicenseStorage {

    /**
     * Both fields are set only in the constructor; no method changes them afterwards.
     */
    private LicenseInfo licenseInfo;
    private String domain;

    public LicenseStorageImpl(LicenseInfo licenseInfo, String domain) {
        this.licenseInfo = licenseInfo;
        this.domain = domain;
    }

    @Override
    public LicenseInfo getLicenseInfo() {
        // Returned as given; nothing here puts NO_LICENSE in place of null.
        return licenseInfo;
    }

    @Override
    public Optional<String> getDomain() {
        // Domain is null when no JNLP codebase was found, so callers get an empty Optional.
        return Optional.ofNullable(domain);
    }

}
