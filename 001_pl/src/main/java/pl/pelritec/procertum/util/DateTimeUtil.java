/*
 * Date-time helpers for DeltaTime values. One formats a DeltaTime as zero-padded days, hours,
 * minutes and seconds, and another adds each of those components in turn to a start date to give a
 * caution date.
 */
package pl.pelritec.procertum.util;

import java.math.BigInteger;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.util.DateUtils;

public class DateTimeUtil
{
	/**
	 * Each component is left-padded to two digits with '0' and never truncated. Days 1, hours 0,
	 * minutes 1 and seconds 0 give "DD GG:MM:SS = 01 00:01:00".
	 */
	public static String formatDeltaTime(DeltaTime deltaTime)
	{
		if (null == deltaTime)
		{
			throw new IllegalArgumentException("'deltaTime' mustn't be null");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("DD GG:MM:SS = ");
		
		sb.append(StringUtils.leftPad(deltaTime.getDeltaDays().toString(), 2, '0') + " ");
		sb.append(StringUtils.leftPad(deltaTime.getDeltaHours().toString(), 2, '0') + ":");
		sb.append(StringUtils.leftPad(deltaTime.getDeltaMinutes().toString(), 2, '0') + ":");
		sb.append(StringUtils.leftPad(deltaTime.getDeltaSeconds().toString(), 2, '0'));
		
		return sb.toString();
	}
	
	
	/**
	 * Prints the formatting of a fixed sample DeltaTime to standard output.
	 */
	public static void main(String[] args)
	{
		DeltaTime deltaTime = new DeltaTime(
				new BigInteger("1"), 
				new BigInteger("0"), 
				new BigInteger("1"), 
				new BigInteger("0"));
		System.out.println(formatDeltaTime(deltaTime));
		
	}
	
	/**
	 * Adds days, then hours, minutes and seconds to startDate through DateUtils, each BigInteger
	 * narrowed with intValue. A null argument throws IllegalArgumentException.
	 */
	public static Date calculateCautionDate(Date startDate,
			DeltaTime cautionPeriod)
	{
		if (null == startDate)
		{
			throw new IllegalArgumentException("'startDate' mustn't be null");
		}
		
		if (null == cautionPeriod)
		{
			throw new IllegalArgumentException("'cautionPeriod' mustn't be null"); 
		}
		
		Date result = DateUtils.addDays(startDate, cautionPeriod.getDeltaDays().intValue());
		result = DateUtils.addHours(result, cautionPeriod.getDeltaHours().intValue());
		result = DateUtils.addMinutes(result, cautionPeriod.getDeltaMinutes().intValue());
		result = DateUtils.addSeconds(result, cautionPeriod.getDeltaSeconds().intValue());
		return result;
	}
}
