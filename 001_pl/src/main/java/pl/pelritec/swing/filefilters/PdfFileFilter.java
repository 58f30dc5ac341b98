/*
 * Builds an ExtensionFileFilter for the single extension pdf. The no-argument constructor takes
 * its label from the PdfFileFilter.description bundle entry and the others take it from the
 * caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class PdfFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "pdf" };

	public PdfFileFilter() {	
		super(bundle.getString("PdfFileFilter.description"), true, EXTENSIONS);
	}
	
	public PdfFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public PdfFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
