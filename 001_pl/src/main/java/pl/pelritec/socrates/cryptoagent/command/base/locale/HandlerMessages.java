package pl.pelritec.socrates.cryptoagent.command.base.locale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Pomocnicza klasa do obsługi wiadomości asynchronicznych z poleceń
 */
public class HandlerMessages {
    private final Logger log = LoggerFactory.getLogger(HandlerMessages.class);

    private static final String handlerKeyPrefix = "handler.";
    private static final String generalHandlerKeyPrefix = "handler.general.";
    private static final String handlerClassNamePostfix = "Handler";
    private static final String defaultOperationMessageKey = "operation.message";

    public static final String OPERATION_ABORTED_BY_USER = generalHandlerKeyPrefix + "operation.abortedByUser";
    public static final String BAD_PIN = generalHandlerKeyPrefix + "operation.badPin";
    public static final String PIN_LOCKED = generalHandlerKeyPrefix + "operation.pinLocked";
    public static final String CARD_ERROR = generalHandlerKeyPrefix + "operation.cardError";
    public static final String CARD_NOT_FOUND = generalHandlerKeyPrefix + "operation.cardNotFound";
    public static final String GENERAL_OPERATION_ERROR = generalHandlerKeyPrefix + "operation.generalError";
    public static final String NO_CARDS_DETECTED = generalHandlerKeyPrefix + "operation.noCardsDetected";

    public static final String ILLEGAL_CARD_TYPE = generalHandlerKeyPrefix + "card.illegalType";
    public static final String CARD_READING_ERROR = generalHandlerKeyPrefix + "card.readingError";
    public static final String CARD_SERIAL_NUMBER_NOT_SPECIFIED = generalHandlerKeyPrefix + "card.serialNumberNotSpecified";
    public static final String TOKEN_INFO_NOT_FOUND = generalHandlerKeyPrefix + "card.tokenInfoNotFound";

    public static final String AT_LEAST_ONE_PARAMETER_REQUIRED = generalHandlerKeyPrefix + "validate.atLeastOneParameterRequired";
    public static final String INCORRECT_PIN_LENGTH = generalHandlerKeyPrefix + "validate.incorrectPinLength";
    public static final String INCORRECT_PIN_SIGNS = generalHandlerKeyPrefix + "validate.incorrectPinSigns";
    public static final String INVALID_PARAMETER_FORMAT = generalHandlerKeyPrefix + "validate.invalidParameterFormat";
    public static final String PARAMETER_MALFORMED = generalHandlerKeyPrefix + "validate.parameter.malformed";
    public static final String PARAMETER_REQUIRED = generalHandlerKeyPrefix + "validate.parameter.required";
    public static final String PARAMETER_REQUIRED_FIXED_VALUE = generalHandlerKeyPrefix + "validate.parameter.requiredFixedValue";
    public static final String UNSUPPORTED_CARD_TYPE = generalHandlerKeyPrefix + "validate.unsupportedCardType";
    public static final String UNSUPPORTED_SIGN_FORMAT = generalHandlerKeyPrefix + "validate.unsupportedSignFormat";
    public static final String VALUE_INCORRECT = generalHandlerKeyPrefix + "validate.value.incorrect";
    public static final String VALUE_IS_NOT_BOOLEAN = generalHandlerKeyPrefix + "validate.value.isNotBoolean";
    public static final String VALUE_IS_REQUIRED = generalHandlerKeyPrefix + "validate.value.isRequired";
    public static final String VALUE_NOT_A_NUMBER = generalHandlerKeyPrefix + "validate.value.notANumber";
    public static final String VALUE_UNSUPPORTED = generalHandlerKeyPrefix + "validate.value.unsupported";

    private final ResourceBundle bundle;
    private final String handlerNameWithDot;
    private final Locale locale;
    private final WindowContext windowContext;

    /**
     * Konstruktor
     *
     * @param clazz clasa polecenia, do której dołączane są klucze tłumaczeń bez potfiksu {@code Handler} np dla klasy
     * {@code SignHandler} przedrostek wyniesie {@code Sign}
     * @param locale język tłumaczeń
     * @param windowContext żródło komunikatów dla użytkownika
     */
    public HandlerMessages(Class<?> clazz, Locale locale, WindowContext windowContext) {
        Objects.requireNonNull(clazz);
        Objects.requireNonNull(locale);

        this.locale = locale;
        this.windowContext = windowContext;
        // The prefix is the simple class name with every occurrence of "Handler" removed. For
        // example, SignHandler gives "Sign.".
        this.handlerNameWithDot = clazz.getSimpleName().replace(handlerClassNamePostfix, "") + ".";

        log.debug("Plik bazowy z tłumaczeniami: {}", "pl/pelritec/socrates/cryptoagent/messages/Bundle");
        this.bundle = MessageUtil.getBundle(locale);
    }

    /**
     * Zwraca tłumaczenie dla klucza
     *
     * @param key klucz tłumaczenia
     * @return tłumaczenie dla klucza, null jeśli nie znaleziono takiego klucza
     */
    public String getMessage(String key) {
        // With a null argument array, MessageFormat leaves placeholders such as {0} in the text
        // unchanged.
        return getMessage(key, (Object[]) null);
    }

    /**
     * Zwraca tłumaczenie dla klucza z podstawionymi parametrami w miejscach {@code 0, 1, 2} itd
     *
     * @param key klucz tłumaczenia
     * @param parameters parametry do podstawienia
     * @return tłumaczenie dla klucza, null jeśli nie znaleziono klucza
     */
    public String getMessage(String key, Object... parameters) {
        try {
            // Keys that start with "handler.general." are used as they are. Any other key is
            // looked up as "handler.<name>." plus the key, so in SignHandler "operation.message"
            // becomes "handler.Sign.operation.message". A null key throws NullPointerException.
            String prefix = key.startsWith(generalHandlerKeyPrefix) ? "" : handlerKeyPrefix + handlerNameWithDot;
            // MessageFormat treats single quotes as quoting characters, so an apostrophe in a
            // translation must be written as two.
            return MessageFormat.format(bundle.getString(prefix + key), parameters);
        } catch (MissingResourceException e) {
            log.debug("Brak tłumaczenia dla klucza \"" + key + "\" dla locale " + locale + " w pliku \"" + bundle + "\""); //NOI18N
            log.trace("", e);
        }
        return null;
    }

    /**
     * Pokazuje domyślną wiadomość operacji, informującą użytkownika o trwającej operacji
     */
    public void showDefaultOperationMessage() {
        // The key does not start with the general prefix, so each handler needs its own
        // "operation.message" entry. Without it, a null message is shown.
        showOperationMessage(defaultOperationMessageKey);
    }

    /**
     * Zwraca i pokazuje użytkownikowi wiadomość o trwającej operacji
     *
     * @param messageKey klucz wiadomości
     */
    public void showOperationMessage(String messageKey) {
        setHandlerOperationMessage(getMessage(messageKey), true);
    }

    /**
     * Czyści komunikat trwającej operacji
     */
    public void clearOperationMessage() {
        // Clearing sets the message to null and also turns off the indeterminate progress.
        setHandlerOperationMessage(null, false);
    }

    /**
     * Ustawia komunikat operacji i czy jest operacja trwająca
     *
     * @param message wiadomość
     * @param indeterminate czy operacja trwa
     */
    protected void setHandlerOperationMessage(String message, boolean indeterminate) {
        // The window context is not checked in the constructor and may be null. In that case
        // showing and clearing messages does nothing.
        if (windowContext != null) {
            windowContext.setMessage(message);
            windowContext.setIndeterminate(indeterminate);
        }
    }

    public Locale getLocale() {
        return locale;
    }
}
