/*
 * Builds an ExtensionFileFilter for the single extension txt. The no-argument constructor takes
 * its label from the bundle and the one-argument constructor from the caller, both with
 * extensionsInDescription true.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class TxtFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "txt" };

	public TxtFileFilter() {	
		super(bundle.getString("TxtFileFilter.description"), true, EXTENSIONS);
	}

	public TxtFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public TxtFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
