/*
 * Builds an ExtensionFileFilter for ppt and pptx files, labelled from the Swing bundle or by the
 * caller. PresentationFileFilter covers both of these extensions and three more.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class PptFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "ppt","pptx" };

	public PptFileFilter() {	
		super(bundle.getString("PptFileFilter.description"), true, EXTENSIONS);
	}
	
	public PptFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public PptFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
