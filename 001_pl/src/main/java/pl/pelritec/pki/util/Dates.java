package pl.pelritec.pki.util;

import iaik.asn1.GeneralizedTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Klasa pomocnicza, umozliwiajaca konwersje obiektow typu Date do obiektow
 * GeneralizedTime i vice versa.
 * 
 */
public class Dates {

	/**
	 * Domyslny wzorzec formatowania dat.
	 */
	public static final String DEFAULT_PATTERN = "yyyyMMddkkmmss.z";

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
		// The pattern uses kk (hour 1-24), so midnight formats as 24, and .z appends the time zone
		// name in the default zone, e.g. 20240101243000.CET.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_PATTERN);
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
		return dateFormat.parse((String) generalizedTime.getValue());
	}
}
