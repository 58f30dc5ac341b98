package pl.pelritec.procertum.util.internet;

import iaik.xml.crypto.utils.URI;

import java.io.UnsupportedEncodingException;

/**
 * Narzedzia do obslugi URI
 *
 */

public class URIUtils {

    /**
     * These characters pass through unchanged in the path. Every other character is
     * percent-encoded.
     */
    protected static final String PATH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_.!~*'();/:@&=$,";

    /**
     * Works on UTF-8 bytes, not chars. For example, "é" becomes the bytes C3 A9 and is written as
     * "%c3%a9" in lowercase hex. Non-ASCII bytes are never copied literally.
     */
    private static String encodeAllowedChars(String instring, String allowedChars) {

        StringBuffer buf = new StringBuffer();
        try {
            byte[] b = instring.getBytes("UTF8");
            for (int i = 0; i < b.length; i++) {
                int val = b[i] & 0xff;
                if (val < 0x80 && ((allowedChars.indexOf((char)val)) != -1)) {
                    buf.append((char)val);
                } else {
                    buf.append('%');
                    buf.append(Integer.toHexString(val));
                }
            }
        } catch (UnsupportedEncodingException e) {
              // **** should not happen
        }
        return buf.toString();
    }

    /**
     * Skadanie fragmentów uri
     *
     * @param scheme uri scheme
     * @param authority uri authority
     * @param path uri path
     * @param query uri query
     * @param fragment uri fragment
     * @return złożony uri jak napis
     */
    public static String completeURI(String scheme, String authority, String path, String query, String fragment) {

        // The fragment is passed to the URI but never appended to the result.
        URI uri = new URI(scheme, authority, path, query, fragment);

        String out = "";
        if (null != uri.getScheme()) out += uri.getScheme() + "://";
        if (null != uri.getAuthority()) out += uri.getAuthority();
        // The path is unescaped first and then re-encoded, so existing escapes are not doubled.
        // For example, "a%20b" becomes "a b" and then "a%20b" again.
        if (null != uri.getPath()) out += encodeAllowedChars(uri.getPathUnescaped(), PATH_CHARS);
        // The query is appended as the URI returns it, without going through encodeAllowedChars.
        if (null != uri.getQuery()) out += "?" + uri.getQuery();
        return out;

    }

    /**
     * Zwraca nazwę pliku ze ścieżki uri, ze ścieżki usunięte zostają:
     * authority i scheme
     *
     * @param uri adres uri, którego ścieżkę chcemy wyciągnąć
     * @return nazwę pliku zawartego w uri
     */
    public static String getFileName(java.net.URI uri) {

        URI tmp = null;

        try {
            // Any failure to parse the ASCII form gives an empty string instead of an exception.
            tmp = new URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        String where = tmp.getPathUnescaped();

        // Only the part after the last slash is kept. A path ending in "/" gives an empty name.
        int pp = where.lastIndexOf("/");

        if(-1 != pp) {
            return where.substring(pp+1);
        }       
        
        return where;
    }

     /**
     * Zwraca nazwę pliku ze ścieżki uri, ze ścieżki usunięte zostają:
     * authority i scheme. Nazwa moze zawierac znaki kodowania.
     *
     * @param uri adres uri, którego ścieżkę chcemy wyciągnąć
     * @return nazwę pliku zawartego w uri
     */
    public static String getRawFileName(java.net.URI uri) {

        URI tmp = null;

        try {
            tmp = new URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        // Unlike getFileName, percent escapes are kept, so "a%20b.txt" stays as it is.
        String where = tmp.getPath();

        int pp = where.lastIndexOf("/");

        if(-1 != pp) {
            return where.substring(pp+1);
        }

        return where;
    }

    /**
     * Zwraca scieżkę uri z wyłączeniem scheme
     *
     * @param uri adres uri, którego ścieżkę chcemy wyciągnąć
     * @return scieżka wraz z authority
     */
    public static String getFullPath(java.net.URI uri) {        

        URI tmp = null;

        try {
            tmp = new URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        String where = "";

        // Authority and path are both decoded. A URI with neither gives an empty string.
        String authority = tmp.getAuthorityUnescaped();
        if (null != authority) where += authority;

        String path = tmp.getPathUnescaped();
        if (null != path) where += path;

        return where;
    }

    /**
     * Zwraca scieżkę uri z wyłączeniem scheme, bez odkodowywania (nie powoduje
     * zamiany kodowanych znaków, np. %20 -> spacji).
     *
     * @param uri adres uri, którego ścieżkę chcemy wyciągnąć
     * @return scieżka wraz z authority
     */
    public static String getRawFullPath(java.net.URI uri) {

        URI tmp = null;

        try {
            tmp = new URI(uri.toASCIIString());
        } catch (Exception e) {
            return "";
        }

        String where = "";

        // Raw forms are used here, so escapes such as %20 are kept in the result.
        String authority = tmp.getAuthority();
        if (null != authority) where += authority;

        String path = tmp.getPath();
        if (null != path) where += path;

        return where;
    }
   

}
