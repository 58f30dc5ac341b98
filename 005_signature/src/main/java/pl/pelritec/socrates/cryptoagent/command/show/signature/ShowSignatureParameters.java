/*
 * Wraps the showSignature request JSON. The constructor rejects a missing or blank "signature"
 * string, and the getters expose that string and an optional trimmed window title.
 */
package pl.pelritec.socrates.cryptoagent.command.show.signature;

import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;

public class ShowSignatureParameters extends pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams {

	private static final String WINDOW_TITLE_PARAM = "windowTitle";

	private static final String SIGNATURE_PARAM = "signature";

	public ShowSignatureParameters(JsonObject parameters, pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages messages) throws ParameterException {
		super(parameters, messages);
		validate();
	}

	private void validate() throws ParameterException {
		// getString without a default throws on an absent key, hence the containsKey check first;
		// whitespace-only values are rejected as well.
		if (!getParameters().containsKey(SIGNATURE_PARAM) || StringUtils.isBlank(getParameters().getString(SIGNATURE_PARAM))) {
			throw new ParameterException(SIGNATURE_PARAM).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
		}
	}

	public Optional<String> getWindowTitle() {
		// An absent, empty or whitespace-only title gives an empty Optional, and "  Podpis "
		// becomes "Podpis".
		return Optional.ofNullable(StringUtils.trimToNull(getParameters().getString(WINDOW_TITLE_PARAM, null)));
	}

	public String getSignature() {
		// Returns the Base64 text as sent; validate() guarantees it is present and non-blank.
		return getParameters().getString(SIGNATURE_PARAM);
	}
}
