/*
 * Sends HTTP requests and returns the whole response body as a byte array. The POST overloads
 * chain down to the five-argument doPOST, filling in defaults (response expected, no hostname
 * verifier), while doZipPOST packs several streams into one ZIP request body. Each POST writes and
 * closes the body before asking for the status code, throws IOException for any status starting
 * with 4 or 5, and returns null when no response is requested. The two GET variants differ in
 * whether the status is checked before the body is read.
 */
package pl.pelritec.procertum.util.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTransport {

    private static final Logger log = LoggerFactory.getLogger(HttpTransport.class);

    /**
     * Every method is static; the private constructor prevents instances.
     */
    private HttpTransport() {
    }

    /**
     * Wysłanie daynch na podany URL metodą POST
     *
     * @param in  dane do wysłania
     * @param url miejsce docelowe
     * @return dane odebrane od serwera
     */
    public static byte[] doPOST(byte[] in, URL url, String contentType) throws java.net.UnknownHostException,
            java.io.IOException {
        // An empty array is accepted and posts a zero-length body; only null is refused.
        if (null == in) {
            throw new IllegalArgumentException("request");
        }
        return doPOST(new ByteArrayInputStream(in), url, contentType);
    }

    public static byte[] doPOST(InputStream is, URL url, String contentType) throws java.net.UnknownHostException,
            java.io.IOException {
        // Defaults to expecting a response, so the body is read and returned.
        return doPOST(is, url, contentType, true);
    }

    public static byte[] doPOST(InputStream is, URL url, String contentType, boolean doInput)
            throws java.net.UnknownHostException, java.io.IOException {
        // Passes no hostname verifier, so HTTPS connections keep the connection's default
        // verification.
        return doPOST(is, url, contentType, doInput, null);
    }

    /**
     * Wysłanie daynch na podany URL metodą POST
     *
     * @param is               strumień z danymi do wysłania
     * @param url              miejsce docelowe
     * @param hostnameVerifier weryfikator nazwy hosta dla połączeń HTTPS
     * @return dane odebrane od serwera lub null, gdy odpowiedź nie jest oczekiwana
     */
    public static byte[] doPOST(InputStream is, URL url, String contentType, boolean doInput,
                                HostnameVerifier hostnameVerifier) throws java.net.UnknownHostException,
            java.io.IOException {
        if (null == is) {
            throw new IllegalArgumentException("is");
        } else if (null == url) {
            throw new IllegalArgumentException("url");
        }

        // The cast throws ClassCastException for URLs whose protocol does not yield an
        // HttpURLConnection, such as file: URLs.
        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();

        // The verifier is applied only to HTTPS connections; for plain http URLs it is ignored.
        if ((hostnameVerifier != null) && (urlc instanceof HttpsURLConnection)) {
            ((HttpsURLConnection) urlc).setHostnameVerifier(hostnameVerifier);
        }

        urlc.setUseCaches(false);
        urlc.setDoInput(true);
        // Enabling output makes HttpURLConnection send the request as POST once the output stream
        // is taken.
        urlc.setDoOutput(true);

        // A blank type such as " " is skipped, so no Content-type header is set here.
        if (StringUtils.isNotBlank(contentType)) {
            urlc.setRequestProperty("Content-type", contentType);
        }

        OutputStream out;
        log.debug("Przesyłanie żądania do serwera " + url.toString());

        // The body must be written and closed before getResponseCode, which sends the request. The
        // given input stream is not closed here and stays the caller's to close.
        out = new BufferedOutputStream(urlc.getOutputStream());
        IOUtils.copy(is, out);
        out.flush();
        out.close();

        int responseCode = urlc.getResponseCode();
        // Only the first digit is tested. For example, 404 gives "404" and 503 gives "503", and
        // both throw, while 200 or 302 pass on. The exception carries the server's reason phrase.
        if (Integer.toString(responseCode).startsWith("4") || Integer.toString(responseCode).startsWith("5")) {
            throw new IOException(
                    "Wystąpił błąd podczas wysyłania danych na serwer: " + urlc.getResponseMessage());
        }

        // When doInput is false, the response body is never read and the method returns null even
        // on success.
        if (doInput) {
            if (urlc.getInputStream() != null) {
                // The out variable is reused as the response buffer, so the cast in the return
                // relies on this assignment.
                out = new ByteArrayOutputStream();
                log.debug("Odbieranie odpowiedzi od serwera");
                IOUtils.copy(new BufferedInputStream(urlc.getInputStream()), out);
                log.debug("Odpowiedź odebrana od serwera (" + urlc.getContentType() + ")");
                // Zwroc otrzymane dane
                log.debug("Operacja zakończona");
                return ((ByteArrayOutputStream) out).toByteArray();
            } else {
                throw new IOException("Serwer nie zwrócił żadnych danych");
            }
        }
        log.debug("Operacja zakończona");
        return null;
    }

    /**
     * Wysłanie paczki strumieni zipem na podany URL metodą POST
     *
     * @param isArray     tablica strumieni z danymi
     * @param fileNameArray nazwy strumieni z danymi
     * @param url         miejsce docelowe
     * @return dane odebrane od serwera
     */
    public static byte[] doZipPOST(InputStream[] isArray, String[] fileNameArray, URL url, String contentType)
            throws java.io.IOException {
        return doZipPOST(isArray, fileNameArray, url, contentType, true);
    }

    /**
     * Wysłanie strumienia na podany URL metodą POST
     *
     * @param isArray     tablica strumieni z danymi
     * @param fileNameArray nazwy strumieni z danymi
     * @param url         miejsce docelowe
     * @param contentType typ zawartości żądania
     * @param doInput     czy jest oczekiwana odpowiedź
     * @return dane odebrane od serwera lub null, gdy odpowiedź nie jest oczekiwana
     */
    public static byte[] doZipPOST(InputStream[] isArray, String[] fileNameArray, URL url, String contentType,
                                   boolean doInput) throws java.io.IOException {
        // fileNameArray is not null-checked on its own; a null array fails with
        // NullPointerException at the length comparison. Names pair with streams by index.
        if (null == isArray) {
            throw new IllegalArgumentException("streams can't be null");
        } else if (null == url) {
            throw new IllegalArgumentException("url can't be null");
        } else if (isArray.length != fileNameArray.length) {
            throw new IllegalArgumentException("lenght of streams and names must be equal");
        }

        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
        urlc.setUseCaches(false);
        urlc.setDoInput(true);
        urlc.setDoOutput(true);


        // Unlike doPOST, a whitespace-only type such as " " counts as non-empty and is sent as the
        // header.
        if (contentType != null && !contentType.equals("")) {
            urlc.setRequestProperty("Content-type", contentType);
        }

        ZipOutputStream out;
        log.debug("Przesyłanie żądania do serwera " + url.toString());

        // The ZIP stream writes straight to the connection output, so the request body is the
        // archive itself, with entries in array order.
        out = new ZipOutputStream(urlc.getOutputStream());

        for (int i = 0; i < isArray.length; i++) {
            // ZipOutputStream rejects a repeated entry name with a ZipException, so names must be
            // distinct. The source streams are not closed here.
            out.putNextEntry(new ZipEntry(fileNameArray[i]));
            IOUtils.copy(isArray[i], out);
            out.closeEntry();
        }

        out.flush();
        // Closing finishes the archive, writing its central directory, before the status code is
        // requested.
        out.close();

        int responseCode = urlc.getResponseCode();

        if (Integer.toString(responseCode).startsWith("4") || Integer.toString(responseCode).startsWith("5")) {
            throw new IOException(
                    "Wystąpił błąd podczas wysyłania danych na serwer: " + urlc.getResponseMessage());
        }


        if (doInput) {
            if (urlc.getInputStream() != null) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                log.debug("Odbieranie odpowiedzi od serwera");
                IOUtils.copy(new BufferedInputStream(urlc.getInputStream()), response);
                log.debug("Odpowiedź odebrana od serwera (" + urlc.getContentType() + ")");
                // Zwroc otrzymane dane
                log.debug("Operacja zakończona");
                return response.toByteArray();
            } else {
                throw new IOException("Serwer nie zwrócił żadnych danych");
            }
        }
        log.debug("Operacja zakończona");
        return null;
    }


    /**
     * Wysłanie metodą GET na podany URL
     *
     * @param url miejsce docelowe
     * @return dane odebrane od serwera
     */
    public static byte[] doGET(URL url) throws java.net.UnknownHostException, java.io.IOException {
        if (null == url) {
            throw new IllegalArgumentException("url");
        }

        // Unlike doGETviaHttp, any protocol that URL can open works here, and no status is checked
        // first. For HTTP error statuses, getInputStream itself throws IOException.
        URLConnection urlc = url.openConnection();
        urlc.setUseCaches(false);
        urlc.setDoInput(true);
        urlc.setDoOutput(false);

        ByteArrayOutputStream out;

        out = new ByteArrayOutputStream();
        log.debug("Odbieranie odpowiedzi od serwera");
        IOUtils.copy(new BufferedInputStream(urlc.getInputStream()), out);
        log.debug("Odpowiedź odebrana od serwera (" + urlc.getContentType() + ")");

        return out.toByteArray();
    }

    /**
     * wykorzystuje łącze typu HTTPUrlConnection
     */
    public static byte[] doGETviaHttp(URL url) throws java.net.UnknownHostException, java.io.IOException {
        if (null == url) {
            throw new IllegalArgumentException("url");
        }

        // The cast requires a URL whose connection is an HttpURLConnection, such as http or https.
        HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
        urlc.setUseCaches(false);

        urlc.setDoInput(true);
        urlc.setDoOutput(false);
        log.debug("Status odpowiedzi serwera: " + urlc.getResponseCode());
        // Any status of 400 or above fails, e.g. 404 or 500, with the code and reason phrase in
        // the message. 2xx and 3xx codes go on to the body read.
        if (urlc.getResponseCode() >= 400) {
            throw new IOException(
                    "Http connection error (code: " + urlc.getResponseCode() + "; message: " + urlc.getResponseMessage()
                            + ")");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        log.debug("Odbieranie odpowiedzi od serwera");
        IOUtils.copy(new BufferedInputStream(urlc.getInputStream()), out);
        log.debug("Odpowiedź odebrana od serwera (" + urlc.getContentType() + ")");
        return out.toByteArray();
    }
}
