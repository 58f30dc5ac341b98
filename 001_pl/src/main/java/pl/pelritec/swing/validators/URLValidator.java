package pl.pelritec.swing.validators;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weryfikuje, czy pole zawiera poprawny URL.<br/>
 * <br/>
 * Wykonuje taki sam test, jak {@link NotEmptyValidator}, plus sprawdzana wartość 
 * musi wskazywać na poprawny URL, czyli obiekt klasy {@link URL}.<br/>
 * 
 * <pre>
 * Przykład:
 * <br/>
 * ...
 * <br/>
 * JTextField serverURL = new JTextField();
 * URLValidator serverURLValidator = new URLValidator(this, serverURL, "Wrong url");
 * serverURL.setInputVerifier(serverURLValidator);
 * </pre>
 * <br/>
 * 
 */
public class URLValidator extends NotEmptyValidator {

	private static final Logger log = LoggerFactory.getLogger(URLValidator.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * @param parent
	 * @param c
	 */
	public URLValidator(JFrame parent, JComponent c) {
		super(parent, c, bundle.getString("URLValidator.errorInUrl"));
	}

	/**
	 * @param parent
	 * @param c
	 */
	public URLValidator(JDialog parent, JComponent c) {
		super(parent, c, bundle.getString("URLValidator.errorInUrl"));
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public URLValidator(JFrame parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public URLValidator(JDialog parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.swing.validators.NotEmptyValidator#validationCriteria(javax.swing.JComponent)
	 */
	@Override
	protected boolean validationCriteria(JComponent c) {

		if (false == super.validationCriteria(c)) {
			return false;
		}
		
		
		String str = getValue(c);
		URL url = null;
		
		try {
			
			url = new URL(str);
			// new URL accepts "http:path" with an empty host; this rejects such values.
			if (url.getHost().equals("")) {
				throw 
				new MalformedURLException("Host is empty");
			}

			log.trace("Poprawny URL: " + url);
			return true;
		}
		catch (MalformedURLException e) {
			log.error("Błędny URL: " + str, e);
		}
		
		return false;
	}

	/**
	 * Every check, including the parent's blank and length checks, sees the value with the
	 * bracketed part removed.
	 */
	protected String getValue(JComponent c) {
		String str = super.getValue(c);
		str = getUrlFromString(str);
		return str;
	}	

	String getUrlFromString(String urlString) {
		// Usuwa z adresu fragment ujęty w nawiasy
		String result = urlString.replaceFirst("\\(.+\\)", "").trim();
		return result;
	}
	
}
