/*
 * Answers whether a media type string is known, and whether it maps to the ".xml" extension, using
 * a table read from the classpath resource MimeTypes.html. A lazily created single instance loads
 * that resource once, parses it with Jsoup, and fills an unmodifiable list of name, media type and
 * extension entries. The first table gives one entry per listed extension, and the last table adds
 * only pairs not already present. Both public static checks reject blank input before touching the
 * instance, then scan the list linearly with exact, case-sensitive string matches.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa służy do przetwarzania i walidacji formatu danych.
 * 
 */
public final class ContentTypeUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ContentTypeUtil.class);

    /**
     * Created on the first non-blank lookup; it is assigned only after the constructor returns, so
     * if parsing throws, it stays null and the next lookup tries again.
     */
    private static ContentTypeUtil instance;
    
    /**
     * Unmodifiable after loading; it is empty if the resource cannot be read, and both checks then
     * return false for every input.
     */
    private List<ContentType> contentTypes;
    
    private ContentTypeUtil() {
        parseContentTypeFile();
    }

    private static ContentTypeUtil getInstance() {
        if (instance == null) {
            instance = new ContentTypeUtil();
        }
        return instance;
    }

    /**
     * Sprawdza czy podany typ zawartości to XML
     * 
     * @param mediaType
     * @return
     */
    public static boolean isXmlContentType(String mediaType) {

        // Returns before getInstance, so blank input never triggers loading of the resource.
        if (StringUtils.isBlank(mediaType) == true) {
            return false;
        }

        for (ContentType contentType : getInstance().contentTypes) {
            // An entry must match the media type and also carry exactly ".xml". A first-table row
            // whose third cell reads ".xml, .xsd" yields two entries, and the first of them makes
            // this return true.
            if (contentType.getMediaType().equals(mediaType) //
                    && ".xml".equals(contentType.getFileExtension())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sprawdza czy podany typ zwartości jest poprawny podanym formacie
     * 
     * @param mediaType
     * @return
     */
    public static boolean validateContentType(String mediaType) {

        if (StringUtils.isBlank(mediaType) == true) {
            return false;
        }

        for (ContentType contentType : getInstance().contentTypes) {
            // Any entry with the same media type matches, whatever its extension.
            if (contentType.getMediaType().equals(mediaType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * getContentTypeData runs before any parsing, so an IOException leaves the list empty rather
     * than half filled. Other exceptions are not caught and propagate out of the constructor.
     */
    private void parseContentTypeFile() {
        List<ContentType> contentTypeList = new ArrayList<ContentType>();

        try {
            String content = getContentTypeData();
            Document doc = Jsoup.parse(content);
            parseFirstTable(contentTypeList, doc);
            parseSecondTable(contentTypeList, doc);
        } catch (IOException e) {
            LOG.error("Nie można przeczytac pliku", e);
        }

        contentTypes = Collections.unmodifiableList(contentTypeList);
    }

    private void parseFirstTable(List<ContentType> contentTypeList, Document doc) {
        // Takes the first tbody in the document. Cells are read as name, media type and a ",
        // "-separated extension list, and a row with fewer than three td cells makes tds.get(2)
        // throw.
        Element table = doc.select("tbody").first();

        for (Element row : table.select("tr")) {
            Elements tds = row.select("td");

            String[] extensions = tds.get(2).text().split(", ");
            for (String extension : extensions) {
                contentTypeList.add(new ContentType(tds.get(0).text(), tds.get(1).text(), extension));
            }
        }
    }

    private void parseSecondTable(List<ContentType> contentTypeList, Document doc) {
        // Takes the last tbody, which is the same table as above if the document holds only one.
        // Cell 0 is the extension and cell 1 the media type, which also serves as the name.
        Element table = doc.select("tbody").last();

        for (Element row : table.select("tr")) {
            Elements tds = row.select("td");

            String mimeType = tds.get(1).text();

            ContentType additionalContentType = new ContentType(mimeType, mimeType, tds.get(0).text());
            boolean add = true;

            // Sprawdza czy dane są już na liście
            for (ContentType contentType : contentTypeList) {
                if (contentType.equals(additionalContentType)) {
                    add = false;
                    break;
                }
            }

            if (add == true) {
                contentTypeList.add(additionalContentType);
            }
        }
    }

    private String getContentTypeData() throws IOException {
        // Reads the whole resource into memory and decodes it as UTF-8.
        InputStream resourceAsStream = getClass().getClassLoader().getResourceAsStream("MimeTypes.html");
        byte[] targetArray = IOUtils.toByteArray(resourceAsStream);
        return new String(targetArray, "UTF-8");
    }

    /**
     * Equality and hashing use only fileExtension and mediaType; name is ignored.
     */
    private static class ContentType {

        private String name;
        private String mediaType;
        private String fileExtension;

        public ContentType(String name, String mediaType, String fileExtension) {
            this.name = name;
            this.mediaType = mediaType;
            this.fileExtension = fileExtension;
        }

        public String getName() {
            return name;
        }

        public String getFileExtension() {
            return fileExtension;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getType() {
            // For "text/html" this gives "text". A media type without '/' makes indexOf return -1,
            // and substring(0, -1) throws.
            return mediaType.substring(0, mediaType.indexOf('/'));
        }

        public String getSubtype() {
            // For "text/html" this gives "html". Without '/', indexOf + 1 is 0, so the whole
            // string comes back.
            return mediaType.substring(mediaType.indexOf('/') + 1);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( fileExtension == null ) ? 0 : fileExtension.hashCode() );
            result = prime * result + ( ( mediaType == null ) ? 0 : mediaType.hashCode() );
            return result;
        }

        @Override
        public boolean equals( Object obj ) {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            ContentType other = (ContentType)obj;
            if( fileExtension == null ) {
                if( other.fileExtension != null )
                    return false;
            } else if( !fileExtension.equals( other.fileExtension ) )
                return false;
            if( mediaType == null ) {
                if( other.mediaType != null )
                    return false;
            } else if( !mediaType.equals( other.mediaType ) )
                return false;
            return true;
        }
    }

}
