package pl.pelritec.pki.util;

import iaik.asn1.GeneralizedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Klasa pomocnicza, umozliwiajaca konwersje obiektow typu Date do obiektow
 * GeneralizedTime i vice versa.
 * 
 */
public class Dates {

	/**
	 * Domyslny wzorzec formatowania dat.
	 */
	public static final String DEFAULT_PATTERN = "yyyyMMddHHmmss'Z'";

	/**
	 * Konstruktor klasy.
	 */
	private Dates() {
		super();
	}

	/**
	 * 
	 * @param milisec data
	 * @return obiekt GeneralizedTime
	 */
	public static GeneralizedTime getGeneralizedTime(long milisec) {
		// The pattern uses HH (hour 0-23) and the time is formatted in UTC with the Z marker,
		// e.g. 20240101003000Z.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String s = dateFormat.format(new Date(milisec));
		GeneralizedTime generalTime = new GeneralizedTime(s);

		return generalTime;
	}

	/**
	 * 
	 * @param generalizedTime data
	 * @return obiekt Date
	 * @throws ParseException blad konwersji
	 */
	public static Date getDate(GeneralizedTime generalizedTime) throws ParseException {
		// Parsing uses the same pattern, so only strings in this exact format convert back;
		// anything else throws ParseException.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.parse((String) generalizedTime.getValue());
	}
}
