package pl.pelritec.procertum.cmsenc;

/**
 *
 * Typ koperty
 * EXPLICIT - zaszyfrowane dane zawarte są w zewnętrznym EncryptedContentInfo
 * IMPLICIT - zaszyfrowane dane zawarte są w nowym EncryptedContentInfo wewnątrz obiektu EnvelopedData
 * 
 */
public enum EnvelopeType {
    /**
     * The ciphertext is written to a separate stream, and the EnvelopedData carries no content.
     */
    EXPLICIT,
    /**
     * The ciphertext is carried inside the EnvelopedData. Decryption tells the two apart only by
     * whether EncryptedContentInfo has content.
     */
    IMPLICIT
}
