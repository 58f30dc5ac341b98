/*
 * Hands AcceptAllExceptExtensionFileFilter one shared list of envelope and cryptogram extensions
 * from EnvelopeUtils. The three constructors differ only in whether the label comes from the Swing
 * bundle or from the caller, and in the extensionsInDescription flag, which is true unless the
 * two-argument form sets it.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang.ArrayUtils;

import pl.pelritec.procertum.util.EnvelopeUtils;

public class AcceptAllExceptCipherFileFilter extends AcceptAllExceptExtensionFileFilter 
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * addAll puts the envelope extensions first. The cast to String[] holds because addAll builds
	 * its result with the first array's component type.
	 */
	private static final String[] EXTENSIONS = 
		(String[])ArrayUtils.addAll(EnvelopeUtils.getEnvelopeFileExtenstions(), EnvelopeUtils.getCryptogramFileExtenstions());
	
	public AcceptAllExceptCipherFileFilter()
	{
		super(bundle.getString("AcceptAllExceptCipherFileFilter.description"), true, EXTENSIONS);
	}
	
	public AcceptAllExceptCipherFileFilter(String description)
	{
		super(description, true, EXTENSIONS);
	}
	
	public AcceptAllExceptCipherFileFilter(String description, boolean extensionsInDescription)
	{
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
