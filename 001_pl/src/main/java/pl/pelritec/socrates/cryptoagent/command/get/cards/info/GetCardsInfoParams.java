/*
 * Holds the parameters of the getCardsInfo command: the constructor reads the cardsInfo object
 * from the request and parses it straight away, so any error CardsInfo raises surfaces while the
 * params object is being built.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardsInfo;

public class GetCardsInfoParams extends BasicParams {

    private static final String PARAM_CARDS_INFO = "cardsInfo";
    private CardsInfo cardsInfo;

    public GetCardsInfoParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        // The same handler messages are passed on, so CardsInfo can localize its own validation
        // errors.
        this.cardsInfo = new CardsInfo(getParameters().getJsonObject(PARAM_CARDS_INFO), messages);
    }

    public CardsInfo getCardsInfo() {
        return cardsInfo;
    }
}
