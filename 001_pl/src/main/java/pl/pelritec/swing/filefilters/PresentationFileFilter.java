/*
 * Builds an ExtensionFileFilter for five presentation extensions, including ppt and pptx, which
 * PptFileFilter also lists. The label comes from the Swing bundle unless the caller passes one.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class PresentationFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "odp","sxi","ppt","pptx","pps"};

	public PresentationFileFilter() {	
		super(bundle.getString("PresentationFileFilter.description"), true, EXTENSIONS);
	}
	
	public PresentationFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public PresentationFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
