/*
 * Generates an RSA or EC key pair from already validated request parameters, stores the whole pair
 * through the injected repository, and returns only the public half as Base64 text.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.agent;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import pl.pelritec.socrates.cryptoagent.command.generate.key.base.GenerateKeyParams;
import pl.pelritec.socrates.cryptoagent.command.generate.key.util.ProviderCleaner;
import pl.pelritec.socrates.cryptoagent.storage.Repository;
import pl.pelritec.socrates.cryptoagent.storage.excaption.RepositoryOperationException;

public class GenerateKeyOnStorage {
    private Repository repository;

    public GenerateKeyOnStorage(Repository repository) {
        this.repository = repository;
    }

    public String generateKeyPair(GenerateKeyParams params) throws NoSuchAlgorithmException, IOException, RepositoryOperationException {
        // Providers whose names start with the PKCS#11 prefix are unregistered first, so
        // getInstance resolves the algorithm only among the providers that remain.
        ProviderCleaner.removeProviders();
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(params.getType().toString());
        keyGen.initialize(params.getKeySize());
        KeyPair keyPair = keyGen.generateKeyPair();
        // Saving comes before encoding, so if the repository throws, the caller gets no public key
        // for a pair that was never stored.
        saveOnStorage(keyPair);
        byte[] base64Key = Base64.getEncoder().encode(keyPair.getPublic().getEncoded());
        // Base64 output contains only ASCII characters, so decoding it as US-ASCII loses nothing.
        return new String(base64Key, Charset.forName("US-ASCII"));
    }

    private void saveOnStorage(KeyPair keyPair) throws RepositoryOperationException {
        repository.save(keyPair);
    }
}
