/*
 * Builds an ExtensionFileFilter from SignatureUtils.XADES_SIG_EXTS, which SignsFileFilter also
 * uses as the first part of its combined list. Labels come from the Swing bundle or the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.SignatureUtils;

public class XadesSignFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = SignatureUtils.XADES_SIG_EXTS;
	
	public XadesSignFileFilter() {
		super(bundle.getString("XadesSignFileFilter.description"), true, EXTENSIONS);
	}

	public XadesSignFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public XadesSignFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
