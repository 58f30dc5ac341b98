package pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;

/**
 * Parametr wejściowy polecenia odczytu informacji o kartach: formaty kart do przeszukania, profil,
 * opcjonalny numer seryjny i to, czy odczytać klucze publiczne.
 *
 */
public class CardsInfo {

    private static final String PARAM_CARD_TYPES = "cardTypes";
    private static final String PARAM_QUALIFIED = "qualified";
    private static final String PARAM_SERIAL_NUMBER = "serialNumber";
    private static final String PARAM_READ_KEYS = "readKeys";

    /**
     * Filled only in the constructor. It follows the request order, or the enum order when no list
     * is given, and duplicate names in the request are kept.
     */
    private final List<CertumCardType> cardTypes = new ArrayList<>();
    private boolean qualified;
    private String serialNumber;
    private boolean readKeys;

    /**
     * @param cardsInfoObject parametr JSON; <code>null</code> oznacza wszystkie formaty kart, profil niekwalifikowany
     */
    public CardsInfo(JsonObject cardsInfoObject, HandlerMessages handlerMessages) throws ParameterException {
        Objects.requireNonNull(handlerMessages);
        // A missing key and an explicit JSON null are treated the same way.
        if (cardsInfoObject == null || !cardsInfoObject.containsKey(PARAM_CARD_TYPES) || cardsInfoObject.isNull(PARAM_CARD_TYPES)) {
            // Without a list every card format is searched.
            cardTypes.addAll(Arrays.asList(CertumCardType.values()));
        } else {
            try {
                // An empty array gives an empty list, not all formats.
                JsonArray types = cardsInfoObject.getJsonArray(PARAM_CARD_TYPES);
                // Names match the enum constants case-insensitively, so "gemalto" gives GEMALTO.
                // Using Locale.ROOT keeps the upper-casing independent of the default locale.
                for (int i = 0; i < types.size(); i++)
                    cardTypes.add(CertumCardType.valueOf(types.getString(i).toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException | ClassCastException e) {
                // Unknown names (IllegalArgumentException) and a non-array or non-string value
                // (ClassCastException) both report an unsupported card type.
                throw new ParameterException(e, PARAM_CARD_TYPES).setLocalizedUserMessage(handlerMessages.getMessage(HandlerMessages.UNSUPPORTED_CARD_TYPE));
            }
        }
        // With no parameter object, both flags stay false and the serial number stays null.
        if (cardsInfoObject != null) {
            qualified = getBoolean(cardsInfoObject, PARAM_QUALIFIED, handlerMessages);
            readKeys = getBoolean(cardsInfoObject, PARAM_READ_KEYS, handlerMessages);
            // A missing serialNumber or a JSON null gives null.
            serialNumber = cardsInfoObject.containsKey(PARAM_SERIAL_NUMBER) && !cardsInfoObject.isNull(PARAM_SERIAL_NUMBER)
                    ? cardsInfoObject.getString(PARAM_SERIAL_NUMBER) : null;
        }
    }

    /**
     * Missing or null means false. Only the JSON literals true and false are accepted, so "true"
     * or 1 is rejected.
     */
    private static boolean getBoolean(JsonObject object, String param, HandlerMessages handlerMessages) throws ParameterException {
        if (!object.containsKey(param) || object.isNull(param))
            return false;
        JsonValue value = object.get(param);
        if (value != JsonValue.TRUE && value != JsonValue.FALSE)
            throw new ParameterException(param).setLocalizedUserMessage(handlerMessages.getMessage(HandlerMessages.VALUE_IS_NOT_BOOLEAN));
        return value == JsonValue.TRUE;
    }

    public List<CertumCardType> getCardTypes() {
        return cardTypes;
    }

    public boolean isQualified() {
        return qualified;
    }

    /**
     * False, including a flag that was never sent, gives nonQualified.
     */
    public CertificateType getQualifiedProfile() {
        return qualified ? CertificateType.qualified : CertificateType.nonQualified;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isReadKeys() {
        return readKeys;
    }
}
