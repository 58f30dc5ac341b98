/*
 * Pairs a current and a new secure code, rejecting null for either in the constructor, and lets
 * both be wiped together through clear.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base;

import java.util.Objects;

/**
 * Holder of new and current secure codes.
 */
public class ChangeSecureCode {
    private final SecureCode currentCode;
    private final SecureCode newCode;

    public ChangeSecureCode(SecureCode currentCode, SecureCode newCode) {
        Objects.requireNonNull(currentCode);
        Objects.requireNonNull(newCode);
        this.currentCode = currentCode;
        this.newCode = newCode;
    }

    public SecureCode getCurrentCode() {
        return currentCode;
    }

    public SecureCode getNewCode() {
        return newCode;
    }

    /**
     * Clear internal arrays which hold secure codes.
     */
    public void clear() {
        // Delegates to each SecureCode; the references stay in place, so the getters still return
        // the same objects, now cleared.
        currentCode.clear();
        newCode.clear();
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 * (31 + h(current)) + h(new); for example, hashes 2 and 3
        // give 31 * 33 + 3 = 1026. Order matters, so swapping the codes changes the hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((currentCode == null) ? 0 : currentCode.hashCode());
        result = prime * result + ((newCode == null) ? 0 : newCode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equal only when the current codes are equal to each other and the new codes are equal to
        // each other, each pair compared with SecureCode.equals.
        ChangeSecureCode other = (ChangeSecureCode) obj;
        if (currentCode == null) {
            if (other.currentCode != null) {
                return false;
            }
        } else if (!currentCode.equals(other.currentCode)) {
            return false;
        }
        if (newCode == null) {
            if (other.newCode != null) {
                return false;
            }
        } else if (!newCode.equals(other.newCode)) {
            return false;
        }
        return true;
    }

}
