/*
 * Builds an ExtensionFileFilter for plain-text and word-processor extensions. It overlaps
 * TxtFileFilter on txt and DocFileFilter on doc and docx, and its label comes from the bundle or
 * the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class TextDocFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "txt", "doc", "docx", "odt", "sxw" };

	public TextDocFileFilter() {	
		super(bundle.getString("TextDocFileFilter.description"), true, EXTENSIONS);
	}
	
	public TextDocFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public TextDocFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
