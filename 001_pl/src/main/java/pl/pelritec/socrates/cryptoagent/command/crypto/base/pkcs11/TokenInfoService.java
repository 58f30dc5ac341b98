/*
 * Finds the PKCS #11 token a request refers to, among the tokens seen through the driver
 * DriversManager assigns to a card format and certificate profile. getTokenInfoList builds a
 * UniPkcs11 from that driver and lists its tokens. The getTokenInfo overloads then pick one token
 * by serial number or fall back to the first.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;

/**
 * Pobiera informacje o tokenie.
 */
@Singleton
public class TokenInfoService {

    private static final String SERIAL_NUMBER = "serialNumber";
    private DriversManager driversManager;


    @Inject
    public TokenInfoService(DriversManager driversManager) {
        this.driversManager = driversManager;
    }

    public TokenInfo getTokenInfo(CardInfo cardInfo, HandlerMessages handlerMessages) throws UniPkcs11Exception, IOException, TokenException, ParameterException {

        // Without a serial number the choice is unambiguous only for zero or one token, so more
        // than one token makes the serial required. The list is queried here and again in the
        // overload called below.
        if (StringUtils.isBlank(cardInfo.getSerialNumber()) && (getTokenInfoList(cardInfo.getType(), cardInfo.isQualified()).size() > 1)) {
            throw new ParameterException(SERIAL_NUMBER).setLocalizedUserMessage(handlerMessages.getMessage("handler.general.validate.value.isRequired"));
        }

        return getTokenInfo(Optional.ofNullable(cardInfo.getSerialNumber()), cardInfo.getType(), cardInfo.isQualified(), handlerMessages);
    }

    public TokenInfo getTokenInfo(Optional<String> cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile, HandlerMessages handlerMessages) throws UniPkcs11Exception, TokenException, IOException, ParameterException {
        Objects.requireNonNull(cardSerialNumber);

        List<TokenInfo> tokenInfoList = getTokenInfoList(cardType, qualifiedProfile);

        // A present, non-empty serial must match a token; an absent or empty one takes the first
        // token, and with no tokens Optional.get throws NoSuchElementException.
        if (cardSerialNumber.isPresent() && (!cardSerialNumber.isPresent() || !"".equals(cardSerialNumber.get()))) {
            // Matching uses equals on the given value, so a serial differing in case or whitespace
            // finds nothing and ends in the tokenInfoNotFound ParameterException.
            Optional<TokenInfo> tokenInfo = tokenInfoList.stream()
                    .filter(t -> cardSerialNumber.get().equals(t.getSerialNumber()))
                    .findAny();

            if (!tokenInfo.isPresent()) {
                throw new ParameterException(SERIAL_NUMBER).setLocalizedUserMessage(handlerMessages.getMessage("handler.general.card.tokenInfoNotFound"));
            }
            return tokenInfo.get();
        } else {
            return tokenInfoList.stream().findFirst().get();
        }
    }

    public List<TokenInfo> getTokenInfoList(CertumCardType cardType, boolean qualifiedProfile) throws UniPkcs11Exception, TokenException, IOException {
        // The boolean selects the qualified or nonQualified driver; getDriver throws
        // IllegalStateException if that driver never connected.
        UniPkcs11 uniPkcs11 = getUniPkcs11(driversManager.getDriver(cardType, qualifiedProfile ? CertificateType.qualified : CertificateType.nonQualified));
        return uniPkcs11.getTokenInfoList();
    }

    /**
     * Protected so a subclass can change how the UniPkcs11 for a driver is obtained.
     */
    protected UniPkcs11 getUniPkcs11(String driver) throws IOException, TokenException {
        return UniPkcs11.getInstance(driver);
    }

}
