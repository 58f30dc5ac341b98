package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

/**
 * Marker interface, used to load qualified drivers instead of standard ones.
 */
public interface QualifiedDriversFeature {
}
