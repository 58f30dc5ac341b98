package pl.pelritec.socrates.cryptoagent.command.sign.base.enums;

/**
 * The constants carry no string value, so callers map them by name.
 */
public enum CommitmentTypeIndication {
    /**
     * Oznacza zatwierdzenie.
     */
    PROOF_OF_APPROVAL,
    /**
     * Oznacza utworzenie/przygotowanie.
     */
    PROOF_OF_CREATION,
    /**
     * Oznacza doreczenie.
     */
    PROOF_OF_DELIVERY,
    /**
     * Oznacza pochodzenie.
     */
    PROOF_OF_ORIGIN,
    /**
     * Oznacza otrzymanie.
     */
    PROOF_OF_RECEIPT,
    /**
     * Oznacza wyslanie.
     */
    PROOF_OF_SENDER
}
