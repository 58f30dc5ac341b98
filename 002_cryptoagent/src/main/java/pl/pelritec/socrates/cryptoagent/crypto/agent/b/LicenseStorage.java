package pl.pelritec.socrates.cryptoagent.crypto.agent.b;

import com.google.inject.Singleton;

import java.util.Optional;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.a;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.c.b;

/**
 * The Singleton annotation has no effect when bound with toInstance; the instance built in the
 * module is the one shared.
 */
@Singleton
public class LicenseStorage implements b {

    private a licenseInfo;
    private String domain;

    public LicenseStorage(a licenseInfo, String domain) {
        this.licenseInfo = licenseInfo;
        this.domain = domain;
    }

    @Override
    public a getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public Optional<String> getDomain() {
        // Domain is null when no JNLP codebase was found, so callers get an empty Optional.
        return Optional.ofNullable(domain);
    }

}
