/*
 * Builds an ExtensionFileFilter from SignatureUtils.XADES_POLICY_SIG_EXT alone. PolicyFileFilter
 * places these extensions after the ETSI policy extensions.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.SignatureUtils;

public class XadesPolicyFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * This holds a reference to the SignatureUtils array itself, so edits to that array reach this
	 * filter's list.
	 */
	private static final String[] EXTENSIONS = SignatureUtils.XADES_POLICY_SIG_EXT;
	
	public XadesPolicyFileFilter() {
		super(bundle.getString("XadesPolicyFileFilter.description"), true, EXTENSIONS);
	}

	public XadesPolicyFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public XadesPolicyFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
