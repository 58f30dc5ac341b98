/*
 * Compares and formats X.500 distinguished names by decoding each principal's DER encoding into an
 * IAIK Name and flattening it into a list of attribute-value pairs. String inputs first become
 * X500Principal objects with an extra SN keyword, so every comparison works on decoded AVAs rather
 * than on text. The equals methods require both names to hold the same AVAs in any order, while
 * equals2 only requires that the second name's AVAs all appear in the first. Formatting joins
 * friendly-name=value pieces with a delimiter and falls back to the principal's or AVA's own
 * string on error.
 */
package pl.pelritec.procertum.util.principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrincipalUtils {
	private static final Logger logger = LoggerFactory.getLogger(PrincipalUtils.class);

	/**
	 * Flattens a name into its AVAs in the order the Name enumerates its RDNs; a multi-valued RDN
	 * adds all its AVAs in a row, so RDN grouping is lost, and an empty name yields an empty list.
	 */
	public static List<AVA> getAVAs(Name name) {
		List<AVA> avas = new ArrayList<AVA>();
		Enumeration rdns = name.elements();
		while (rdns.hasMoreElements()) {
			RDN rdn = (RDN) rdns.nextElement();

			Enumeration avaEnum = rdn.elements();
			while (avaEnum.hasMoreElements()) {
				AVA ava = (AVA) avaEnum.nextElement();
				avas.add(ava);
			}

		}
		return avas;
	}

	public static boolean equals(String thisName, X500Principal thatName) throws CodingException {
		// A string with bad syntax makes the X500Principal constructor throw
		// IllegalArgumentException before any comparison takes place.
		return equals(new X500Principal(thisName, createAttributeAliases()), thatName);

	}

	public static boolean equals(X500Principal thisName, String thatName) throws CodingException {
		return equals(thisName, new X500Principal(thatName, createAttributeAliases()));
	}

	/**
	 * Both strings are parsed with the SN alias.
	 */
	public static boolean equals(String thisName, String thatName) throws CodingException {
		return equals(new X500Principal(thisName, createAttributeAliases()), new X500Principal(thatName, createAttributeAliases()));
	}

	public static boolean equals(X500Principal thisName, X500Principal thatName) throws CodingException {
		// Both sides are decoded from DER, so two principals compare equal by AVA content even
		// when their RDN order differs.
		return equals(new Name(thisName.getEncoded()), new Name(thatName.getEncoded()));
	}

    public static boolean equals2(X500Principal thisName, String thatName) throws CodingException {
        return equals2(thisName, new X500Principal(thatName, createAttributeAliases()));
    }

    /**
     * A fresh map is built on each call so that X500Principal accepts SN= in a string and encodes
     * it as attribute type 2.5.4.4.
     */
    private static Map<String, String> createAttributeAliases() {
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put("SN", "2.5.4.4");
        return aliases;
    }

	public static boolean equals2(X500Principal thisName, X500Principal thatName) throws CodingException {
		return equals2(new Name(thisName.getEncoded()), new Name(thatName.getEncoded()));
	}

	/**
	 * One-way check: true when every AVA of thatName has an AVA of the same type and equal value
	 * somewhere in thisName. Extra AVAs in thisName are ignored, so an empty thatName matches any
	 * name.
	 */
	public static boolean equals2(Name thisName, Name thatName) throws CodingException {

		List<AVA> thisAvas = getAVAs(thisName);

		ThatName:
		for (AVA thatAva : getAVAs(thatName)) {
			for (AVA thisAva : thisAvas) {
				if (thisAva.getType().equals(thatAva.getType())) {
					Object thisValue = thatAva.getValue();
					Object thatValue = thisAva.getValue();

					if (thisValue instanceof Object[]) {
						if (Arrays.equals((Object[]) thisValue, (Object[]) thatValue)) {
							continue ThatName;
						}
					} else {
						if (thisValue.equals(thatValue)) {
							continue ThatName;
						}
					}
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Requires equal sizes plus a match in both directions. Matching is by membership, so an AVA
	 * only needs some counterpart rather than a distinct one. Example: C=PL,CN=A against CN=A,C=PL
	 * gives sizes 2 and 2, and each AVA is found in the other list, so the result is true.
	 */
	public static boolean equals(Name thisName, Name thatName) throws CodingException {
		List<AVA> thisAvas = getAVAs(thisName);
		List<AVA> thatAvas = getAVAs(thatName);
		
		if (thisAvas.size() != thatAvas.size()) {
			return false;
		}


		ThatName:
		for (AVA thatAva : thisAvas) {
			for (AVA thisAva : thatAvas) {
				if (thisAva.getType().equals(thatAva.getType())) {
					Object thisValue = thatAva.getValue();
					Object thatValue = thisAva.getValue();

					if (thisValue instanceof Object[]) {
						if (Arrays.equals((Object[]) thisValue, (Object[]) thatValue)) {
							continue ThatName;
						}
					} else {
						if (thisValue.equals(thatValue)) {
							continue ThatName;
						}
					}
				}
			}
			return false;
		}

		// Repeats the search with the roles swapped, so an AVA found only in thatName also makes
		// the result false.
		ThisName:
		for (AVA thisAva : thatAvas) {
			for (AVA thatAva : thisAvas) {
				if (thatAva.getType().equals(thisAva.getType())) {
					Object thisValue = thisAva.getValue();
					Object thatValue = thatAva.getValue();

					if (thisValue instanceof Object[]) {
						if (Arrays.equals((Object[]) thisValue, (Object[]) thatValue)) {
							continue ThisName;
						}
					} else {
						if (thisValue.equals(thatValue)) {
							continue ThisName;
						}
					}
				}
			}
			return false;
		}


		return true;
	}

	/**
	 * Each AVA is appended with a trailing delimiter, and the last one is then stripped: two AVAs
	 * leave 'a, b, ' in the builder and 'a, b' as the result. Any failure, including a bad
	 * encoding, returns the principal's toString instead.
	 */
	public static String format(X500Principal name, String delimiter) {
		try {
			List<AVA> avas = getAVAs(new Name(name.getEncoded()));

			StringBuilder sb = new StringBuilder();
			for (AVA ava : avas) {
				sb.append(formatAva(ava, false, delimiter)).append(delimiter);
			}
			return StringUtils.removeEnd(sb.toString(), delimiter);
		} catch (Exception ex) {
			return name.toString();
		}
	}

	/**
	 * Output follows the order of the AVAs in the name, not the order of oids, and an AVA is
	 * appended once per matching oid. The result is an empty string when nothing matches and null
	 * on any failure.
	 */
	public static String getElements(X500Principal name, ObjectID... oids) {
		try {
            String delimiter = ", ";
			List<AVA> avas = getAVAs(new Name(name.getEncoded()));

			StringBuilder sb = new StringBuilder();
			for (AVA ava : avas) {
				for (ObjectID oid : oids) {
					if (ava.getType().equals((oid))) {
						sb.append(formatAva(ava, false, delimiter)).append(delimiter);
					}
				}
			}
			return StringUtils.removeEnd(sb.toString(), delimiter);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Selects AVAs as getElements does, but each piece is only the value, without the friendly
	 * name and equals sign.
	 */
	public static String getElementsValues(X500Principal name, ObjectID... oids) {
		try {
            String delimiter = ", ";
			List<AVA> avas = getAVAs(new Name(name.getEncoded()));

			StringBuilder sb = new StringBuilder();
			for (AVA ava : avas) {
				for (ObjectID oid : oids) {
					if (ava.getType().equals((oid))) {
						sb.append(formatAva(ava, true, delimiter)).append(delimiter);
					}
				}
			}
			return StringUtils.removeEnd(sb.toString(), delimiter);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * A country value of PL, in any case, is shown as Polska, and any other value is quoted when
	 * it contains the delimiter. If anything throws, the AVA's own toString is used.
	 */
	private static Object formatAva(AVA ava, boolean valueOnly, String delimiter) {
		StringBuilder sb = new StringBuilder();

		try {
			if (ava.getType().equals(pl.pelritec.procertum.ObjectID.postalAddress)) {
				sb.append(formatPostalAddress(ava, valueOnly, delimiter));
			} else {
				String value = ava.getValue().toString();

				if (ava.getType().equals(pl.pelritec.procertum.ObjectID.country)) {
					if (!valueOnly) {
						sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(ava.getType())).append("=");
					}

					if (value.equalsIgnoreCase("PL")) {
						sb.append("Polska");
					} else {
						sb.append(quote(value, delimiter));
					}
				} else {
					if (!valueOnly) {
						sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(ava.getType())).append("=");
					}
					sb.append(quote(value, delimiter));
				}
			}
		} catch (Exception ex) {
			sb.append(ava.toString());
		}

		return sb.toString();
	}
	
	/**
	 * With ', ' as delimiter, the value 'a, b' comes back wrapped in double quotes, while 'ab' is
	 * returned unchanged.
	 */
	public static String quote(String value, String delimiter) {
		if (value.contains(delimiter)) {
			return "\"" + value + "\"";
		} else {
			return value;
		}
	}

	/**
	 * Expects the value to be an array of ASN.1 objects and skips null entries. Each line gets ';
	 * ' appended, and trim removes only the final space, so lines A and B give 'A; B;'. A value of
	 * another type fails the cast and falls back to the AVA's toString.
	 */
	private static String formatPostalAddress(AVA ava, boolean valueOnly, String delimiter) {
		try {
			StringBuilder sb = new StringBuilder();
			ASN1Object[] value = (ASN1Object[]) ava.getValue();

			StringBuilder sbTmp = new StringBuilder();
			for (int i = 0; i < value.length; i++) {
				if (value[i] != null) {
					sbTmp.append(((ASN1Object) value[i]).getValue()).append("; ");
				}
			}

			if (!valueOnly) {
				sb.append(pl.pelritec.procertum.ObjectID.getFriendlyName(pl.pelritec.procertum.ObjectID.postalAddress)).append("=");
			}
			sb.append(quote(sbTmp.toString().trim(), delimiter));

			return sb.toString();
		} catch (Exception ex) {
			return ava.toString();
		}
	}

}
