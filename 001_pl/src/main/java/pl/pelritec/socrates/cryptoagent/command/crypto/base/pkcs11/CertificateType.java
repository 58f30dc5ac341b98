/*
 * Lists the two certificate kinds, each holding a message key that getMessage turns into display
 * text for a given locale.
 */
package pl.pelritec.socrates.cryptoagent.command.crypto.base.pkcs11;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Typ certyfikatu
 *
 */
public enum CertificateType {
    qualified("enum.certificate.qualified"),
    nonQualified("enum.certificate.nonQualified");

    private final String messageKey;

    CertificateType(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessage(Locale locale) {
        // The key is looked up on each call, so one constant gives different text for each locale.
        return MessageUtil.getBundle(locale).getString(this.messageKey);
    }
}
