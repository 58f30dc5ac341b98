package pl.pelritec.socrates.cryptoagent.storage.excaption;

/**
 * Błąd operacji na magazynie
 */
public class RepositoryOperationException extends Exception {

    public RepositoryOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
