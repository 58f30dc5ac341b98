package pl.pelritec.socrates.cryptoagent.command.base.handler;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;

/**
 * Interfejs klas bazowych dla poleceń {@link JsonCommandObject}
 */
public interface CommandHandler {

    /**
     * Nazwa polecenia, które obsługuje
     * @return nazwa polecenia
     */
    String getName();


    /**
     * Obsługuje polecenie
     * @param jsonCommandObject polecenie do obsłużenia
     * @return obiekt json z odpowiedzią na polecenie
     */
    JsonObject process(JsonCommandObject jsonCommandObject);
}
