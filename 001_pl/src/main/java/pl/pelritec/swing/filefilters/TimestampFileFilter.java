/*
 * Builds an ExtensionFileFilter from TimestampUtils.TIMESTAMP_FILE_EXTS, the same array that
 * AcceptAllExceptTimestampFileFilter passes to its own superclass. The no-argument constructor
 * reads its label from the Swing bundle.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.TimestampUtils;

public class TimestampFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = TimestampUtils.TIMESTAMP_FILE_EXTS;

	public TimestampFileFilter() {	
		super(bundle.getString("TimestampFileFilter.description"), true, EXTENSIONS);
	}
	
	public TimestampFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public TimestampFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
