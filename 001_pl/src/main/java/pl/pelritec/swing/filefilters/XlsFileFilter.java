/*
 * Builds an ExtensionFileFilter for xls and xlsx files, a subset of SpreadSheetFileFilter's list,
 * labelled from the Swing bundle or by the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class XlsFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "xls","xlsx" };

	public XlsFileFilter() {	
		super(bundle.getString("XlsFileFilter.description"), true, EXTENSIONS);
	}
	
	public XlsFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public XlsFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
