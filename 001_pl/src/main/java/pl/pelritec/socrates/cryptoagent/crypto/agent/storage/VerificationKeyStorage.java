/*
 * Keeps RSA public keys in memory as a Guice singleton, so every injection point shares one list.
 * Keys are only appended here and never removed.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.storage;

import com.google.inject.Singleton;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;

@Singleton
public class VerificationKeyStorage implements KeyStorage {

    private List<RSAPublicKey> publicKeys = new ArrayList<>();

    @Inject
    public VerificationKeyStorage() {

    }

    @Override
    public List<RSAPublicKey> getPublicKeys() {
        // Returns the backing list itself rather than a copy, so callers see later additions and
        // can change its contents.
        return publicKeys;
    }

    @Override
    public void addPublicKey(RSAPublicKey publicKey) {
        publicKeys.add(publicKey);
    }
}
