/*
 * Parses and validates the parameters of a key generation request, and fails fast with a
 * ParameterException whose localized message names the problem. Validation runs once, from the
 * constructor, in a fixed order: the mode is resolved first, card info and PIN cache are read only
 * in card mode, and then the algorithm type, key size and optional PIN are checked. The type, mode
 * and key size getters read the request JSON again on every call and reapply their defaults. Card
 * info, PIN cache and PIN are kept in fields that validation fills.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.base;

import static java.util.Optional.ofNullable;
import static pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.Mode.CARD;
import static pl.pelritec.socrates.cryptoagent.command.generate.key.base.SupportedAlgorithm.RSA;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.Mode;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.PinCache;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;

public class GenerateKeyParams extends BasicParams {

    private static final String PARAM_CARD_INFO = "cardInfo";
    private static final String PARAM_PIN_CACHE = "pinCache";
    private static final String PARAM_CARD_TYPE = "cardType";
    private static final String PARAM_KEY_SIZE = "keySize";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_PIN = "pin";
    private static final String PARAM_TYPE = "type";
    /**
     * Regex that matches either square bracket; it strips the brackets from a List's toString
     * output.
     */
    private static final String BRACKETS = "\\[|\\]";
    private static final String INVALID_PARAMETER_MESSAGE_KEY = "validate.invalidParameterValue";
    /**
     * Allowed RSA key sizes in bits; checkKeySize lists them in the error message when a request
     * asks for any other size.
     */
    private static final List<Integer> SUPPORTED_SIZE_RSA = Arrays.asList(512, 1024, 2048, 4096);
    /**
     * Allowed EC key sizes in bits, listed the same way on a mismatch.
     */
    private static final List<Integer> SUPPORTED_SIZE_EC = Arrays.asList(192, 224, 256, 384, 521);

    /**
     * Set only in card mode; stays null otherwise.
     */
    private CardInfo cardInfo;
    /**
     * Set only in card mode when the request contains a pinCache entry; null otherwise.
     */
    private PinCache pinCache;
    /**
     * Set only when the request carries a non-blank pin; getPin exposes it as an Optional.
     */
    private SecureCode pin;

    public GenerateKeyParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        validate();
    }

    /**
     * The mode is resolved first, so an unknown mode is reported before any other parameter. Card
     * mode is also the default when mode is absent, so card info is required unless another mode
     * is named.
     */
    private void validate() throws ParameterException {
        if (isCardModeSelected()) {
            initCardInfo();
            initPinCache();
        }
        checkType();
        checkKeySize();
        checkPin();
    }

    /**
     * The first try only turns an unknown type name into an unsupported-value error. The second
     * rejects EC when card mode is selected.
     */
    private void checkType() throws ParameterException {
        try {
            getType();
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, PARAM_TYPE).setLocalizedUserMessage(getMessage("handler.general.validate.value.unsupported"));
        }
        try {
            if (SupportedAlgorithm.EC.equals(getType()) && isCardModeSelected() ||
                    !SupportedAlgorithm.EC.equals(getType()) && !RSA.equals(getType()))
                throw new ParameterException(PARAM_TYPE).setLocalizedUserMessage(getMessage("validate.unsupportedKeyGenerationAlgorithm"));
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, PARAM_CARD_TYPE).setLocalizedUserMessage(getMessage("validate.unsupportedKeyGenerationAlgorithm"));
        }

    }

    /**
     * A missing keySize and an explicit JSON null are both reported as required. A non-numeric
     * value makes getInt throw ClassCastException, which is reported as not a number.
     */
    private void checkKeySize() throws ParameterException {
        if (!getParameters().containsKey(PARAM_KEY_SIZE))
            throw new ParameterException(PARAM_KEY_SIZE).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        if (getParameters().get(PARAM_KEY_SIZE) == null)
            throw new ParameterException(new NullPointerException(), PARAM_KEY_SIZE).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        try {
            Integer keySize = getParameters().getInt(PARAM_KEY_SIZE);
            // The size list is chosen by algorithm. For example, RSA with 3072 fails, and the
            // message lists "512, 1024, 2048, 4096".
            if (getType() == SupportedAlgorithm.RSA && !SUPPORTED_SIZE_RSA.contains(keySize))
                throw new ParameterException(PARAM_KEY_SIZE).setLocalizedUserMessage(getHandlerMessages().getMessage("validate.invalidKeySizeValue", withoutBraces(SUPPORTED_SIZE_RSA)));
            if (getType() == SupportedAlgorithm.EC && !SUPPORTED_SIZE_EC.contains(keySize))
                throw new ParameterException(PARAM_KEY_SIZE).setLocalizedUserMessage(getHandlerMessages().getMessage("validate.invalidKeySizeValue", withoutBraces(SUPPORTED_SIZE_EC)));
        } catch (ClassCastException e) {
            throw new ParameterException(e, PARAM_KEY_SIZE).setLocalizedUserMessage(getMessage("handler.general.validate.value.notANumber"));
        }

    }

    /**
     * Each failure is reported against the mode parameter, with its own message: a missing
     * cardInfo key or a NullPointerException gives missing card info, an IllegalArgumentException
     * from CardInfo gives unsupported save mode, and a non-object value gives malformed.
     */
    private void initCardInfo() throws ParameterException {
        try {
            if (!getParameters().containsKey(PARAM_CARD_INFO))
                throw new ParameterException(PARAM_MODE).setLocalizedUserMessage(getMessage("validate.missingCardInfo"));
            cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), getHandlerMessages());
        } catch (NullPointerException e) {
            throw new ParameterException(e, PARAM_MODE).setLocalizedUserMessage(getMessage("validate.missingCardInfo"));
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, PARAM_MODE).setLocalizedUserMessage(getMessage("validate.unsupportedKeySaveMode"));
        } catch (ClassCastException e) {
            throw new ParameterException(e, PARAM_MODE).setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
        }
    }

    /**
     * The PIN cache is optional: when it is absent the field stays null, and a non-object value is
     * reported as malformed.
     */
    private void initPinCache() throws ParameterException {
        if (isCardModeSelected() && getParameters().containsKey(PARAM_PIN_CACHE)) {
            try {
                pinCache = new PinCache(getParameters().getJsonObject(PARAM_PIN_CACHE), getHandlerMessages());
            } catch (ClassCastException e) {
                throw new ParameterException(e, PARAM_PIN_CACHE).setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
            }
        }
    }

    /**
     * A pin key that is present but blank fails checkIsNotBlank. A non-string pin makes getString
     * throw ClassCastException inside the try, and that is reported as malformed.
     */
    private void checkPin() throws ParameterException {
        if (getParameters().containsKey(PARAM_PIN)) {
            try {
                checkIsNotBlank(PARAM_PIN, INVALID_PARAMETER_MESSAGE_KEY);
                pin = new SecureCode(getParameters().getString(PARAM_PIN).toCharArray());
            } catch (ClassCastException e) {
                throw new ParameterException(e, PARAM_PIN).setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
            }
        }
    }

    /**
     * For example, [192, 224, 256] becomes "192, 224, 256".
     */
    private String withoutBraces(List<Integer> supportedListSize) {
        return supportedListSize.toString().replaceAll(BRACKETS, "");
    }

    /**
     * An unknown mode string makes Mode.valueOf throw, and that becomes a required-value error on
     * the mode parameter.
     */
    private boolean isCardModeSelected() throws ParameterException {
        try {
            return CARD.equals(getMode());
        } catch (IllegalArgumentException e) {
            throw new ParameterException(e, PARAM_MODE).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }
    }

    /**
     * Relies on checkKeySize having passed; on a missing or non-numeric value, getInt would throw
     * here.
     */
    public Integer getKeySize() {
        return getParameters().getInt(PARAM_KEY_SIZE);
    }

    /**
     * Defaults to CARD when mode is absent and ignores case, so "card" and "CARD" resolve alike.
     */
    public Mode getMode() {
        return Mode.valueOf(getParameters().getString(PARAM_MODE, "CARD").toUpperCase());
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    /**
     * Defaults to RSA when type is absent and ignores case, so "ec" yields EC. It is final, so
     * subclasses cannot change the type that the checks run from the constructor rely on.
     */
    public final SupportedAlgorithm getType() {
        return SupportedAlgorithm.valueOf(getParameters().getString(PARAM_TYPE, "RSA").toUpperCase());
    }

    public PinCache getPinCache() {
        return pinCache;
    }

    public Optional<SecureCode> getPin() {
        return ofNullable(pin);
    }

    /**
     * Fails when the key is missing, or when its string is empty or only whitespace.
     */
    private void checkIsNotBlank(String param, String messageKey) throws ParameterException {
        if (!getParameters().containsKey(param) || StringUtils.isBlank(getParameters().getString(param)))
            throw new ParameterException(param).setLocalizedUserMessage(getHandlerMessages().getMessage(messageKey));
    }
}
