/*
 * Hands AcceptAllExceptExtensionFileFilter the timestamp extensions from TimestampUtils. The
 * no-argument constructor takes its label from the Swing bundle and the other two take it from the
 * caller, with extensionsInDescription true unless the two-argument form is used.
 */
package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import pl.pelritec.procertum.util.TimestampUtils;

public class AcceptAllExceptTimestampFileFilter extends AcceptAllExceptExtensionFileFilter 
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Refers to the same array object as TimestampUtils.TIMESTAMP_FILE_EXTS, so any change to that
	 * array shows up here.
	 */
	private static final String[] EXTENSIONS = TimestampUtils.TIMESTAMP_FILE_EXTS;
	
	public AcceptAllExceptTimestampFileFilter()
	{
		super(bundle.getString("AcceptAllExceptTimestampFileFilter.description"), true, EXTENSIONS);
	}
	
	public AcceptAllExceptTimestampFileFilter(String description)
	{
		super(description, true, EXTENSIONS);
	}
	
	public AcceptAllExceptTimestampFileFilter(String description, boolean extensionsInDescription)
	{
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
