package pl.pelritec.socrates.cryptoagent.command.set.pairing.key;

import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.command.util.KeyParser;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

/**
 * Parametry do obslugi polecenia <b>{@value SetPairingKeyHandler#COMMAND_NAME}</b>.
 */
public class SetPairingKeyParams extends BasicParams {

    private static final String PARAM_PUBLIC_KEY = "publicKey";

    private RSAPublicKey publicKey;

    public SetPairingKeyParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
        super(requestObject, messages);
        // Validation runs in the constructor, so a constructed instance always holds a parsed key.
        validate();
    }

    private void validate() throws ParameterException {
        // A key that is missing, empty or only whitespace is reported as required.
        if (!getParameters().containsKey(PARAM_PUBLIC_KEY) || StringUtils.isBlank(getParameters().getString(PARAM_PUBLIC_KEY))) {
            throw new ParameterException(PARAM_PUBLIC_KEY).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        }
        try {
            // Only RSA: the agent verifies paired commands with SHA256withRSA.
            publicKey = (RSAPublicKey) new KeyParser(getParameters().getString(PARAM_PUBLIC_KEY), Collections.singletonList("RSA")).getPublicKey();
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Any error from the key parser is reported as an invalid format of publicKey.
            throw new ParameterException(e, PARAM_PUBLIC_KEY).setLocalizedUserMessage(getMessage("handler.general.validate.invalidParameterFormat"));
        }
    }

    public RSAPublicKey getPublicKey() {
        return publicKey;
    }
}
