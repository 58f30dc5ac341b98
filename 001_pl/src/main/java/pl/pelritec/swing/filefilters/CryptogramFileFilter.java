/*
 * Builds an ExtensionFileFilter from the cryptogram extensions in EnvelopeUtils. The no-argument
 * constructor looks up its label in the Swing bundle, which is loaded once when the class
 * initializes, so a missing bundle fails on the first use of the class.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.EnvelopeUtils;

public class CryptogramFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = EnvelopeUtils.getCryptogramFileExtenstions();

	public CryptogramFileFilter() {	
		super(bundle.getString("CryptogramFileFilter.description"), true, EXTENSIONS);
	}
	
	public CryptogramFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public CryptogramFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
