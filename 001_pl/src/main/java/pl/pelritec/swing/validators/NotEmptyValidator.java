package pl.pelritec.swing.validators;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weryfikuje, czy pole nie jest puste.<br/>
 * <br/>
 * 
 * <pre>
 * Przykład:
 * <br/>
 * ...
 * <br/>
 * JTextField userName = new JTextField();
 * NotEmptyValidator userNameValidator = new NotEmptyValidator(this, userName);
 * userNameValidator.setMaxLength(32);
 * userName.setInputVerifier(userNameValidator);
 * </pre>
 * <br/>
 * 
 */
public class NotEmptyValidator extends AbstractValidator {

	private static final Logger log = LoggerFactory.getLogger(NotEmptyValidator.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * Default message restored whenever the field is blank, replacing any message set by an
	 * earlier failed check.
	 */
	private static final String message = bundle.getString("NotEmptyValidator.fieldCantBeEmpty");

	private int maxLength = 1024;
	
	/**
	 * @param parent
	 * @param c
	 */
	public NotEmptyValidator(JFrame parent, JComponent c) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public NotEmptyValidator(JFrame parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public NotEmptyValidator(JDialog parent, JComponent c, String message) {
		super(parent, c, message);
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.swing.validators.AbstractValidator#validationCriteria(javax.swing.JComponent)
	 */
	@Override
	protected boolean validationCriteria(JComponent c) {
		String str = getValue(c);
		
		// isBlank also rejects values made only of whitespace.
		if (StringUtils.isBlank(str)) {
			log.trace("Pole jest puste");
			setMessage(message);
			return false;
		}

		// The limit defaults to 1024 characters; the trimmed value is measured.
		if (str.length() > getMaxLength()) {
			// The bundle text is a format string taking the limit, so it must contain one
			// placeholder for an int.
			log.trace(String.format(bundle.getString("NotEmptyValidator.cantHaveMoreCharsThan"),maxLength));
			setMessage(String.format(bundle.getString("NotEmptyValidator.cantHaveMoreCharsThan"),maxLength));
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
