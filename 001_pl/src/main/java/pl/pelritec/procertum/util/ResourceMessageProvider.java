/*
 * Looks up localized message text in the Messages resource bundle and falls back to a
 * caller-supplied default, or to the key itself, when the bundle or key is missing. The overloads
 * that take params first fetch the text, then pass it with the params to
 * StringUtils.replaceParams.
 */
package pl.pelritec.procertum.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class ResourceMessageProvider implements MessageProvider {

	private static final String bundleName = "pl.pelritec.procertum.resources.Messages";
	private static final String bundlePath = "pl/pelritec/procertum/resources/Messages";
	
	public String getMessage(String key) {
		return this.getMessage(key, key);
	}

	public String getMessage(String key, String defaultValue) {
		try {
			ResourceBundle rb = ResourceBundle.getBundle(bundlePath);
			if (rb == null) {
				return defaultValue;
			} else {
				return rb.getString(key);
			}
		} catch (MissingResourceException exception) {
			// Both a missing bundle and a missing key raise MissingResourceException, so either
			// case yields defaultValue.
			return defaultValue;
		}
	}

	public String getMessage(String key, String[] params) {
		return this.getMessage(key, key, params);
	}

	public String getMessage(String key, String defaultValue, String[] params) {
		return StringUtils.replaceParams(getMessage(key, defaultValue), params);
	}
}
