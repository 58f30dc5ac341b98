/*
 * Builds an ExtensionFileFilter from the XAdES and ETSI signature extensions in SignatureUtils.
 * These are the same two sets AcceptAllExceptSignaturesFileFilter uses, but joined in the opposite
 * order.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

public class SignsFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * The combined array is new and is built once, when the class initializes, with the XAdES
	 * entries first.
	 */
	private static final String[] EXTENSIONS = (String[])ArrayUtils.addAll(SignatureUtils.XADES_SIG_EXTS, SignatureUtils.ETSI_SIG_EXTS);

	public SignsFileFilter() {
		super(bundle.getString("SignsFileFilter.description"), true, EXTENSIONS);
	}
	
	public SignsFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}
	
	public SignsFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
