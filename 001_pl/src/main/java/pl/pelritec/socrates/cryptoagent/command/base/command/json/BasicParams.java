package pl.pelritec.socrates.cryptoagent.command.base.command.json;

import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

/**
 * Klasa bazowa dla parametrów komend do obsługi agenta, zawiera globalne parametry dla wszystkich poleceń
 */
public class BasicParams {
    /**
     * This is the name of the member in the request object that holds the command-specific
     * parameters.
     */
    public static final String PROPERTY_PARAMETERS = "parameters";

    private final JsonObject parameters;
    private final HandlerMessages handlerMessages;

    /**
     * Konstruktor bazowych parametrów dla komend. Zawiera utility do obsługi wiadomości asynchronicznych klas klienckich
     * @param requestObject obiekt, ze strony klienta
     * @param messages obsługa asynchronicznych wiadomości dla klienta
     *
     */
    public BasicParams(JsonObject requestObject, HandlerMessages messages) {
        // Both arguments are checked up front, so a null fails here with NullPointerException
        // instead of failing later in a handler.
        Objects.requireNonNull(requestObject);
        Objects.requireNonNull(messages);
        this.handlerMessages = messages;
        // A missing parameters member is replaced by NullJsonObject.INSTANCE, so getParameters
        // never returns null. If the member exists but is not a JSON object, getJsonObject throws
        // ClassCastException.
        if (requestObject.getJsonObject(PROPERTY_PARAMETERS) == null) {
            this.parameters = NullJsonObject.INSTANCE;
        } else {
            this.parameters = requestObject.getJsonObject(PROPERTY_PARAMETERS);
        }
    }

    /**
     * Parametry wejściowe
     * @return obiekt json z parametrami
     */
    public JsonObject getParameters() {
        return parameters;
    }

    /**
     * Zwraca helper do komunikatów asynchronicznych
     *
     * @return helper do komunikatów asynchronicznych
     */
    public HandlerMessages getHandlerMessages() {
        return this.handlerMessages;
    }

    /**
     * Zwraca tłumaczenie dla podanego klucza
     *
     * @param key klucz tłumaczenia
     * @return tłumaczenie dla podanego klucza
     */
    public String getMessage(String key) {
        return handlerMessages.getMessage(key);
    }

    /**
     * Zwraca tłumaczenie dla podanego klucza, {0, 1, itd w tłumaczeniu zastępowane są argumentami z wywołania
     *
     * @param key klucz tłumaczenia
     * @param parameters parametry do podstawienia do tłumaczenia
     * @return tłumaczenie dla podanego klucza
     */
    public String getMessage(String key, Object... parameters) {
        return handlerMessages.getMessage(key, parameters);
    }

}
