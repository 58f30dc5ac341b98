/*
 * Answers the getPinInfo command by finding one PKCS#11 token and reporting its PIN length limits
 * and the state of its user PIN and SO PIN. processRequest parses the request into
 * GetPinInfoParams and resolves the token through getTokenInfo and TokenInfoService. It then
 * builds the JSON reply from the TokenInfo flags using the two small builder helpers. Errors
 * become CommandException subclasses that carry localized user messages.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler pobiera informacje o stanie klucza PIN i PUK z karty o podanym numerze seryjnym.
 */
public class GetPinInfoHandler extends AbstractHandler {

    private static final String COMMAND_NAME = "getPinInfo";
    private static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
    
    /**
     * Source of token descriptions, used both to count matching tokens and to fetch the chosen
     * one.
     */
    private final TokenInfoService tokenInfoService;
    
    @Inject
    public GetPinInfoHandler(TokenInfoService tokenInfoService, Locale locale, WindowContext windowContext, Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.tokenInfoService = tokenInfoService;
    }

    @Override
    protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException  {
        
        // Built outside the try block, so a ParameterException from parsing passes up unchanged
        // instead of being wrapped in an OperationException.
        GetPinInfoParams params = new GetPinInfoParams(commandObject.getObject(), getHandlerMessages());
        JsonObjectBuilder result = Json.createObjectBuilder();
        CardInfo cardInfo = params.getCardInfo();
        
        try {
            //pobieranie informacji o podanym tokenie
            TokenInfo tokenInfo = getTokenInfo(cardInfo.getSerialNumber(),
                    cardInfo.getType(),
                    cardInfo.isQualified());
            
            //Fill output
            result.add(PARAM_CARD_SERIAL_NUMBER, tokenInfo.getSerialNumber());
            result.add("minLength", tokenInfo.getMinPinLen());
            result.add("maxLength", tokenInfo.getMaxPinLen());
            // Reply shape, e.g. {"serialNumber":..., "minLength":4, "maxLength":8,
            // "pin":{"finalTry":false,"locked":false}, "puk":{...}}. The serial comes from the
            // token itself, so it is filled even when the request left it out.
            result.add("pin", createPinInfo(tokenInfo));
            result.add("puk", createPukInfo(tokenInfo));
            
            return result.build();
            
        } catch (ParameterException e) {
            throw e;
        } catch (NoSuchElementException e) {
            // A NoSuchElementException raised during the lookup is reported as token info not
            // found, not as a general failure.
            throw new OperationException(e).setLocalizedUserMessage(getMessage("handler.general.card.tokenInfoNotFound"));
        } catch (Exception e) {
            //wystapil inny problem operacja nie powiodla sie
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.getPinInfoFailed"));
        }
    }

    /**
     * Refuses to pick a card on its own: with no serial number and two or more tokens of the
     * requested type and profile, the caller must name one. With zero or one token the lookup goes
     * ahead, and a null serial is passed on as an empty Optional.
     */
    private TokenInfo getTokenInfo(String cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile) throws UniPkcs11Exception, IOException, TokenException, ParameterException {
        if (StringUtils.isBlank(cardSerialNumber) && tokenInfoService.getTokenInfoList(cardType, qualifiedProfile).size() > 1) {
            throw new ParameterException(PARAM_CARD_SERIAL_NUMBER).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
        }
        return tokenInfoService.getTokenInfo(Optional.ofNullable(cardSerialNumber), cardType, qualifiedProfile, getHandlerMessages());
    }

    private JsonObjectBuilder createPinInfo(TokenInfo tokenInfo) {
        JsonObjectBuilder pinInfo = Json.createObjectBuilder();
        // The PIN state comes from the token's user-PIN flags, while createPukInfo reports the
        // security-officer PIN flags under the same two keys.
        pinInfo.add("finalTry", tokenInfo.isUserPinFinalTry());
        pinInfo.add("locked", tokenInfo.isUserPinLocked());
        return pinInfo;
    }
    
    private JsonObjectBuilder createPukInfo(TokenInfo tokenInfo) {
        JsonObjectBuilder pukInfo = Json.createObjectBuilder();
        pukInfo.add("finalTry", tokenInfo.isSoPinFinalTry());
        pukInfo.add("locked", tokenInfo.isSoPinLocked());
        return pukInfo;
    }
    
}
