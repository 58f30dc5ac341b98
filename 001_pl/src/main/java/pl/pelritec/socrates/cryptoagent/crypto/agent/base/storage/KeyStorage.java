package pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage;

import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * Klucze publiczne sparowanych stron
 */
public interface KeyStorage {

    List<RSAPublicKey> getPublicKeys();

    /**
     * SetPairingKeyHandler calls this only after the user confirms the key digest.
     */
    void addPublicKey(RSAPublicKey publicKey);
}
