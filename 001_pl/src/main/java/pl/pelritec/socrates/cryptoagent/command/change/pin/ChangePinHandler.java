package pl.pelritec.socrates.cryptoagent.command.change.pin;

import com.google.inject.Inject;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.DefaultTokenInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ChangeSecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler odpowiedzialny za zmianę kodu PIN karty; stary i nowy PIN podaje użytkownik w oknie zmiany PIN.
 */
public class ChangePinHandler extends AbstractHandler {

    private final Logger log = LoggerFactory.getLogger(ChangePinHandler.class);

    private static final String COMMAND_NAME = "changePin";
    private static final String CARD_SERIAL_NUMBER = "serialNumber";

    private final DriversManager driversManager;
    private final TokenInfoService tokenInfoService;
    private final PinCacheService pinCacheService;
    private final WindowContext windowContext;

    @Inject
    public ChangePinHandler(DriversManager driversManager, Locale locale, WindowContext windowContext, TokenInfoService tokenInfoService, PinCacheService pinCacheService, Options options) {
        // The window context goes both to the base handler and to this handler, which opens the
        // change-PIN panel itself.
        super(COMMAND_NAME, locale, windowContext, options);
        this.driversManager = driversManager;
        this.tokenInfoService = tokenInfoService;
        this.pinCacheService = pinCacheService;
        this.windowContext = windowContext;
    }

    @Override
    protected boolean isSilentMode(JsonCommandObject commandObject) {
        // The codes only come from the change-PIN panel, so the window is shown in tray mode too.
        return false;
    }

    @Override
    protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
        ChangePinParams params = new ChangePinParams(commandObject.getObject(), getHandlerMessages());
        CardInfo cardInfo = params.getCardInfo();

        try {
            // Picks the driver from the card type and profile given in the parameters, before the
            // token is read.
            UniPkcs11 uniPkcs11 = UniPkcs11.getInstance(driversManager.getDriver(cardInfo.getType(), cardInfo.getQualifiedProfile()));
            // Fails with ParameterException when no serial number is given and more than one
            // matching token is present.
            TokenInfo tokenInfo = getTokenInfo(cardInfo.getSerialNumber(), cardInfo.getType(), cardInfo.isQualified());

            log.info("Wyświetlanie okna zmiany pinu");
            // The panel receives the token info read above, so the token must be read before the
            // panel is shown.
            ChangeSecureCode codes = windowContext.showChangePin(new DefaultTokenInfo(tokenInfo, cardInfo, getHandlerMessages().getLocale()));
            // Null codes mean the panel was cancelled.
            if (codes == null) {
                throw new OperationCanceledException().setLocalizedUserMessage(
                        getMessage("handler.general.operation.abortedByUser"));
            }
            // The cache entry is removed only on success, so a failed change keeps the cached PIN.
            // The codes are cleared inside changePin either way.
            changePin(uniPkcs11, codes, tokenInfo.getSerialNumber());
            // A cached PIN is the old one now.
            pinCacheService.remove(tokenInfo.getSerialNumber(), cardInfo.isQualified());
            log.info("Proces zmiany kodu PIN zakończony pomyślnie");

        } catch (ParameterException e) {
            // Rethrown unchanged so the user message set where they were raised is kept; the last
            // catch would replace it.
            throw e;
        } catch (TokenException e) {
            // A TokenException reaching here comes from reading the token; one from the change
            // itself is already wrapped in changePin.
            throw new OperationException(e).setLocalizedUserMessage(getMessage("handler.general.card.readingError"));
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.changePinError"));
        }
        // Success returns no JSON body.
        return null;
    }

    /**
     * Any token-level failure of the change becomes an OperationException with the generic
     * change-PIN message.
     */
    private void changePin(UniPkcs11 uniPkcs11, ChangeSecureCode codes, String cardSerialNumber) throws OperationException {
        try {
            uniPkcs11.changePin(codes.getCurrentCode().getPin(), codes.getNewCode().getPin(), cardSerialNumber);
        } catch (TokenException | UniPkcs11Exception e) {
            // A wrong current PIN, a locked PIN or a new PIN the card refuses.
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.changePinError"));
        } finally {
            // Clearing in finally covers both the successful and the failing call.
            codes.clear();
        }
    }

    /**
     * The token list is queried only for a blank serial number. A null serial number is passed on
     * as an empty Optional, and a blank non-null one as a present value.
     */
    private TokenInfo getTokenInfo(String cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile) throws UniPkcs11Exception, IOException, TokenException, ParameterException {
        // A serial number is only required when more than one matching token is present.
        if (StringUtils.isBlank(cardSerialNumber) && tokenInfoService.getTokenInfoList(cardType, qualifiedProfile).size() > 1) {
            throw new ParameterException(CARD_SERIAL_NUMBER).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
        }
        return tokenInfoService.getTokenInfo(Optional.ofNullable(cardSerialNumber), cardType, qualifiedProfile, getHandlerMessages());
    }
}
