package pl.pelritec.socrates.cryptoagent.command.set.pairing.key;

import com.google.inject.Inject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Locale;

import javax.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.socrates.cryptoagent.command.base.command.JsonCommandObject;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.CommandException;
import pl.pelritec.socrates.cryptoagent.command.base.command.exception.OperationCanceledException;
import pl.pelritec.socrates.cryptoagent.command.base.handler.AbstractHandler;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.storage.KeyStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;

/**
 * Handler odpowiedzialny za sparowanie agenta ze stroną: po akceptacji użytkownika klucz publiczny
 * strony trafia do {@link KeyStorage}, którym Management weryfikuje podpisy kolejnych poleceń.
 */
public class SetPairingKeyHandler extends AbstractHandler {

    private final Logger log = LoggerFactory.getLogger(SetPairingKeyHandler.class);

    private static final String COMMAND_NAME = "setPairingKey";

    private final KeyStorage keyStorage;
    private final WindowContext windowContext;

    @Inject
    public SetPairingKeyHandler(KeyStorage keyStorage, Locale locale, WindowContext windowContext, Options options) {
        super(COMMAND_NAME, locale, windowContext, options);
        this.keyStorage = keyStorage;
        this.windowContext = windowContext;
    }

    @Override
    protected boolean isSilentMode(JsonCommandObject commandObject) {
        // The key is only accepted in the pairing panel, so the window is shown in tray mode too.
        return false;
    }

    @Override
    protected JsonObject processRequest(JsonCommandObject commandObject) throws CommandException {
        // Parsing fails with ParameterException before any window opens, so a malformed key is
        // never shown to the user.
        SetPairingKeyParams params = new SetPairingKeyParams(commandObject.getObject(), getHandlerMessages());

        log.info("Wyświetlanie okna parowania");
        // The user compares this digest with the one on the page. Declining ends the command as
        // cancelled and stores nothing.
        if (!windowContext.showPairingKey(getKeyDigest(params.getPublicKey()))) {
            throw new OperationCanceledException().setLocalizedUserMessage(
                    getMessage("handler.general.operation.abortedByUser"));
        }
        // The key is stored only after the user confirms it.
        keyStorage.addPublicKey(params.getPublicKey());
        log.info("Agent został sparowany");
        // Success returns no JSON body.
        return null;
    }

    /**
     * Skrót SHA-256 klucza (kodowanie X.509), który użytkownik porównuje ze skrótem pokazanym na stronie.
     */
    private String getKeyDigest(RSAPublicKey publicKey) {
        try {
            // The digest covers the X.509 encoding, so the same key always gives the same text.
            // Upper-casing with ROOT keeps the hex letters independent of the locale.
            return HexUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded())).toUpperCase(Locale.ROOT);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
