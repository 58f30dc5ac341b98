/*
 * Builds an ExtensionFileFilter for certificate files with the cer or crt extension, labelled from
 * the X509CertificateFileFilter.description bundle entry or by the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class X509CertificateFileFilter extends ExtensionFileFilter {

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = { "cer","crt" };

	public X509CertificateFileFilter() {	
		super(bundle.getString("X509CertificateFileFilter.description"), true, EXTENSIONS);
	}
	
	public X509CertificateFileFilter(String description) {	
		super(description, true, EXTENSIONS);
	}

	public X509CertificateFileFilter(String description, boolean extensionsInDescription) {	
		super(description, extensionsInDescription, EXTENSIONS);
	}
	
}
