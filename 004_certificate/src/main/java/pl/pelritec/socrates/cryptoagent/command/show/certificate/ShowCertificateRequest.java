/*
 * Wraps the command's JSON parameters, and its constructor checks and decodes the required
 * certificate string, so every constructed instance holds a parsed certificate. An absent, blank
 * or undecodable value throws a parameter exception carrying a localized message.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate;

import iaik.x509.X509Certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;

import javax.json.JsonObject;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.socrates.cryptoagent.command.a.a.a.d;

public class ShowCertificateRequest extends pl.pelritec.socrates.cryptoagent.command.a.a.b.a {


    private static final String CERTIFICATE_PARAMETER = "certificate";
    private X509Certificate certificate;

    public ShowCertificateRequest(JsonObject parameters, pl.pelritec.socrates.cryptoagent.command.a.d.a handlerMessages) {
        super(parameters, handlerMessages);
        validate();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    private void validate() {
        // A missing key yields null, which the blank check below rejects just as it does an empty
        // or whitespace-only string.
        final String encodedCertificate = getParameters().containsKey(CERTIFICATE_PARAMETER) ? getParameters().getString(CERTIFICATE_PARAMETER) : null;
        if (StringUtils.isBlank(encodedCertificate))
            throw new d(CERTIFICATE_PARAMETER)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.value.isRequired"));
        try {
            // The text goes to the certificate parser as its UTF-8 bytes, and a
            // CertificateException becomes an invalid-format error.
            certificate = new X509Certificate(getParameters().getString(CERTIFICATE_PARAMETER).getBytes(StandardCharsets.UTF_8));
        } catch (CertificateException e) {
            throw new d(e, CERTIFICATE_PARAMETER)
                    .setLocalizedUserMessage(getMessage("handler.general.validate.invalidParameterFormat"));
        }

    }

}
