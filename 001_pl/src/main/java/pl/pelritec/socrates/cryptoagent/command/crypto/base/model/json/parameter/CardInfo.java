package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;

import javax.json.JsonObject;
import javax.json.JsonValue;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;

/**
 * Parametr wejściowy wskazujący kartę: format karty, profil (kwalifikowany lub nie) i numer seryjny.
 *
 */
public class CardInfo {

    /**
     * Pola, które muszą wystąpić w parametrze; nazwy są nazwami pól JSON.
     */
    public enum Mandatory {
        /**
         * Constant names are looked up as JSON keys through name(), so they must match the PARAM_
         * constants below.
         */
        cardType, qualified, serialNumber
    }

    private static final String PARAM_CARD_TYPE = "cardType";
    private static final String PARAM_QUALIFIED = "qualified";
    private static final String PARAM_SERIAL_NUMBER = "serialNumber";

    private final HandlerMessages handlerMessages;
    private CertumCardType type;
    private boolean qualified;
    private String serialNumber;

    public CardInfo(JsonObject cardInfoObject, HandlerMessages handlerMessages) throws ParameterException {
        // By default only the card type is required; a missing profile means the non-qualified one.
        this(cardInfoObject, handlerMessages, EnumSet.of(Mandatory.cardType));
    }

    /**
     * Mandatory fields are checked first, so a missing one is reported before any value is parsed.
     */
    public CardInfo(JsonObject cardInfoObject, HandlerMessages handlerMessages, EnumSet<Mandatory> mandatoryParameters) throws ParameterException {
        Objects.requireNonNull(cardInfoObject);
        this.handlerMessages = Objects.requireNonNull(handlerMessages);

        for (Mandatory mandatory : mandatoryParameters) {
            // A key holding JSON null counts as missing.
            if (!cardInfoObject.containsKey(mandatory.name()) || cardInfoObject.isNull(mandatory.name()))
                throw new ParameterException(mandatory.name()).setLocalizedUserMessage(handlerMessages.getMessage(HandlerMessages.VALUE_IS_REQUIRED));
        }
        // Null when cardType is absent, which can only pass when cardType is not in the mandatory
        // set.
        type = parseCardType(cardInfoObject);
        qualified = parseQualified(cardInfoObject);
        // Absent or JSON null gives a null serial number.
        serialNumber = cardInfoObject.containsKey(PARAM_SERIAL_NUMBER) && !cardInfoObject.isNull(PARAM_SERIAL_NUMBER)
                ? cardInfoObject.getString(PARAM_SERIAL_NUMBER) : null;
    }

    private CertumCardType parseCardType(JsonObject cardInfoObject) throws ParameterException {
        if (!cardInfoObject.containsKey(PARAM_CARD_TYPE) || cardInfoObject.isNull(PARAM_CARD_TYPE))
            return null;
        try {
            // Matching ignores case; Locale.ROOT keeps the upper-casing independent of the default
            // locale, e.g. the Turkish "i".
            return CertumCardType.valueOf(cardInfoObject.getString(PARAM_CARD_TYPE).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | ClassCastException e) {
            // IllegalArgumentException means no such constant; ClassCastException means the value
            // is not a JSON string.
            throw new ParameterException(e, PARAM_CARD_TYPE).setLocalizedUserMessage(handlerMessages.getMessage(HandlerMessages.UNSUPPORTED_CARD_TYPE));
        }
    }

    private boolean parseQualified(JsonObject cardInfoObject) throws ParameterException {
        if (!cardInfoObject.containsKey(PARAM_QUALIFIED) || cardInfoObject.isNull(PARAM_QUALIFIED))
            return false;
        JsonValue value = cardInfoObject.get(PARAM_QUALIFIED);
        // Only JSON true or false is accepted; the string "true" or the number 1 is rejected.
        if (value != JsonValue.TRUE && value != JsonValue.FALSE)
            throw new ParameterException(PARAM_QUALIFIED).setLocalizedUserMessage(handlerMessages.getMessage(HandlerMessages.VALUE_IS_NOT_BOOLEAN));
        return value == JsonValue.TRUE;
    }

    public CertumCardType getType() {
        return type;
    }

    public boolean isQualified() {
        return qualified;
    }

    public CertificateType getQualifiedProfile() {
        // Always the non-qualified profile when qualified was absent.
        return qualified ? CertificateType.qualified : CertificateType.nonQualified;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
