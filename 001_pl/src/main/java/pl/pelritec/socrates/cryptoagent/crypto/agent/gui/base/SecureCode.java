package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holder of a secure code (PIN, PUK). It keeps the array it is given, so {@link #clear()} wipes the
 * caller's buffer; the copy constructor gives a holder with a buffer of its own.
 */
public class SecureCode {
    private final char[] pin;

    public SecureCode(char[] pin) {
        this.pin = Objects.requireNonNull(pin);
    }

    public SecureCode(SecureCode secureCode) {
        this(secureCode.pin.clone());
    }

    /**
     * Returns the live buffer, not a copy. Writes through it change this holder, and clear wipes
     * what the caller holds.
     */
    public char[] getPin() {
        return pin;
    }

    /**
     * Clear internal array which holds secure code.
     */
    public void clear() {
        // Wipes the array in place, so every holder sharing the array sees the wipe.
        Arrays.fill(pin, '\0');
    }

    @Override
    public int hashCode() {
        // The hash depends on the contents, so it changes after clear. Do not keep a holder in a
        // hash set across a clear.
        return Arrays.hashCode(pin);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(pin, ((SecureCode) obj).pin);
    }

}
