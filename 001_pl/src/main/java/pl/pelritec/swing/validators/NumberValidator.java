package pl.pelritec.swing.validators;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weryfikuje, czy pole zawiera liczbę całkowitą.<br/>
 * <br/>
 * Wykonuje taki sam test, jak {@link NotEmptyValidator}, plus sprawdzana wartość 
 * musi być liczbą całkowitą. W razie potrzeby można również sprawdzić czy 
 * mieści się ona w zadanym przedziale.<br/>
 * <br/>
 * 
 * <pre>
 * Przykład:
 * <br/>
 * ...
 * <br/>
 * JTextField age = new JTextField();
 * NumberValidator ageValidator = new NumberValidator(this, age, 18, 99);
 * age.setInputVerifier(ageValidator);
 * </pre>
 * <br/>
 * 
 */
public class NumberValidator extends NotEmptyValidator {

	private static final Logger log = LoggerFactory.getLogger(NumberValidator.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	private static final String message = bundle.getString("NumberValidator.mustContainsIntegralNumber");

	/**
	 * Defaults leave the range open to every int, so only the parse can fail.
	 */
	private int min = Integer.MIN_VALUE;
	private int max = Integer.MAX_VALUE;
	
	/**
	 * @param parent
	 * @param c
	 */
	public NumberValidator(JFrame parent, JTextField c) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public NumberValidator(JFrame parent, JTextField c, String message) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 */
	public NumberValidator(JDialog parent, JTextField c) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public NumberValidator(JDialog parent, JTextField c, String message) {
		super(parent, c, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param min Dolna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param max Górna wartość dla zakresu prawidłowej liczby całkowitej.
	 */
	public NumberValidator(JFrame parent, JTextField c, int min, int max) {
		// The range is inclusive at both ends: with min 18 and max 99, both 18 and 99 pass and 100
		// fails.
		this(parent, c, min, max, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param min Dolna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param max Górna wartość dla zakresu prawidłowej liczby całkowitej.
	 */
	public NumberValidator(JDialog parent, JTextField c, int min, int max) {
		this(parent, c, min, max, message);
	}

	/**
	 * @param parent
	 * @param c
	 * @param min Dolna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param max Górna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param message
	 */
	public NumberValidator(JFrame parent, JTextField c, int min, int max, String message) {
		// min is not checked against max; if min exceeds max every number fails the range test.
		super(parent, c, message);
		this.min = min;
		this.max = max;
	}

	/**
	 * @param parent
	 * @param c
	 * @param min Dolna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param max Górna wartość dla zakresu prawidłowej liczby całkowitej.
	 * @param message
	 */
	public NumberValidator(JDialog parent, JTextField c, int min, int max, String message) {
		super(parent, c, message);
		this.min = min;
		this.max = max;
	}

	/* (non-Javadoc)
	 * @see pl.pelritec.swing.validators.NotEmptyValidator#validationCriteria(javax.swing.JComponent)
	 */
	@Override
	protected boolean validationCriteria(JComponent c) {

		// Runs the blank and length checks first, which also sets the empty-field message when
		// needed.
		if (false == super.validationCriteria(c)) {
			return false;
		}

		String str = getValue(c);
		
		try {
			// parseInt rejects a decimal point, a leading plus sign is accepted, and values beyond
			// the int range fail as not integral.
			int i = Integer.parseInt(str);
			log.trace("Pole zawiera liczbę całkowitą");
			if( i < min || i > max) {
				// The range message takes two int arguments, min then max.
				setMessage(String.format(bundle.getString("NumberValidator.mustBeInRange"), min,max));
				return false;
			}
			return true;
		}
		catch (NumberFormatException ex) {
			log.error("Pole nie zawiera liczby całkowitej", ex);
			setMessage(message);
			return false;
		}
	}	
}
