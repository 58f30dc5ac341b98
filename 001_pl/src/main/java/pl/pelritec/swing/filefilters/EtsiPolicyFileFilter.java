/*
 * Builds an ExtensionFileFilter from SignatureUtils.ETSI_POLICY_SIG_EXT alone. PolicyFileFilter
 * joins this same array with the XAdES policy extensions.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.SignatureUtils;

public class EtsiPolicyFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * This is the same array object as the SignatureUtils constant, not a copy of it.
	 */
	private static final String[] EXTENSIONS = SignatureUtils.ETSI_POLICY_SIG_EXT;
	
	public EtsiPolicyFileFilter() {	
		super(bundle.getString("EtsiPolicyFileFilter.description"), true, EXTENSIONS);
	}

	public EtsiPolicyFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public EtsiPolicyFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
