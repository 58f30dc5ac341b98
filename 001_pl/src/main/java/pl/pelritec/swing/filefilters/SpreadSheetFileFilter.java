/*
 * Builds an ExtensionFileFilter for five spreadsheet extensions, among them xls and xlsx, which
 * XlsFileFilter also lists. Labels come from the Swing bundle or the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class SpreadSheetFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "ods","sxc","xls","xlsx","xlw" };

	public SpreadSheetFileFilter() {	
		super(bundle.getString("SpreadSheetFileFilter.description"), true, EXTENSIONS);
	}
	
	public SpreadSheetFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public SpreadSheetFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
