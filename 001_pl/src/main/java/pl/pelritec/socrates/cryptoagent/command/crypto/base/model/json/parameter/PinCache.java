package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

/**
 * Parametr wejściowy poleceń używających funkcjonalności cache'owania kodów PIN
 *
 */
public class PinCache {

    private static final String PARAM_PIN_CACHE = "pinCache";
    private static final String PARAM_INVOCATIONS = "invocations";
    private static final String PARAM_TIMEOUT = "timeout";
    /**
     * @see HandlerMessages
     */
    private HandlerMessages handlerMessages;
    /**
     * Czas przez jaki kod PIN ma być przechowywany w cache'u
     */
    private Integer timeout; // w sekundach
    /**
     * Liczba wywołań metody w której pobierany jest kod PIN, po wykonaniu którch
     * kod ma zostać usunięty z cache'u
     */
    private Integer invocations;

    /**
     * @param pinCacheObject Wejściowe parametry kontrolujące cache'owanie (@nonnull)
     * @param handlerMessages Mechanizm lokalizacji komunikatów dla konkretnego handlera (@nonnull)
     * @throws ParameterException
     */
    public PinCache(JsonObject pinCacheObject, HandlerMessages handlerMessages) throws ParameterException {
        // Messages are required before parsing because every validation failure looks up a
        // localized message.
        Objects.requireNonNull(handlerMessages);
        Objects.requireNonNull(pinCacheObject);

        // Must be assigned before processJsonParameters, which uses it to build error messages.
        this.handlerMessages = handlerMessages;
        processJsonParameters(pinCacheObject);
    }

    public Integer getTimeout() {
        return timeout;
    }

    public Integer getInvocations() {
        return invocations;
    }

    /**
     * Przypsanie wejściowych parametrów cache'owania do odpowiednich pól
     *
     * @param pinCacheObject JSONowa reprezentacja parametrów cache'owania
     * @throws ParameterException
     */
    private void processJsonParameters(JsonObject pinCacheObject) throws ParameterException {
        // At least one of "invocations" or "timeout" must be present; either may be missing, so
        // the getters can return null for the absent one.
        if (!pinCacheObject.containsKey(PARAM_INVOCATIONS) && !pinCacheObject.containsKey(PARAM_TIMEOUT))
            throw new ParameterException(PARAM_PIN_CACHE).setLocalizedUserMessage(handlerMessages.getMessage("handler.general.validate.atLeastOneParameterRequired"));

        if (pinCacheObject.containsKey(PARAM_INVOCATIONS))
            try {
                // getInt throws ClassCastException when the value is not a JSON number, which is
                // mapped to a ParameterException naming the offending field. Range is not checked
                // here; zero or negative values are passed on as given.
                invocations = pinCacheObject.getInt(PARAM_INVOCATIONS);
            } catch (ClassCastException e) {
                throw new ParameterException(e, PARAM_INVOCATIONS).setLocalizedUserMessage(handlerMessages.getMessage("handler.general.validate.value.notANumber"));
            }

        if (pinCacheObject.containsKey(PARAM_TIMEOUT))
            try {
                timeout = pinCacheObject.getInt(PARAM_TIMEOUT);
            } catch (ClassCastException e) {
                throw new ParameterException(e, PARAM_TIMEOUT).setLocalizedUserMessage(handlerMessages.getMessage("handler.general.validate.value.notANumber"));
            }
    }

}
