package pl.pelritec.socrates.cryptoagent.command.change.pin;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;

/**
 * Parametry do obslugi polecenia <b>{@value ChangePinHandler#COMMAND_NAME}</b>. Stary i nowy PIN
 * podaje użytkownik w oknie zmiany PIN.
 */
public class ChangePinParams extends BasicParams {

    private static final String PARAM_CARD_INFO = "cardInfo";
    private CardInfo cardInfo;

    public ChangePinParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        // Only cardType is mandatory here; the profile defaults to non-qualified and the serial
        // number may be left out.
        cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), messages);
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }
}
