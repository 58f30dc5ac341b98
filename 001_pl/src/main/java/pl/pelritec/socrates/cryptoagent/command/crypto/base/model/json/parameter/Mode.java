package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

/**
 * Miejsce zapisu generowanych kluczy: karta albo magazyn aplikacji.
 *
 */
public enum Mode {
    CARD,
    STORAGE
}
