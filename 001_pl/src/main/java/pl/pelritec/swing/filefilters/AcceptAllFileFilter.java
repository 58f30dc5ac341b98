/*
 * Builds an AcceptAllExceptExtensionFileFilter from an empty extension list. Its label comes from
 * the Swing bundle's AcceptAllFileFilter.acceptAllFileFilterText entry or from the caller.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

public class AcceptAllFileFilter extends AcceptAllExceptExtensionFileFilter 
{
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	
	/**
	 * This array is public but has zero length, so callers can read it but there are no elements
	 * to alter.
	 */
	public static final String[] EXTENSIONS = new String[0];
	
	public AcceptAllFileFilter()
	{
		super(bundle.getString("AcceptAllFileFilter.acceptAllFileFilterText"), true, EXTENSIONS);
	}
	
	public AcceptAllFileFilter(String description)
	{
		super(description, true, EXTENSIONS);
	}
	
	public AcceptAllFileFilter(String description, boolean extensionsInDescription)
	{
		super(description, extensionsInDescription, EXTENSIONS);
	}
		
}
