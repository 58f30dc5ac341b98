package pl.pelritec.pki.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Pomocniczo, gromadzenie OIDow. Pozwalajaca wyszukiwac nazwy
 * opisujace podane OIDy lub odwrotnie.
 * 
 */
public final class OIDs {

	/**
	 * Obiekt ResourceBundle
	 */
	private static ResourceBundle res;

	/**
	 * Mapa OID -> nazwa
	 */
	private static Map mOid = null;

	/**
	 * Mapa nazwa -> OID
	 */
	private static Map mName = null;

	static {
		// The bundle is loaded once, when the class is first used; if it is missing, class
		// initialisation fails and every call to OIDs fails.
		res = ResourceBundle.getBundle("pl.pelritec.pki.util.oids");

		mOid = new HashMap();
		mName = new HashMap();
		Enumeration e = res.getKeys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();

			mOid.put(key, res.getString(key));

			// The reverse map assumes distinct values; when two keys share a value, the last one
			// enumerated wins.
			mName.put(res.getString(key), key);
		}
	}

	/**
	 * Konstruktor klasy.
	 */
	private OIDs() {
		super();
	}

	/**
	 * Metoda zwraca OID, wskazanego OID_Name.
	 * 
	 * @param oidName
	 *            nazwa wskazujaca OIDa
	 * @return OID lub null gdy brak OIDa
	 */
	public static String getOID(String oidName) {
		return (String) mName.get(oidName);
	}

	/**
	 * Metoda zwraca oidNAME dla podanego OID
	 * 
	 * @param oid
	 *            oid wskazujacy nazwe
	 * @return OID_NAME lub null gdy brak nazwy dla OIDa
	 */
	public static String getOIDName(String oid) {
		return (String) mOid.get(oid);
	}
}
