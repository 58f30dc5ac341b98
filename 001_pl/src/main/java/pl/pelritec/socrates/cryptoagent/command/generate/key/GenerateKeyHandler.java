/*
 * Generates an RSA key pair for a JSON "generateKey" command and replies with the public key in
 * Base64. processRequest parses the request into GenerateKeyParams and picks a path by mode. Card
 * mode checks that the matching qualified or non-qualified feature class can be loaded, resolves
 * the card serial number through TokenInfoService, and then delegates to GenerateKeyOnCard. Any
 * other mode delegates to GenerateKeyOnStorage with the repository. Every failure reaches the
 * caller as a CommandException with a localized user message.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.pkcs11.UniPkcs11Exception;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CertumCardType;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.Mode;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pin.cache.PinCacheService;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.DriversManager;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11.TokenInfoService;
import pl.pelritec.socrates.cryptoagent.command.generate.key.agent.GenerateKeyOnStorage;
import pl.pelritec.socrates.cryptoagent.command.generate.key.base.GenerateKeyParams;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.storage.Repository;
import pl.pelritec.socrates.cryptoagent.storage.excaption.RepositoryOperationException;

/**
 * Command handler registered under the name "generateKey"; the superclass receives the name,
 * locale, window context and options.
 */
public class GenerateKeyHandler extends AbstractHandler {

    private final Logger log = LoggerFactory.getLogger(GenerateKeyHandler.class);

    private static final String COMMAND_NAME = "generateKey";

    /**
     * JSON property that carries the Base64 public key in the response.
     */
    private static final String PROPERTY_KEY_PAIR = "publicKey";

    /**
     * Only this mode routes to the card; every other mode value, including any that is not
     * card-based, goes to the storage path.
     */
    private static final Mode DEFAULT_MODE = Mode.CARD;

    private DriversManager driversManager;
    private WindowContext windowContext;
    private Repository repository;
    private TokenInfoService tokenInfoService;
    private PinCacheService pinCacheService;
    /**
     * Parameter name reported in the ParameterException when a serial number is needed but not
     * given.
     */
    private static final String CARD_SERIAL_NUMBER = "serialNumber";


    /**
     * Dependencies are injected; the collaborators used by both generation paths are kept as
     * fields.
     */
    @Inject
    public GenerateKeyHandler(final DriversManager driversManager, final WindowContext windowContext, final Repository repository, Locale locale, TokenInfoService tokenInfoService, PinCacheService pinCacheService, Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.driversManager = driversManager;
        this.windowContext = windowContext;
        this.repository = repository;
        this.tokenInfoService = tokenInfoService;
        this.pinCacheService = pinCacheService;
    }


    /**
     * Builds the parameters from the request, runs the chosen generation path and wraps the
     * resulting public key in a JSON object.
     */
    @Override
    public JsonObject processRequest(final JsonCommandObject commandObject) throws CommandException {
        GenerateKeyParams params = new GenerateKeyParams(commandObject.getObject(), getHandlerMessages());
        try {
            String publicKeyBase64;
            if (DEFAULT_MODE.equals(params.getMode())) {
                publicKeyBase64 = saveOnCard(params);
            } else {
                publicKeyBase64 = saveOnStorage(params);
            }

            return buildJsonResponse(publicKeyBase64);
        } catch (CommandException ce) {
            throw ce;
        } catch (Exception e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("processRequest.keyPairGenerationError"));
        }
    }

    /**
     * Creates a new storage generator on each call, and it writes through the shared repository.
     */
    protected String saveOnStorage(GenerateKeyParams params) throws NoSuchAlgorithmException, IOException, RepositoryOperationException, OperationException {
        try {
            final GenerateKeyOnStorage keyOnStorageGenerator = new GenerateKeyOnStorage(repository);
            log.info("Generowanie kluczy, które zostaną zapisane w magazynie");
            return keyOnStorageGenerator.generateKeyPair(params);
        } catch (NoClassDefFoundError e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage("storage.unsupportedOperation"));
        }
    }

    /**
     * The feature check comes first, so a missing qualified or non-qualified module fails before
     * any card is touched.
     */
    protected String saveOnCard(GenerateKeyParams params) throws UniPkcs11Exception, IOException, TokenException, ParameterException, OperationException {

        if (params.getCardInfo().isQualified()) {
            requireFeature("pl.pelritec.socrates.cryptoagent.command.generate.key.qualified.Feature", "qualified.unsupportedOperation");

        } else {
            requireFeature("pl.pelritec.socrates.cryptoagent.command.generate.key.nonqualified.Feature", "nonqualified.unsupportedOperation");
        }


        // A new card generator is built per request and shares this handler's drivers, window
        // context, PIN cache and messages.
        final GenerateKeyOnCard keyOnCardGenerator = new GenerateKeyOnCard(driversManager, windowContext, pinCacheService, getHandlerMessages());

        log.info("Generowanie kluczy, które zostaną zapisane na karcie");
        // The concrete token serial is resolved before generation, so later PIN-cache lookups and
        // token selection use the same serial number.
        String serialNumber = getTokenSerialNumber(params.getCardInfo().getSerialNumber(), params.getCardInfo().getType(), params.getCardInfo().isQualified());
        return keyOnCardGenerator.generateRSAKeyPair(params.getCardInfo(), params.getPinCache(), params.getPin().orElse(null), params.getKeySize(), serialNumber);
    }

    /**
     * Produces a one-field object, for example {"publicKey": "MIIB..."}.
     */
    private JsonObject buildJsonResponse(String publicKeyBase64) {
        JsonObjectBuilder versionResponseBuilder = Json.createObjectBuilder();
        versionResponseBuilder.add(PROPERTY_KEY_PAIR, publicKeyBase64);
        return versionResponseBuilder.build();
    }

    /**
     * A blank serial is allowed only when at most one matching token is present. For example, with
     * two tokens of the requested type and profile and no serial, a ParameterException is thrown;
     * with one token, that token's serial is returned.
     */
    private String getTokenSerialNumber(String cardSerialNumber, CertumCardType cardType, boolean qualifiedProfile) throws UniPkcs11Exception, IOException, TokenException, ParameterException {
        if (StringUtils.isBlank(cardSerialNumber) && tokenInfoService.getTokenInfoList(cardType, qualifiedProfile).size() > 1) {
            throw new ParameterException(CARD_SERIAL_NUMBER).setLocalizedUserMessage(getMessage("handler.general.card.serialNumberNotSpecified"));
        }

        // A null serial becomes an empty Optional, which leaves TokenInfoService to pick the token
        // by type and profile.
        return tokenInfoService.getTokenInfo(Optional.ofNullable(cardSerialNumber), cardType, qualifiedProfile, getHandlerMessages()).getSerialNumber();
    }

    /**
     * Class.forName loads and initializes the class. A missing class and one that exists but
     * cannot be linked (LinkageError) are both mapped to the localized unsupported-operation
     * message under the given key.
     */
    private void requireFeature(String featureClassName, final String key) throws OperationException {
        try {
            Class.forName(featureClassName);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new OperationException(e).setLocalizedUserMessage(getMessage(key));
        }
    }
}
