/*
 * Builds an ExtensionFileFilter for the single extension rtf, labelled from the
 * RtfFileFilter.description bundle entry or by the caller. extensionsInDescription is true unless
 * the two-argument form sets it.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class RtfFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "rtf" };

	public RtfFileFilter() {	
		super(bundle.getString("RtfFileFilter.description"), true, EXTENSIONS);
	}
	
	public RtfFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public RtfFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
