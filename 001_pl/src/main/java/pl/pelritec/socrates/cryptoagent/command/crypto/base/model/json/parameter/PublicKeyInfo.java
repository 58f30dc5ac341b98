package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

import java.util.EnumSet;
import java.util.Objects;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

/**
 * Publiczny klucz dostarczony handlerowi przez usera
 *
 */
public class PublicKeyInfo {

    public enum Mandatory {
        MODULUS, EXPONENT
    }

    private static final String PARAM_MODULUS = "n";
    private static final String PARAM_EXPONENT = "e";

    // Moduł
    private String modulus;
    // Wykładnik
    private String exponent;

    private HandlerMessages handlerMessages;

    public PublicKeyInfo(JsonObject publicKeyInfoObject, HandlerMessages handlerMessages) throws ParameterException {
        // By default both modulus and exponent must be present and non-null.
        this(publicKeyInfoObject, handlerMessages, EnumSet.of(Mandatory.MODULUS, Mandatory.EXPONENT));
    }

    public PublicKeyInfo(JsonObject publicKeyInfoObject, HandlerMessages handlerMessages, EnumSet<Mandatory> mandatoryParameters) throws ParameterException {
        Objects.requireNonNull(publicKeyInfoObject);
        Objects.requireNonNull(handlerMessages);

        this.handlerMessages = handlerMessages;

        // Validation runs before reading, so a mandatory field is never stored as null; an
        // optional field missing from the object becomes null.
        validate(publicKeyInfoObject, mandatoryParameters);

        // The default of null covers optional fields left out of the input.
        this.modulus = publicKeyInfoObject.getString(PARAM_MODULUS, null);
        this.exponent = publicKeyInfoObject.getString(PARAM_EXPONENT, null);
    }


    /**
     * Walidacja poprawności przekazanych parametrów wejściowych dla handlera
     *
     * @param publicKeyInfoObject Publiczny klucz dostarczony handlerowi przez usera (@nonnull)
     * @param mandatoryParameters W tym parametrze pakowane są informacje o tym jakie z dostarczanych
     *                            danych będą przez handler sprawdzane czy są <code>non-empty</code> czy nie
     * @throws ParameterException Wyrzucony jeżeli przynajmniej jeden z parametrów jest pusty
     */
    private void validate(JsonObject publicKeyInfoObject, EnumSet<Mandatory> mandatoryParameters) throws ParameterException {
        // An empty or null set is a programming error, not bad user input, hence
        // IllegalArgumentException instead of ParameterException.
        if (mandatoryParameters == null || mandatoryParameters.isEmpty())
            throw new IllegalArgumentException("Lista walidowanych pól nie może być pusta");

        if (mandatoryParameters.contains(Mandatory.MODULUS))
            checkIsNotBlank(publicKeyInfoObject, PARAM_MODULUS, "validate.valueIsRequired");
        if (mandatoryParameters.contains(Mandatory.EXPONENT))
            checkIsNotBlank(publicKeyInfoObject, PARAM_EXPONENT, "validate.valueIsRequired");
    }

    public void checkIsNotBlank(JsonObject publicKeyInfoObject, String param, String messageKey) throws ParameterException {
        // Only presence and JSON null are rejected; an empty string passes. getString throws
        // ClassCastException if the value is not a string.
        if (!publicKeyInfoObject.containsKey(param) || publicKeyInfoObject.isNull(param) || publicKeyInfoObject.getString(param) == null)
            throw new ParameterException(param).setLocalizedUserMessage(handlerMessages.getMessage(messageKey));
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }
}
