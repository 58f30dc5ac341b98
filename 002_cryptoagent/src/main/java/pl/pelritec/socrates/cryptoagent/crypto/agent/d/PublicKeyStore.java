/*
 * Keeps RSA public keys in an in-memory list; because of the Guice Singleton scope, every
 * injection of this store shares one list, so keys added anywhere are seen by all readers.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.d;

import com.google.inject.Singleton;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.f.a;

@Singleton
public class PublicKeyStore implements a {

    private List<RSAPublicKey> publicKeys = new ArrayList<>();

    @Inject
    public PublicKeyStore() {
    }

    @Override
    public List<RSAPublicKey> getPublicKeys() {
        // Returns the live list rather than a copy, so callers see later additions and can change
        // its contents directly.
        return publicKeys;
    }

    @Override
    public void addPublicKey(RSAPublicKey publicKey) {
        publicKeys.add(publicKey);
    }
}
