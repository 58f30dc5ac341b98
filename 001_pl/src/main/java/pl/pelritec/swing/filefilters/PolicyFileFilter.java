/*
 * Builds an ExtensionFileFilter from the ETSI and XAdES policy extensions in SignatureUtils. The
 * two sets are combined once into a static array that every instance shares.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

public class PolicyFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * addAll returns a new array with the ETSI entries first. The cast to String[] holds because
	 * the result takes the first array's component type.
	 */
	private static final String[] EXTENSIONS = (String[])ArrayUtils.addAll(SignatureUtils.ETSI_POLICY_SIG_EXT, SignatureUtils.XADES_POLICY_SIG_EXT);
	
	public PolicyFileFilter() {	
		super(bundle.getString("PolicyFileFilter.description"), true, EXTENSIONS);
	}

	public PolicyFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public PolicyFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
