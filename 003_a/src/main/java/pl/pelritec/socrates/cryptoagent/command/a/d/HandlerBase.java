/*
 * Base for command handlers that looks up localized messages and shows them on an optional
 * progress view. The constructor builds a key prefix from the handler class name and loads a
 * resource bundle for the given locale. getMessage looks up a key under that prefix or, for the
 * shared constants below, unchanged, then formats it with MessageFormat. The operation-message
 * methods pass getMessage results to the progress view, which is set to indeterminate while a
 * message is shown and back when it is cleared.
 */
package pl.pelritec.socrates.cryptoagent.command.a.d;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.g;

/**
 * Bazowa klasa obsługiwaczy poleceń, udostępnia metody pomocnicze
 */
public class HandlerBase {
    private final Logger log = LoggerFactory.getLogger(HandlerBase.class);

    private static final String HANDLER_PREFIX = "handler.";
    private static final String GENERAL_PREFIX = HANDLER_PREFIX + "general.";
    private static final String HANDLER_SUFFIX = "Handler";
    private static final String DEFAULT_OPERATION_MESSAGE_KEY = "operation.message";

    /**
     * The shared keys already start with the general prefix, so getMessage looks them up unchanged
     * instead of under the handler's own prefix.
     */
    public static final String OPERATION_ABORTED_BY_USER = GENERAL_PREFIX + "operation.abortedByUser";
    public static final String BAD_PIN = GENERAL_PREFIX + "operation.badPin";
    public static final String PIN_LOCKED = GENERAL_PREFIX + "operation.pinLocked";
    public static final String CARD_ERROR = GENERAL_PREFIX + "operation.cardError";
    public static final String CARD_NOT_FOUND = GENERAL_PREFIX + "operation.cardNotFound";
    public static final String GENERAL_OPERATION_ERROR = GENERAL_PREFIX + "operation.generalError";
    public static final String NO_CARDS_DETECTED = GENERAL_PREFIX + "operation.noCardsDetected";

    public static final String ILLEGAL_CARD_TYPE = GENERAL_PREFIX + "card.illegalType";
    public static final String CARD_READING_ERROR = GENERAL_PREFIX + "card.readingError";
    public static final String CARD_SERIAL_NUMBER_NOT_SPECIFIED = GENERAL_PREFIX + "card.serialNumberNotSpecified";
    public static final String TOKEN_INFO_NOT_FOUND = GENERAL_PREFIX + "card.tokenInfoNotFound";

    public static final String AT_LEAST_ONE_PARAMETER_REQUIRED = GENERAL_PREFIX + "validate.atLeastOneParameterRequired";
    public static final String INCORRECT_PIN_LENGTH = GENERAL_PREFIX + "validate.incorrectPinLength";
    public static final String INCORRECT_PIN_SIGNS = GENERAL_PREFIX + "validate.incorrectPinSigns";
    public static final String INVALID_PARAMETER_FORMAT = GENERAL_PREFIX + "validate.invalidParameterFormat";
    public static final String PARAMETER_MALFORMED = GENERAL_PREFIX + "validate.parameter.malformed";
    public static final String PARAMETER_REQUIRED = GENERAL_PREFIX + "validate.parameter.required";
    public static final String PARAMETER_REQUIRED_FIXED_VALUE = GENERAL_PREFIX + "validate.parameter.requiredFixedValue";
    public static final String UNSUPPORTED_CARD_TYPE = GENERAL_PREFIX + "validate.unsupportedCardType";
    public static final String UNSUPPORTED_SIGN_FORMAT = GENERAL_PREFIX + "validate.unsupportedSignFormat";
    public static final String VALUE_INCORRECT = GENERAL_PREFIX + "validate.value.incorrect";
    public static final String VALUE_IS_NOT_BOOLEAN = GENERAL_PREFIX + "validate.value.isNotBoolean";
    public static final String VALUE_IS_REQUIRED = GENERAL_PREFIX + "validate.value.isRequired";
    public static final String VALUE_NOT_A_NUMBER = GENERAL_PREFIX + "validate.value.notANumber";
    public static final String VALUE_UNSUPPORTED = GENERAL_PREFIX + "validate.value.unsupported";

    private final ResourceBundle bundle;
    /**
     * The simple class name with every "Handler" removed, plus a dot; for example, SignHandler
     * gives "Sign.".
     */
    private final String handlerPrefix;
    private final Locale locale;
    /**
     * May be null; setHandlerOperationMessage then does nothing.
     */
    private final g progressView;

    /**
     * Tworzy nowy obsługiwacz polecenia
     *
     * @param handlerClass klasa obsługiwacza polecenia - nazwa klasy bez sufiksu "Handler" służy jako prefiks kluczy tłumaczeń
     * @param locale locale
     * @param progressView widok postępu operacji, może być null
     */
    public HandlerBase(final Class<?> handlerClass, final Locale locale, final g progressView) {
        // Fails fast on a null class or locale; only the progress view may be null.
        Objects.requireNonNull(handlerClass);
        Objects.requireNonNull(locale);
        this.locale = locale;
        this.progressView = progressView;

        // replace removes every occurrence, not only the suffix, so both SignHandler and
        // HandlerSignHandler give "Sign.".
        this.handlerPrefix = handlerClass.getSimpleName().replace(HANDLER_SUFFIX, "") + ".";

        log.debug("Plik bazowy z tłumaczeniami: {}", "pl/pelritec/socrates/cryptoagent/messages/Bundle");
        this.bundle = pl.pelritec.socrates.cryptoagent.b.a.getBundle(locale);
    }

    /**
     * Zwraca komunikat dla aktualnego locale
     *
     * @param key klucz
     * @return komunikat lub null, gdy brak tłumaczenia
     */
    public String getMessage(final String key) {
        // Passing an explicit null array picks the varargs overload, so this method does not call
        // itself.
        return this.getMessage(key, (Object[]) null);
    }

    /**
     * Zwraca komunikat dla aktualnego locale
     *
     * @param key klucz
     * @param args argumenty do wstawienia do komunikatu
     * @return komunikat lub null, gdy brak tłumaczenia
     */
    public String getMessage(final String key, final Object... args) {
        try {
            // With prefix "Sign.", the key "operation.message" becomes
            // "handler.Sign.operation.message", while BAD_PIN stays
            // "handler.general.operation.badPin". A null key throws NullPointerException here,
            // outside the catch.
            String fullKey = key.startsWith(GENERAL_PREFIX) ? "" : HANDLER_PREFIX + this.handlerPrefix;
            // Every message goes through MessageFormat, even without arguments, so single quotes
            // in translations must be doubled. A malformed pattern throws
            // IllegalArgumentException, which is not caught.
            return MessageFormat.format(bundle.getString(fullKey + key), args);
        } catch (MissingResourceException e) {
            log.debug("Brak tłumaczenia dla klucza \"" + key + "\" dla locale " + this.locale + " w pliku \"" + this.bundle + "\"");
            log.trace("", e);
            // Callers must handle null when a translation is missing.
            return null;
        }
    }

    /**
     * Wyświetla domyślny komunikat wykonywanej operacji na view
     */
    public void showDefaultOperationMessage() {
        this.showOperationMessage(DEFAULT_OPERATION_MESSAGE_KEY);
    }

    /**
     * Wyświetla podany komunikat wykonywanej operacji na view
     */
    public void showOperationMessage(final String key) {
        // If the key has no translation, the view gets a null message but is still set to
        // indeterminate.
        this.setHandlerOperationMessage(getMessage(key), true);
    }

    /**
     * Usuwa komunikat wykonywanej operacji z view
     */
    public void clearOperationMessage() {
        // Clearing also takes the view out of indeterminate mode.
        this.setHandlerOperationMessage(null, false);
    }

    /**
     * Ustawia komunikat wykonywanej operacji na view
     */
    protected void setHandlerOperationMessage(final String message, final boolean indeterminate) {
        if (progressView != null) {
            progressView.setMessage(message);
            progressView.setIndeterminate(indeterminate);
        }
    }

    /**
     * Zwraca wykorzystywane locale
     * @return locale
     */
    public Locale getLocale() {
        return this.locale;
    }

}
