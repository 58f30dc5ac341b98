package pl.pelritec.procertum.util.internet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Narzedzia do obslugi MIME
 *
 */

public class MIMEUtils {

    private static final Logger logger = LoggerFactory.getLogger(MIMEUtils.class);

    /**
     * Metoda wyciaga z naglowka nazwe pliku w polu content-disposition
     * 
     * @param headers naglowki
     * @return nazwa pliku zawarta w naglowku, null jesli nagłówek nie zawiera nazwy pliku
     */
    public static String getContentDispositionFilename(String headers) {
        if (StringUtils.isBlank(headers)) return null;
        String filename = null;
        LineIterator lineIterator = new LineIterator(new StringReader(headers));
        while (lineIterator.hasNext()) {
            String line = (String) lineIterator.next();
            // The prefix check is case-sensitive, so only lines starting with exactly this
            // spelling reach the case-insensitive pattern below.
            if (!line.startsWith("Content-Disposition")) continue;
            // The pattern needs "filename=" right after the colon and one space, which is the form
            // createMimeContentDescription writes. The lazy group stops at the first closing
            // quote.
            Pattern pattern = Pattern.compile("Content-Disposition: filename=\"(.*?)\"", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(line);
            // The first matching line wins. If no line matches, the method returns null.
            if (matcher.find()) {
                filename = matcher.group(1);
                break;
            }
        }

        return filename;
    }

    /**
     * @param filename nazwa pliku, dla którego tworzymy opis mime
     * @param contentType typ pliku
     * @param description opis zawartości
     * @return napis, ktory mozna uzyc jako zawartość naglowka do wyslania przez SMTP
     * @throws EncoderException w przypadku nie powodzenia kodowania
     */
    public static String createMimeContentDescription(final String filename, final String contentType, final String description) throws EncoderException {

        // Only null is rejected. An empty filename still produces the header as filename="".
        if (filename == null) throw new IllegalArgumentException("filename is null");
        
        List<Header> headers = new ArrayList<Header>();
        headers.add(new Header("MIME-Version", "1.0"));
        // A null or blank content type falls back to application/octet-stream, so Content-Type is
        // always present.
        if (StringUtils.isNotBlank(contentType)) {
            headers.add(new Header("Content-Type", contentType));
        } else if (StringUtils.isBlank(contentType)) {
            headers.add(new Header("Content-Type", "application/octet-stream"));
        }
        headers.add(new Header("Content-Transfer-Encoding", "binary"));
        if (StringUtils.isNotBlank(description)) {
            String codedDescription = description;
            // Plain printable ASCII is sent as is. Anything else becomes a Q-encoded word in
            // ISO-8859-2, of the form =?ISO-8859-2?Q?...?=.
            if (!StringUtils.isAsciiPrintable(description)) {
                QCodec qCodec = new QCodec("ISO-8859-2");
                codedDescription = qCodec.encode(description);
            }
            headers.add(new Header("Content-Description", codedDescription));
        }
        // The filename is put between the quotes as given, with no escaping or encoding.
        headers.add(new Header("Content-Disposition", "filename=\"" + filename + "\""));

        // Headers are joined with a bare "\n" in the order they were added. No newline is added
        // after the last one.
        return pl.pelritec.procertum.util.StringUtils.join(headers, "\n");
    }
}
