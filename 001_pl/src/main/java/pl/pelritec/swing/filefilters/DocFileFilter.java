/*
 * Builds an ExtensionFileFilter for doc and docx files, labelled from the Swing bundle or by the
 * caller. TextDocFileFilter lists these same two extensions plus three more.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class DocFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "doc","docx" };

	public DocFileFilter() {	
		super(bundle.getString("DocFileFilter.description"), true, EXTENSIONS);
	}
	
	public DocFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public DocFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
