package pl.pelritec.socrates.cryptoagent.crypto.agent.base.license;

import java.util.Locale;

import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Stan licencji; nazwy stałych są odpowiedziami usługi licencyjnej.
 */
public enum LicenseInfo {
    VALID,
    NOT_ACTIVE,
    NO_LICENSE;

    public boolean isValid() {
        return this == VALID;
    }

    /**
     * @param locale lokalizacja
     * @return opis stanu licencji z pakietu komunikatów
     */
    public String getMessage(Locale locale) {
        // The bundle key is "license." plus the constant name, for example license.NOT_ACTIVE.
        // Renaming a constant needs the bundle key renamed too.
        return MessageUtil.getBundle(locale).getString("license." + name());
    }
}
