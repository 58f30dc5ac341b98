package pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;

/**
 * Pojedynczy wpis w cache
 *
 */
public class PinCacheEntry {

    // Kod PIN
    private SecureCode pin;
    /*
    Maksymalna liczba wywołań metody pobierającej kod PIN, po których wpis w cache'u zostanie usunięty
     */
    private Integer keepEntryInCacheForInvocationsAmount;
    /*
    Licznik wywołań metody pobierającej kod PIN
     */
    private int invocationsCounter;

    public PinCacheEntry(SecureCode pin, Integer invocations) {
        this.pin = pin;
        this.keepEntryInCacheForInvocationsAmount = invocations;
    }

    public SecureCode getPin() {
        // Every read counts as one invocation, including the read done just to clear the PIN on
        // removal.
        invocationsCounter++;
        return pin;
    }

    public boolean invocationsExceeded() {
        if (keepEntryInCacheForInvocationsAmount == null) return false;

        // With a limit of 2, the second read makes this true, so the entry serves exactly two
        // reads. A null limit means no read limit.
        return invocationsCounter >= keepEntryInCacheForInvocationsAmount;
    }
}
