/*
 * Parses and validates the addCertificate request parameters once, in the constructor, so a
 * constructed instance always holds a parsed certificate and card info. The certificate is
 * required; the pin and pinCache parameters are optional and stay null when absent, and getPin
 * wraps the PIN in an Optional. Each failure is raised as a ParameterException naming the
 * offending parameter.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.PinCache;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;

public class AddCertificateParams extends BasicParams {

	private final static String PARAM_CARD_INFO = "cardInfo";
	private final static String PARAM_PIN = "pin";
	private final static String PARAM_PIN_CACHE = "pinCache";
	private final static String PARAM_CERTIFICATE = "certificate";
	private final static String INVALID_PARAMETER_MESSAGE_KEY = "validate.invalidParameterValue";

	private CardInfo cardInfo;
	private PinCache pinCache;
	private X509Certificate certificate;
	private SecureCode pin;

	public AddCertificateParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
		super(requestObject, messages);

		try {
			// Any error building CardInfo, of whatever type, is reported against the cardInfo
			// parameter.
			cardInfo = new CardInfo(getParameters().getJsonObject(PARAM_CARD_INFO), messages);
		} catch (Exception e) {
			throw new ParameterException(e, PARAM_CARD_INFO);
		}
		
		// validate runs after cardInfo, so the certificate, pinCache and pin checks happen only
		// for a request with readable card info.
		validate();
	}

	public X509Certificate getCertificate(){
		return certificate;
	}

	public CardInfo getCardInfo() {
		return cardInfo;
	}

	public PinCache getPinCache() {
		return pinCache;
	}

	public Optional<SecureCode> getPin() {
		return Optional.ofNullable(pin);
	}

	private void validate() throws ParameterException {
		// A missing key and a whitespace-only string both fail as a required value.
		if(!getParameters().containsKey(PARAM_CERTIFICATE)
				|| StringUtils.isBlank(getParameters().getString(PARAM_CERTIFICATE))){
			throw new ParameterException(PARAM_CERTIFICATE)
				.setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
		}
		try{
			// The string's UTF-8 bytes are handed to the IAIK parser; bytes it cannot parse give
			// an invalid-format error.
			certificate = new X509Certificate(getParameters().getString(PARAM_CERTIFICATE).getBytes(StandardCharsets.UTF_8));
		} catch(CertificateException e){
			throw new ParameterException(e, PARAM_CERTIFICATE)
				.setLocalizedUserMessage(getMessage("handler.general.validate.invalidParameterFormat"));
		}
		// A pinCache value that is not a JSON object makes getJsonObject throw ClassCastException,
		// which is reported as malformed.
		if (getParameters().containsKey(PARAM_PIN_CACHE)) {
			try {
				pinCache = new PinCache(getParameters().getJsonObject(PARAM_PIN_CACHE), getHandlerMessages());
			} catch (ClassCastException e) {
				throw new ParameterException(e, PARAM_PIN_CACHE).setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
			}
		}
		if (getParameters().containsKey(PARAM_PIN)) {
			try {
				// A blank PIN string fails with the invalid-value message; a non-string value
				// throws ClassCastException inside this check and is reported as malformed.
				checkIsNotBlank(PARAM_PIN, INVALID_PARAMETER_MESSAGE_KEY);
				// The handler clears this SecureCode once the upload finishes.
				pin = new SecureCode(getParameters().getString(PARAM_PIN).toCharArray());
			} catch (ClassCastException e) {
				throw new ParameterException(e, PARAM_PIN).setLocalizedUserMessage(getMessage("handler.general.validate.parameter.malformed"));
			}
		}
	}

	private void checkIsNotBlank(String param, String messageKey) throws ParameterException {
		if (!getParameters().containsKey(param) || StringUtils.isBlank(getParameters().getString(param))) {
			throw new ParameterException(param).setLocalizedUserMessage(getHandlerMessages().getMessage(messageKey));
		}
	}
}
