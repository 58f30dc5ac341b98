package pl.pelritec.socrates.cryptoagent.storage;

import java.security.KeyPair;

import pl.pelritec.socrates.cryptoagent.storage.excaption.RepositoryOperationException;

/**
 * Lokalny magazyn kluczy aplikacji
 */
public interface Repository {

    /**
     * HyperSqlRepository inserts a new row on each call, so saving the same pair twice stores it
     * twice.
     */
    void save(KeyPair keyPair) throws RepositoryOperationException;
}
