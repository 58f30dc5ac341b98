/*
 * Answers the getCardsInfo command with a JSON object holding a "cards" array that describes
 * connected tokens. For each requested card type, the handler asks the token info service for
 * matching tokens and merges them into one list. Card types without a driver, and card types
 * without available cards, are logged and skipped. I/O and PKCS#11 library errors abort the whole
 * request. If a serial number is given, exactly one matching token is described. Otherwise every
 * token found is described. When key reading is requested, each entry also lists the card's public
 * keys as Base64 strings.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.KeyStoreManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.exception.UnsupportedCardException;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardsInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.CertificateType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

public class GetCardsInfoHandler extends AbstractHandler {
    private static final String COMMAND_NAME = "getCardsInfo";
    /**
     * These keys name the fields of each card object and of the top-level result in the JSON
     * response.
     */
    public static final String PARAM_CARD_SERIAL_NUMBER = "serialNumber";
    public static final String PARAM_CARD_MANUFACTURER_ID = "manufacturerId";
    public static final String PARAM_CARD_MODEL = "model";
    public static final String PARAM_CARD_FIRMWARE_VERSION = "firmwareVersion";
    public static final String PARAM_CARD_HARDWARE_VERSION = "hardwareVersion";
    public static final String PARAM_CARDS = "cards";
    public static final String PARAM_PUBLIC_KEYS = "keys";

    private final Logger log;
    private final TokenInfoService tokenInfoService;
    private final KeyStoreManager keyStoreManager;
    private final DriversManager driversManager;

    /**
     * The logger is created here rather than injected; the other collaborators come from injection
     * and are shared by every request this handler serves.
     */
    @Inject
    public GetCardsInfoHandler(TokenInfoService tokenInfoService,
                               Locale locale,
                               WindowContext windowContext,
                               Options options,
                               KeyStoreManager keyStoreManager,
                               DriversManager driversManager) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.tokenInfoService = tokenInfoService;
        this.log = LoggerFactory.getLogger(GetCardsInfoHandler.class);
        this.keyStoreManager = keyStoreManager;
        this.driversManager = driversManager;
    }

    @Override
    protected JsonObject processRequest(JsonCommandObject commandObject)
            throws CommandException {
        // Parameters are parsed before the try, so parameter errors propagate as they are instead
        // of being turned into an operation error.
        GetCardsInfoParams cardsParams = new GetCardsInfoParams(commandObject.getObject(), getHandlerMessages());
        CardsInfo cardsInfo = cardsParams.getCardsInfo();
        JsonObjectBuilder result = Json.createObjectBuilder();
        try {
            List<TokenInfo> tokenInfoList = buildTokenInfoList(cardsInfo);
            result.add(PARAM_CARDS, createCardsInfos(tokenInfoList, cardsInfo, cardsInfo.isReadKeys()));
            return result.build();
        } catch (NoSuchElementException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("handler.general.card.tokenInfoNotFound"));
        }
    }

    /**
     * Only IOException and UniPkcs11Exception stop the loop. For example, with two card types
     * where the first lacks a driver and the second has two tokens, the result holds those two
     * tokens and a warning is logged for the first.
     */
    private List<TokenInfo> buildTokenInfoList(CardsInfo cardsInfo) throws OperationException {
        List<TokenInfo> tokenInfoList = new ArrayList<>();
        for (CertumCardType cardType : cardsInfo.getCardTypes()) {
            try {
                List<TokenInfo> tokensInfo = tokenInfoService.getTokenInfoList(cardType, cardsInfo.isQualified());
                tokenInfoList.addAll(tokensInfo);
            } catch (IllegalStateException e) {
                log.warn(String.format(getMessage("operation.skippingCardsTypeWithMissingDriver"), cardType.toString()));
            } catch (TokenException e) {
                log.debug(String.format(getMessage("operation.skippingCardsTypeWithNoAvailableCards"), cardType.toString()));
            } catch (IOException | UniPkcs11Exception e) {
                throw new OperationException(e).setLocalizedUserMessage(getMessage("operation.unknownException"));
            }
        }
        return tokenInfoList;
    }

    /**
     * A non-empty serial number yields an array with one card. A null or empty serial number
     * yields one entry per token, and an empty token list yields an empty array. Each checked
     * exception is wrapped with its own localized message.
     */
    private JsonArrayBuilder createCardsInfos(List<TokenInfo> tokenInfoList, CardsInfo cardsInfo, boolean readKeys)
            throws OperationException {
        JsonArrayBuilder cardsInfoBuilder = Json.createArrayBuilder();
        String serialNumber = cardsInfo.getSerialNumber();
        try {
            if (serialNumber != null && !serialNumber.isEmpty()) {
                cardsInfoBuilder.add(getSingleCardInfo(tokenInfoList, cardsInfo, readKeys));
            } else {
                for (TokenInfo tokenInfo : tokenInfoList) {
                    cardsInfoBuilder.add(buildCardInfo(tokenInfo, cardsInfo, readKeys));
                }
            }
        } catch (UnsupportedCardException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("unsupported.card"));
        } catch (IOException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("io.error"));
        } catch (TokenException e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("error.token"));
        } catch (UniPkcs11Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("error.unipkcs11"));
        }
        return cardsInfoBuilder;
    }

    private JsonObjectBuilder getSingleCardInfo(List<TokenInfo> tokenInfoList, CardsInfo cardsInfo, boolean readKeys)
            throws UnsupportedCardException, UniPkcs11Exception, TokenException, IOException {
        String serialNumber = cardsInfo.getSerialNumber();
        // The serial number is matched with Objects.equals. The collector throws
        // IllegalStateException when zero tokens or more than one token match.
        TokenInfo tokenInfo = tokenInfoList.stream()
                .filter(info -> Objects.equals(info.getSerialNumber(), serialNumber))
                .collect(singletonCollector());
        return buildCardInfo(tokenInfo, cardsInfo, readKeys);
    }

    /**
     * Version objects are stored through toString. The keys field is added only when readKeys is
     * true, which costs a card type lookup and a key store read per token.
     */
    private JsonObjectBuilder buildCardInfo(TokenInfo tokenInfo, CardsInfo cardsInfo, boolean readKeys)
            throws UnsupportedCardException, UniPkcs11Exception, IOException, TokenException {
        JsonObjectBuilder cardInfo = Json.createObjectBuilder();
        cardInfo.add(PARAM_CARD_SERIAL_NUMBER, tokenInfo.getSerialNumber());
        cardInfo.add(PARAM_CARD_MANUFACTURER_ID, tokenInfo.getManufacturerID());
        cardInfo.add(PARAM_CARD_MODEL, tokenInfo.getModel());
        cardInfo.add(PARAM_CARD_FIRMWARE_VERSION, tokenInfo.getFirmwareVersion().toString());
        cardInfo.add(PARAM_CARD_HARDWARE_VERSION, tokenInfo.getHardwareVersion().toString());
        if (readKeys)
            cardInfo.add(PARAM_PUBLIC_KEYS, createPublicKeysList(driversManager.getCardType(tokenInfo),
                    cardsInfo.getQualifiedProfile(), tokenInfo.getSerialNumber()));
        return cardInfo;
    }

    /**
     * The driver is chosen from the card type together with the requested qualified certificate
     * profile, so the same card can be read through different drivers.
     */
    private JsonArrayBuilder createPublicKeysList(CertumCardType cardType, CertificateType certificateType, String serialNumber)
            throws UniPkcs11Exception, IOException, TokenException {
        JsonArrayBuilder publicKeysBuilder = Json.createArrayBuilder();
        List<String> publicKeys = getPublicKeys(driversManager.getDriver(cardType, certificateType), serialNumber);
        publicKeys.forEach(publicKeysBuilder::add);
        return publicKeysBuilder;
    }

    /**
     * Keys keep the order returned by the key store manager, and each is encoded from its
     * getEncoded bytes.
     */
    private List<String> getPublicKeys(String driver, String cardSerialNumber)
            throws UniPkcs11Exception, IOException, TokenException {
        List<PublicKey> publicKeys = keyStoreManager.getPublicKeys(driver, cardSerialNumber);
        List<String> encodedPublicKeyList = new ArrayList<>();
        for (PublicKey publicKey : publicKeys) {
            encodedPublicKeyList.add(Base64.encode(publicKey.getEncoded()));
        }
        return encodedPublicKeyList;
    }

    /**
     * Collects the whole stream into a list and throws IllegalStateException unless it holds
     * exactly one element; for example, a stream of two matches throws, and a stream of one match
     * returns that element.
     */
    public static <T> Collector<T, ?, T> singletonCollector() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            if (list.size() != 1) {
                throw new IllegalStateException("List have different size than 1!");
            }
            return list.get(0);
        });
    }
}
