/*
 * Handles the setPin command, which sets a new user PIN on a token by authenticating with the PUK,
 * taking the codes either from the request or from a GUI panel. processRequest picks a PKCS#11
 * driver from the card type and profile. setPin then resolves the token, drops its cached PIN and
 * branches: the GUI path shows SetPinPanel and stores the typed codes in the puk and newPin fields
 * for setFromGui, while the request path validates the new PIN and calls initPin forced or
 * unforced. Failures become OperationException or ParameterException with localized messages.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin;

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
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.command.set.pin.gui.SetPinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ManageLayout;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler odpowiedzialny za ustawienie kodu PIN na podstawie PUK'u dla za blokowanego tokena.
 */
public class SetPinHandler extends AbstractHandler {

    private final Logger log = LoggerFactory.getLogger(SetPinHandler.class);
    
    private static final String COMMAND_NAME = "setPin";
    private static final String CARD_SERIAL_NUMBER = "serialNumber";
    private static final String NEW_PIN = "newPin";
    
    /**
     * Kept as a field because isSilentMode checks the system tray setting.
     */
    private final Options options;
    
    private DriversManager driversManager;
    private ManageLayout manageLayout;
    private TokenInfoService tokenInfoService;
    private PinCacheService pinCacheService;
    private WindowContext windowContext;
    /**
     * Filled by showSetPinPanel and read by setFromGui, so within a request the panel must be
     * shown first. They keep the values from the latest panel until the next panel replaces them.
     */
    private SecureCode puk;
    private SecureCode newPin;
    
    @Inject
    public SetPinHandler(DriversManager driversManager, Locale locale, WindowContext windowContext, TokenInfoService tokenInfoService, PinCacheService pinCacheService, Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.driversManager = driversManager;
        // Casts the main window to ManageLayout; showSetPinPanel needs this to show the panel and
        // wait for it.
        this.manageLayout = (ManageLayout)windowContext.getMainWindow();
        this.tokenInfoService = tokenInfoService;
        this.pinCacheService = pinCacheService;
        this.windowContext = windowContext;
        this.options = options;
    }
    
    /**
     * Silent only when the system tray is enabled and the request supplies the codes itself. A
     * request that fails to parse also counts as silent.
     */
    @Override
    protected boolean isSilentMode(JsonCommandObject commandObject) {
        try {
            return options.isSystemTrayEnabled() && !new SetPinParams(commandObject.getObject(), getHandlerMessages()).useGui();
        } catch (Exception e) {
            log.trace("", e);
            return true;
        }
    }
    
    @Override
    protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
        
        // Parsing again here rethrows any ParameterException that isSilentMode swallowed.
        SetPinParams params = new SetPinParams(commandObject.getObject(), getHandlerMessages());
        
        return setPin(getCardDriver(params), params);
    }
    
    /**
     * Zwraca sterownik dla odpowiedniej karty do sprawdzenia
     *
     * @param  params parametry
     *
     * @return sterownik do odpowiedniej karty
     */
    protected String getCardDriver(SetPinParams params) {
        // The driver depends only on card type and qualified profile, not on the serial number.
        return driversManager.getDriver(
                params.getCardInfo().getType(),
                params.getCardInfo().getQualifiedProfile());
    }
    
    private JsonObject setPin(String driver, SetPinParams params) throws CommandException {
        
        try {
            UniPkcs11 uniPkcs11 = UniPkcs11.getInstance(driver);
            TokenInfo tokenInfo = getTokenInfo(params.getCardInfo().getSerialNumber(), params.getCardInfo().getType(), params.getCardInfo().isQualified());

            // The cache entry is keyed by the serial reported by the token, not by the request. It
            // is removed before the new PIN is set, so it is gone even if the change later fails
            // or is cancelled; a cached PIN would not match after a successful reset.
            removeOldPinFromCache(tokenInfo.getSerialNumber(), params.getCardInfo().isQualified());
            
            log.info("Rozpoczecie procesu usatwiania pinu");
            if (params.useGui()) {
                log.info("Wyświetlanie okna ustawiania pinu");
                showSetPinPanel(params.getCardInfo(), tokenInfo);
                // The GUI path does not call validatePin.
                setFromGui(params, tokenInfo, uniPkcs11);
            } else {
                // Only codes supplied in the request are validated here; SetPinParams ensures
                // newPin and puk are present and not blank on this path.
                validatePin(params, tokenInfo);
                if (params.isForceInit()) {
                    forcedSetPin(params, tokenInfo, uniPkcs11);
                    log.info("Proces zmiany kodu PIN dla zablokowanej karty na podstawie kodu PUK zakończony pomyślnie");
                } else {
                    unforcedSetPin(params, tokenInfo, uniPkcs11);
                    log.info("Proces zmiany kodu PIN dla karty na podstawie kodu PUK zakończony pomyślnie");
                }
            }

        } catch (ParameterException e) {
            throw e;
        } catch (TokenException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("handler.general.card.readingError"));
        } catch (OperationException e) {
            //Obsloga zabezpieczajaca, zeby nie przejsc do generycznego sposobu ponizej, jesli problemem operacji nie jest krytyczny blad
            //a zwykle przerwanie przez uzytkownika
            throw e;
        } catch (Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.setPinError"));
        }
        return null;
    }

    /**
     * Uses the codes captured by showSetPinPanel and passes the request's force flag on. A
     * UniPkcs11Exception is reported with the unforced error message even when force is true.
     */
    protected void setFromGui(SetPinParams params, TokenInfo tokenInfo, UniPkcs11 uniPkcs11) throws TokenException, OperationException {
        try {
            uniPkcs11.initPin(puk.getPin(), newPin.getPin(), tokenInfo.getSerialNumber(), params.isForceInit());
        } catch (UniPkcs11Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.unforcedSetPin.setPinError"));
        }
    }
    
    /**
     * Dokonuje sprawdzenia poprawnosci ustawionego kodu PIN.
     *
     * @param params
     */
    protected void validatePin(SetPinParams params, TokenInfo tokenInfo) throws OperationException {

        // Example: with limits 4 and 8, "1234" passes, "123" and "123456789" fail the length
        // check, and "12-4" passes the length check but fails the character check. \p{Alnum}
        // matches only ASCII letters and digits, so a letter such as "ą" is rejected.
        long minPinLength = tokenInfo.getMinPinLen();
        long maxPinLength = tokenInfo.getMaxPinLen();

        if (maxPinLength < params.getCardPinCode().length()
                || minPinLength > params.getCardPinCode().length()) {

            // The exception carries the newPin parameter name, and the message includes the
            // token's own limits.
            throw new OperationException(NEW_PIN).setLocalizedUserMessage(getHandlerMessages().getMessage(
                    "handler.general.validate.incorrectPinLength",
                    minPinLength,
                    maxPinLength));
        }

        if (!String.valueOf(params.getCardPinCode()).matches("[\\p{Alnum}]+")) {
            throw new OperationException(NEW_PIN).setLocalizedUserMessage(getMessage("handler.general.validate.incorrectPinSigns"));
        }
    }

    private TokenInfo getTokenInfo(String cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile) throws UniPkcs11Exception, IOException, TokenException, ParameterException {
        // Same rule as in the PIN-info handler: a blank serial is rejected only when more than one
        // token of this type and profile is present.
        if (StringUtils.isBlank(cardSerialNumber) && tokenInfoService.getTokenInfoList(cardType, qualifiedProfile).size() > 1) {
            throw new ParameterException(CARD_SERIAL_NUMBER).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
        }
        return tokenInfoService.getTokenInfo(Optional.ofNullable(cardSerialNumber), cardType, qualifiedProfile, getHandlerMessages());
    }


    protected void showSetPinPanel(CardInfo cardInfo, TokenInfo tokenInfo) throws OperationCanceledException {
        
        SetPinPanel pinPanel = new SetPinPanel(cardInfo, tokenInfo, getHandlerMessages());
        pinPanel.addDefaultButton(windowContext.getMainWindow().getRootPane());
        // Blocks until the panel closes. If the panel yields no PUK or no new PIN, this is treated
        // as cancellation by the user.
        manageLayout.showOnceCardAndWait(pinPanel);
        
        puk = pinPanel.getPuk();
        newPin = pinPanel.getNewPin();
        
        if (puk == null || newPin == null) {
            throw new OperationCanceledException().setLocalizedUserMessage(
                    getMessage("handler.general.operation.abortedByUser"));
        }
    }
    
    /**
     * Ustawianie PIN'u metoda niewymuszona.
     *
     * @param params
     * @throws UniPkcs11Exception
     */
    protected void unforcedSetPin(SetPinParams params, TokenInfo tokenInfo, UniPkcs11 uniPkcs11) throws TokenException, UniPkcs11Exception, OperationException {
        
        try {
            // The unforced and forced variants differ only in the last initPin argument and in the
            // error message key.
            uniPkcs11.initPin(
                    params.getCardPukCode().toCharArray(),
                    params.getCardPinCode().toCharArray(),
                    tokenInfo.getSerialNumber(), false);
        } catch (UniPkcs11Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.unforcedSetPin.setPinError"));
        }
    }
    
    /**
     * Ustawianie PIN'u metoda wymuszona.
     *
     * @param params
     * @throws UniPkcs11Exception
     */
    protected void forcedSetPin(SetPinParams params, TokenInfo tokenInfo, UniPkcs11 uniPkcs11) throws TokenException, UniPkcs11Exception, OperationException {
        try {
            // Passing true asks initPin to force initialization; the request sets this through the
            // optional force flag.
            uniPkcs11.initPin(
                    params.getCardPukCode().toCharArray(),
                    params.getCardPinCode().toCharArray(),
                    tokenInfo.getSerialNumber(), true);
        } catch (UniPkcs11Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.forcedSetPin.setPinError"));
        }
    }

    private void removeOldPinFromCache(String cardSerialNumber, boolean qualifiedProfile) {
        pinCacheService.remove(cardSerialNumber, qualifiedProfile);
    }
}
