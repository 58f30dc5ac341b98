package pl.pelritec.socrates.cryptoagent.crypto.agent.server.exceptions;

/**
 * Brak wolnego portu w podanym zakresie
 */
public class PortScopeException extends Exception {

    public PortScopeException(String message) {
        super(message);
    }
}
