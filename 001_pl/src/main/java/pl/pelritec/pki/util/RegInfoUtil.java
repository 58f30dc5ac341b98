/*
 * Converts a map of organizations to one delimited string and back. Each top-level key maps either
 * to a String or to a map of register name to value; getString writes key?value% or
 * key?name=value,...%, and getComponents splits on %, then ?, then comma, then = to rebuild it.
 */
package pl.pelritec.pki.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class RegInfoUtil {

    /**
     * Produkuje tekstowa reprezentacje rejestrow (i wartosci) podanych organizacji.
     *  Kazda organizacja zakonczona jest znakiem %, a od listy jej rejestrow oddzielona jest znakiem ?.
     *  Kazdy parametr rejestru ma postac nazwa=wartosc i zakonczony jest przecinkiem.
     * @param comps mapa organizacji
     * @return tekstowa reprezentacja lub null, gdy mapa jest pusta
     */
    public static synchronized String getString(Map comps) {
        // Null or empty input gives null rather than an empty string.
        if (comps == null || comps.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();

        // Entries come out in the map's iteration order, so a HashMap gives no fixed order.
        // Example: {A -> {r -> 1}} yields A?r=1,%.
        for (Iterator iter = comps.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            sb.append(key);
            sb.append('?');
            Object obj = comps.get(key);
            // A value that is neither String nor Map writes nothing after the ?, giving key?%.
            if (obj instanceof String) {
                sb.append((String) obj);
            } else if (obj instanceof Map) {
                Map subComps = (Map) obj;
                for (Iterator subIter = subComps.keySet().iterator(); subIter.hasNext();) {
                    String subKey = (String) subIter.next();
                    sb.append(subKey);
                    sb.append('=');
                    Object subObj = subComps.get(subKey);
                    // A non-String register value still writes name= and the comma, leaving the
                    // value empty.
                    if (subObj instanceof String) {
                        sb.append((String) subObj);
                    }
                    sb.append(',');
                }
            }
            sb.append('%');
        }
        return sb.toString();
    }

    /**
     * Dokonuje przeciwnej operacji do getString
     * @param values tekstowa reprezentacja
     * @return mapa organizacji
     */
    public static synchronized Map getComponents(String values) {
        HashMap comps = new HashMap();

        // StringTokenizer skips empty segments, so doubled delimiters such as %% add no entry.
        for (StringTokenizer one = new StringTokenizer(values, "%"); one.hasMoreTokens();) {
            String oneToken = one.nextToken().trim();
            StringTokenizer two = new StringTokenizer(oneToken, "?");
            if (two.hasMoreTokens()) {
                String key = two.nextToken().trim();
                Object val = null;
                // Only the token between the first and second ? is read; later ?-separated text is
                // dropped. A key with no ? part keeps val null and is not stored.
                if (two.hasMoreTokens()) {
                    val = two.nextToken().trim();
                    Hashtable subComponents = new Hashtable();
                    for (StringTokenizer three = new StringTokenizer((String) val, ","); three.hasMoreTokens();) {
                        String threeToken = three.nextToken().trim();
                        StringTokenizer four = new StringTokenizer(threeToken, "=");
                        if (four.hasMoreTokens()) {
                            String subKey = four.nextToken();
                            // An entry without =, or with nothing after it, has no value and is
                            // dropped; text after a second = is also dropped. Names and values are
                            // not trimmed on their own, so r = 1 gives "r " and " 1".
                            String subVal = four.hasMoreTokens() ? four.nextToken() : null;
                            if (subKey != null && subVal != null) {
                                subComponents.put(subKey, subVal);
                            }
                        }
                    }
                    // If no name=value pair was found the raw text stays as a String, e.g. B?text%
                    // gives {B -> text}, matching the String case of getString.
                    if (!subComponents.isEmpty()) {
                        val = subComponents;
                    }
                }
                if (key != null && val != null) {
                    comps.put(key, val);
                }
            }
        }
        return comps;
    }

}
