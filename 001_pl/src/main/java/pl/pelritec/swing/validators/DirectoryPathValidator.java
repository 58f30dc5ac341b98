package pl.pelritec.swing.validators;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Weryfikuje, czy pole zawiera poprawna ścieżkę do katalogu.<br/>
 * <br/>
 * Wykonuje taki sam test, jak {@link NotEmptyValidator}, plus z sprawdzanej 
 * wartości musi dać się utworzyć obiekt klasy {@link File}.<br/>
 * 
 * <pre>
 * Przykład:
 * <br/>
 * ...
 * <br/>
 * JTextField catalogPath = new JTextField();
 * DirectoryPathValidator catalogPathValidator = new DirectoryPathValidator(this, catalogPath, "Wrong directory");
 * catalogPath.setInputVerifier(catalogPathValidator);
 * </pre>
 * <br/>
 * 
 */
public class DirectoryPathValidator extends NotEmptyValidator {

	private static final Logger log = LoggerFactory.getLogger(DirectoryPathValidator.class);

	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public DirectoryPathValidator(JFrame parent, JTextField c, String message) {
		super(parent, c, message);
	}
	/**
	 * @param parent
	 * @param c
	 * @param message
	 */
	public DirectoryPathValidator(JDialog parent, JTextField c, String message) {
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
		File dir = null;
		
		try {
			
			// Building a File from any non-null string normally succeeds, so a non-empty value
			// within maxLength passes without checking that the directory exists.
			dir = new File(str);
			dir.getPath();

			log.trace("Poprawny katalog: " + dir);
			return true;
		}
		catch (Exception e) {
			log.error("B\u0142\u0119dny katalog: " + str, e);
		}
		
		return false;
	}	
}
