/*
 * Supplies the current system time as a new Date on each call.
 */
package pl.pelritec.procertum.util;

import java.util.Date;

public class DefaultSigningTimeProvider
{
	public static Date getTime()
	{
		return new Date();
	}
}
