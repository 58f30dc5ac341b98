package pl.pelritec.socrates.cryptoagent.command.version;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

/**
 * Proste parametry dla komendy version.
 * <p>
 *     Komenda zwraca wersję modułu głównego.
 * </p>
 *
 */
public class VersionParams extends BasicParams {

    /**
     * @param requestObject obiekt json z żądaniem.
     * @param handlerMessages handlerMessages.
     */
    public VersionParams(final JsonObject requestObject, final HandlerMessages handlerMessages) {
        super(requestObject, handlerMessages);
    }

    /**
     * Zwraca parametr verbose (wartość true lub false), jeżeli nie istnieje parametr verbose to zwracana jest
     * wartość domyślna false.
     * @return wartość parametru verbose.
     */
    public boolean getVerbose() {
        // When verbose is missing, false is returned, so callers see verbose as on only if the
        // request asks for it.
        return getParameters().getBoolean("verbose", false);
    }

}
