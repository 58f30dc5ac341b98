package pl.pelritec.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Arytmetyka dat; każda metoda zwraca nową datę, a podanej nie zmienia.
 */
public class DateUtils {

	public static Date addDays(Date date, int amount) {
		return add(date, Calendar.DAY_OF_MONTH, amount);
	}

	public static Date addHours(Date date, int amount) {
		return add(date, Calendar.HOUR_OF_DAY, amount);
	}

	public static Date addMinutes(Date date, int amount) {
		return add(date, Calendar.MINUTE, amount);
	}

	public static Date addSeconds(Date date, int amount) {
		return add(date, Calendar.SECOND, amount);
	}

	private static Date add(Date date, int field, int amount) {
		if (date == null) {
			throw new IllegalArgumentException("date is null");
		}
		// Uses the default time zone, so addDays across a daylight-saving change keeps the clock
		// time and spans 23 or 25 hours.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Negative amounts subtract; overflow carries into larger fields, e.g. 90 minutes from
		// 10:00 gives 11:30.
		calendar.add(field, amount);
		return calendar.getTime();
	}
}
