package pl.pelritec.swing.validators;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weryfikuje,  czy pole nie zawiera więcej niż maksymalna liczba znaków.
 *
 */
public class TooLongValidator extends AbstractValidator {

	private static final Logger log = LoggerFactory.getLogger(TooLongValidator.class);
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * The bundle text is a format string that receives maxLength.
	 */
	private static final String message = bundle.getString("TooLongValidator.cantHaveMoreCharsThan");

	/**
	 * Unlike NotEmptyValidator, an empty value passes here; only length over the limit fails.
	 */
	private int maxLength = 1024;

	/**
	 * @param parent
	 * @param c
	 */
	public TooLongValidator(JFrame parent, JComponent c) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 */
	public TooLongValidator(JDialog parent, JComponent c) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param maxLength Maksymalna długość pola
	 * @param message Komunikat wyświetlany w razie niepomyślnej walidacji
	 */
	public TooLongValidator(JFrame parent, JComponent c, int maxLength, String message) {
		super(parent, c, message);
		setMaxLength(maxLength);
	}

	/**
	 * @param parent
	 * @param c
	 * @param maxLength Maksymalna długość pola
	 * @param message Komunikat wyświetlany w razie niepomyślnej walidacji
	 */
	public TooLongValidator(JDialog parent, JComponent c, int maxLength, String message) {
		super(parent, c, message);
		setMaxLength(maxLength);
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.swing.validators.AbstractValidator#validationCriteria(javax.swing.JComponent)
	 */
	@Override
	protected boolean validationCriteria(JComponent c) {
		String str = getValue(c);
		
		if (str.length() > getMaxLength()) {
			log.trace(String.format(message, maxLength));
			// The current message is itself used as the format, so a custom message passed to the
			// constructor needs a placeholder for the limit.
			setMessage(String.format(getMessage(), maxLength));
			return false;
		}
		return true;
	}

	/**
	 * @return Maksymalna długość wartości pola
	 */
	public int getMaxLength() {
		return maxLength;
	}
	/**
	 * @param maxLength Maksymalna długość wartości pola
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
}
