/*
 * Builds an ExtensionFileFilter for common image formats, labelled from the Swing bundle or by the
 * caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class GraphicsFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Each spelling of JPEG and TIFF is listed as its own entry, eight entries in all.
	 */
	private static final String[] EXTENSIONS = { "bmp","odg","jpeg","jpg","png","gif","tif","tiff" };

	public GraphicsFileFilter() {
		super(bundle.getString("GraphicsFileFilter.description"), true, EXTENSIONS);
	}
	
	public GraphicsFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public GraphicsFileFilter(String description, boolean extensionsInDescription) {
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
