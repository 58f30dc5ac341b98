package pl.pelritec.socrates.cryptoagent.command.crypto.base.exception;

/**
 * Karta nie jest jedną z obsługiwanych.
 *
 */
public class UnsupportedCardException extends Exception {

    /**
     * Fixed so the serialized form stays compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedCardException(String message) {
        super(message);
    }
}
