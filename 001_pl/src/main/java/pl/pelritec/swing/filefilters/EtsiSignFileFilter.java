/*
 * Builds an ExtensionFileFilter from SignatureUtils.ETSI_SIG_EXTS. The no-argument constructor
 * reads its label from the Swing bundle and sets extensionsInDescription true, as does the
 * one-argument form with the caller's label.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.SignatureUtils;

public class EtsiSignFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = SignatureUtils.ETSI_SIG_EXTS;
	
	public EtsiSignFileFilter() {	
		super(bundle.getString("EtsiSignFileFilter.description"), true, EXTENSIONS);
	}

	public EtsiSignFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public EtsiSignFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
