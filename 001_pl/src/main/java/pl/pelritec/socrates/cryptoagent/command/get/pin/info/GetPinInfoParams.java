/*
 * Reads the parameters of the PIN-info command, turning the nested "cardInfo" object into a
 * CardInfo during construction, so parsing errors surface before any token is touched.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;

/**
 * Parametry do obslugi polecenia <b>{@value GetPinInfoHandler#COMMAND_NAME}</b>.
 */
public class GetPinInfoParams extends BasicParams {

    private static final String PARAM_CARD_INFO = "cardInfo";
    private CardInfo cardInfo;
    
    public GetPinInfoParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        // CardInfo is built with its default required fields, unlike SetPinParams, which can also
        // demand a serial number.
        cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), messages);
    }
    
    public CardInfo getCardInfo() {
        return cardInfo;
    }
}
