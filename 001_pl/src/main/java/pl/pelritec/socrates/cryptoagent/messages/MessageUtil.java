/*
 * Static helper that loads resource bundles for a locale, by default the "Bundle" family under the
 * messages package on the classpath. The private constructor prevents instances.
 */
package pl.pelritec.socrates.cryptoagent.messages;

import java.util.Locale;
import java.util.ResourceBundle;

public final class MessageUtil {

    private static final String DEFAULT_BUNDLE_NAME = "Bundle";
    private static final String BUNDLE_FILE_LOCATION = "pl/pelritec/socrates/cryptoagent/messages/";
    public static final String BUNDLE_FILE_PATH = BUNDLE_FILE_LOCATION + DEFAULT_BUNDLE_NAME;

    public static ResourceBundle getBundle(Locale locale) {
        return getBundle(BUNDLE_FILE_PATH, locale);
    }

    /**
     * Uses the standard ResourceBundle lookup with locale fallback, and throws
     * MissingResourceException when no bundle is found.
     */
    public static ResourceBundle getBundle(String fileLocation, Locale locale) {
        return ResourceBundle.getBundle(fileLocation, locale);
    }

    private MessageUtil() {  }

}
