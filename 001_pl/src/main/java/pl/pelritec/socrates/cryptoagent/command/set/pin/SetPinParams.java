/*
 * Parses and checks the setPin request parameters in the constructor. It decides whether the codes
 * come from the request or from the GUI and builds the CardInfo. After construction, useGui and
 * cardInfo are fixed, while the PIN, PUK and force accessors read the raw parameters on each call.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin;

import java.util.EnumSet;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;

/**
 * Parametry do obslugi polecenia <b>{@value SetPinHandler#COMMAND_NAME}</b>.
 */
public class SetPinParams extends BasicParams {
    
    private final Logger log = LoggerFactory.getLogger(SetPinParams.class);
    
    private static final String PARAM_CARD_INFO = "cardInfo";
    private static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
    private static final String PARAM_NEW_PIN = "newPin";
    private static final String PARAM_CARD_PUK = "puk";
    private static final String PARAM_FORCE_INIT = "force";
    
    /**
     * Required only when the request's cardInfo names a serial number, so a card named explicitly
     * is fully described by type, profile and serial.
     */
    private static final EnumSet<CardInfo.Mandatory> MANDATORY_PARAMETERS = EnumSet.of(
            CardInfo.Mandatory.cardType,
            CardInfo.Mandatory.qualified,
            CardInfo.Mandatory.serialNumber);
    
    private CardInfo cardInfo;
    private boolean useGui;
    
    
    public SetPinParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        validate();
    }
    
    private void validate() throws ParameterException {
        //    "force": false,
        validateBooleanParam(PARAM_FORCE_INIT, "forceInit - wartość domyślna została ustawiona");
        
        // GUI mode applies only when both newPin and puk are absent. If either is present, both
        // become mandatory, so a request with only newPin fails on puk.
        if (!getParameters().containsKey(PARAM_NEW_PIN) && !getParameters().containsKey(PARAM_CARD_PUK)) {
            useGui = true;
            log.info("Nowy PIN oraz PUK zostaną pobrane z interfejsu użytkownika");
        } else {
            useGui = false;
            checkIsNotBlank(PARAM_NEW_PIN, "validate.invalidParameterValue");
            checkIsNotBlank(PARAM_CARD_PUK, "validate.invalidParameterValue");
        }

        //    "cardInfo": {
        if (getParameters().getJsonObject(PARAM_CARD_INFO).containsKey(PARAM_CARD_SERIAL_NUMBER)) {
            // With a serialNumber key in cardInfo, type, qualified profile and serial are all
            // required; otherwise CardInfo applies its default rules.
            cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), getHandlerMessages(), MANDATORY_PARAMETERS);
        } else {
            cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), getHandlerMessages());
        }
    }
    
    /**
     * A value that is present must read as a JSON boolean, or a ParameterException is thrown. A
     * missing value is only logged, and isForceInit then falls back to false.
     */
    private void validateBooleanParam(String param, String message) throws ParameterException {
        if (getParameters().containsKey(param)) {
            try {
                getParameters().getBoolean(param);
            } catch (Exception e) {
                throw new ParameterException(e, param).setLocalizedUserMessage(getMessage("validate.invalidParameterValue"));
            }
        } else {
            log.info(message);
        }
    }
    
    public void checkIsNotBlank(String param, String messageKey) throws ParameterException {
        // Rejects values that are missing, empty or only whitespace, using the given message key.
        if (!getParameters().containsKey(param) || StringUtils.isBlank(getParameters().getString(param))) {
            throw new ParameterException(param).setLocalizedUserMessage(getHandlerMessages().getMessage(messageKey));
        }
    }
    
    public String getCardPukCode() {
        return getParameters().getString(PARAM_CARD_PUK);
    }

    public String getCardPinCode() {
        return getParameters().getString(PARAM_NEW_PIN);
    }
    
    /**
     * Defaults to false when force is absent; validate has already rejected values that are not
     * boolean.
     */
    public boolean isForceInit() {
        return getParameters().getBoolean(PARAM_FORCE_INIT, false);
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public boolean useGui() {
        return useGui;
    }

}
