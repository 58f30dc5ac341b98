/*
 * Validates the request parameters and parses the required certificate string into an IAIK
 * X509Certificate during construction. An instance therefore exists only with a parsed
 * certificate. A missing, blank or unparsable value raises a ParameterException naming the
 * certificate parameter.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.base.command.exception.ParameterException;
import pl.pelritec.socrates.cryptoagent.command.base.command.json.BasicParams;
import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;

public class ShowCertificateParams extends BasicParams {

	private static final String PARAM_CERTIFICATE = "certificate";

	private X509Certificate certificate;

	public ShowCertificateParams(JsonObject requestObject, HandlerMessages messages) throws ParameterException {
		super(requestObject, messages);
		validate();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private void validate() throws ParameterException {
		// A missing key and a blank string both produce the same required-value error.
		if (!getParameters().containsKey(PARAM_CERTIFICATE) || StringUtils.isBlank(getParameters().getString(PARAM_CERTIFICATE)))
			throw new ParameterException(PARAM_CERTIFICATE).setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
		try {
			// The string's UTF-8 bytes go straight to the certificate parser, so the value must be
			// in a form the IAIK byte constructor accepts. Its CertificateException becomes an
			// invalid-format error.
			certificate = new X509Certificate(getParameters().getString(PARAM_CERTIFICATE).getBytes(StandardCharsets.UTF_8));
		} catch (CertificateException e) {
			throw new ParameterException(e, PARAM_CERTIFICATE).setLocalizedUserMessage(getMessage("handler.general.validate.invalidParameterFormat"));
		}
	}
}
