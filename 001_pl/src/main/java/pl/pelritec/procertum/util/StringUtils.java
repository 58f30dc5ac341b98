package pl.pelritec.procertum.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;

public class StringUtils {

    /**
     * Dodaje spacje co kilka (groupSize) znakow w podanym ciagu znakow.
     * @param text - ciag znakow
     * @param groupSize - co ile dodawac spacje
     * @return text z dodanymi spacjami
     */
    public static String addSpaces(String text, int groupSize) {
        
        // Throws NullPointerException for null text. Zero or a negative groupSize returns the text
        // unchanged.
        StringBuffer tmp = new StringBuffer(text);
        
        if (groupSize > 0) {
            int textLength = tmp.length();
            // When the length is an exact multiple of groupSize, it is reduced by one so no
            // trailing space is added. For example "abcdef" with size 2 gives "ab cd ef" rather
            // than "ab cd ef ".
            if (textLength > 0 && (0 == textLength % groupSize)) {
                textLength = --textLength;
            }
            for (int i = 1; i <= (textLength / groupSize); i++) {
                // Each earlier insertion shifts positions by one, hence the (i-1) offset.
                tmp = tmp.insert((groupSize*i)+(i-1), " ");
            }
        }
        
        return tmp.toString();
    }
    
    /**
     * Podstawia Parametry. Przy zalozeniu, ze w tekscie sa oznaczenia jak np. %0, %1,
     * do wyrazenie podaje sie tablice nastepnych parametrow wraz z indeksem. Np
     * <code>replaceParams("Zla %0%1", new String[] {"ty", "ka"});</code>.
     * 
     * @param ob dowolny string 
     * @param params tablica z kolejnymi parametrami
     * @return ciag znakow z podstawionymi parametrami
     */
    public static String replaceParams(String ob, String[] params) {
        
        if (params != null) {
            // The parameters are replaced in index order, so "%1" is also matched inside "%10";
            // with 11 or more parameters, "%10" is rewritten by parameter 1 first. A null ob
            // throws once any parameter exists.
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    ob = ob.replace("%" + i, params[i]);
                } else {
                    // A null parameter is substituted as the literal text "null".
                    ob = ob.replace("%" + i, "null");
                }
            }
        }
        
        return ob;
    }
    
    /**
     * Zwraca wartosci pozbawione bialych znakow na poczatku i koncu (trim) dla tablicy ciagow
     * znakow.
     * 
     * @param s - tablica ciagow znakow
     * @return tablica wartosci po trim.
     */
    public static String[] deepTrim(String s[]) {

        List<String> l = new ArrayList<String>();
        // Throws NullPointerException for a null array or a null element.
        for (String e: s) {
            l.add(e.trim());
        }
        return l.toArray(new String[] {});
    }
    
    /**
     * Laczy elementy w jeden lancuch znakow.
     * @param iterator elementy do polaczenia
     * @param delimiter separator
     * @return polaczony lancuch znakow
     */
    public static String join(Iterator iterator, String delimiter) {
        
        // handle null, zero and one elements before building a buffer
        if (iterator == null) return null;
        if (!iterator.hasNext()) return "";

        Object first = iterator.next();
        // A single null element gives an empty string through ObjectUtils.toString. With two or
        // more elements, null items are skipped but their delimiters are kept, so [a, null, b]
        // with "," gives "a,,b".
        if (!iterator.hasNext()) return ObjectUtils.toString(first);

        // two or more elements
        StringBuffer buf = new StringBuffer(256); // Java default is 16, probably too small
        if (first != null) {
            buf.append(first);
        }

        while (iterator.hasNext()) {
            if (delimiter != null) {
                buf.append(delimiter);
            }
            Object obj = iterator.next();
            if (obj != null) {
                buf.append(obj);
            }
        }
        return buf.toString();
    }
    
    public static String join(Collection collection, String delimiter) {
        
        if (collection == null) return null;
        // A null collection gives null, not an empty string.
        return join(collection.iterator(), delimiter);
    }
}
