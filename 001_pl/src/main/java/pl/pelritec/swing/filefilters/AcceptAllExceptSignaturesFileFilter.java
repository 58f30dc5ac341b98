/*
 * Hands AcceptAllExceptExtensionFileFilter one shared list of signature extensions from
 * SignatureUtils, with the ETSI set first and the XAdES set after it. The no-argument constructor
 * reads its label from the Swing bundle and the others take the caller's label; only the
 * two-argument form lets the caller set extensionsInDescription.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

public class AcceptAllExceptSignaturesFileFilter extends AcceptAllExceptExtensionFileFilter 
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final String[] EXTENSIONS = 
		(String[])ArrayUtils.addAll(SignatureUtils.ETSI_SIG_EXTS, SignatureUtils.XADES_SIG_EXTS);
	
	public AcceptAllExceptSignaturesFileFilter()
	{
		super(bundle.getString("AcceptAllExceptSiganturesFileFilter.description"), true, EXTENSIONS);
	}
	
	public AcceptAllExceptSignaturesFileFilter(String description)
	{
		super(description, true, EXTENSIONS);
	}
	
	public AcceptAllExceptSignaturesFileFilter(String description, boolean extensionsInDescription)
	{
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
