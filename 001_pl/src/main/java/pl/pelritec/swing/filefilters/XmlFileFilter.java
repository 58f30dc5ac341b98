/*
 * Builds an ExtensionFileFilter for the single extension xml, labelled from the
 * XmlFileFilter.description bundle entry unless the caller passes its own text.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class XmlFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "xml" };

	public XmlFileFilter() {	
		super(bundle.getString("XmlFileFilter.description"), true, EXTENSIONS);
	}

	public XmlFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public XmlFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
