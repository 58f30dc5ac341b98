/*
 * Accepts a field only if the URLValidator checks pass and the value starts with http: or https:,
 * ignoring case and surrounding spaces.
 */
package pl.pelritec.swing.validators;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpURLValidator extends URLValidator {

	private static final Logger log = LoggerFactory.getLogger(URLValidator.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * @param parent
	 * @param c
	 */
	public HttpURLValidator(JFrame parent, JComponent c) {
		// The two-argument constructors take the failure message from the
		// HttpURLValidator.errorInUrl bundle entry.
		super(parent, c, bundle.getString("HttpURLValidator.errorInUrl"));
	}

	/**
	 * @param parent
	 * @param c
	 */
	public HttpURLValidator(JDialog parent, JComponent c) {
		super(parent, c, bundle.getString("HttpURLValidator.errorInUrl"));
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public HttpURLValidator(JFrame parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public HttpURLValidator(JDialog parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.swing.validators.URLValidator#validationCriteria(javax.swing.JComponent)
	 */
	@Override
	protected boolean validationCriteria(JComponent c) {

		if (false == super.validationCriteria(c)) {
			return false;
		}

		String str = getValue(c).trim().toLowerCase();

		if ( false == (str.startsWith("http:") || str.startsWith("https:"))) {
			log.error("Błędny http/https URL: " + getValue(c));
			return false;
		}
		log.trace("Poprawny http/https URL: " + getValue(c));
		return true;
	}
}
