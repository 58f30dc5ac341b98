/*
 * Builds an ExtensionFileFilter from the envelope extensions in EnvelopeUtils, labelled from the
 * Swing bundle or by the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.EnvelopeUtils;

public class EnvelopeFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = EnvelopeUtils.getEnvelopeFileExtenstions();
	
	public EnvelopeFileFilter() {
		// The label is stored under the CipherFileFilter key, not under a key named after this
		// class, so any renaming of bundle entries must keep that key.
		super(bundle.getString("CipherFileFilter.description"), true, EXTENSIONS);
	}

	public EnvelopeFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public EnvelopeFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
