package pl.pelritec.procertum.etsi;

import iaik.tsp.TimeStampToken;

import java.util.Comparator;

/**
 * Komparator porownujacy oznaczenia TST wzgledem daty (znacznika genTime w tablicy <code>tstInfo</code>).
 * Oznaczenie, ktore jest 'nowsze' wzgledem znacznika czasowego GenTime.
 * 
 */
class TimeStampTokenComparator implements Comparator {
	
	/**
	 * Porownuje czasy wygenerowania dwoch TSToken. Jesli t1.genTime > t2.genTime to zwraca 1.,
	 * jesli t1.genTime < t2.genTime to zwraca -1., jesli 0.
	 * @param t1 pierwszy
	 * @param t2 drugi
	 * @return 1. jesli t1.genTime > t2.genTime
	 * <BR> -1. jesli t1.genTime < t2.genTime
	 * <BR> 0. jesli t1.genTime == t2.genTime
	 */
	public int compareGenTime(TimeStampToken t1, TimeStampToken t2) {
		// Tokens are ordered by genTime, oldest first. A null token, TSTInfo or genTime throws
		// NullPointerException.
		return t1.getTSTInfo().getGenTime().compareTo(t2.getTSTInfo().getGenTime());
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		// A raw Comparator, so any element that is not a TimeStampToken fails here with
		// ClassCastException.
		return compareGenTime((TimeStampToken)o1, (TimeStampToken)o2);
	}

}
