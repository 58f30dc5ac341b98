/*
 * Maps file names to MIME content types by their extension, using one shared
 * javax.activation.MimetypesFileTypeMap filled once when the class is loaded. The static block
 * first registers a fixed table of type-to-extension entries. It then appends each non-comment
 * line of an optional mime.types resource found on the classpath, so resource entries are added
 * after the built-in ones. getContentType only reads this map, so callers need no setup and have
 * no way to add entries after class loading.
 */
package pl.pelritec.procertum.util.internet;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapowanie rozszerzeń plików na content type.
 *
 */


public class MimetypesFileTypeMap {

    /**
     * Used only to report an IOException raised while the mime.types resource is opened or read
     * during class initialization.
     */
    private static final Logger logger = LoggerFactory.getLogger(MimetypesFileTypeMap.class);

    /**
     * Single map shared by every caller; it is assigned and filled in the static block and
     * afterwards only queried by getContentType.
     */
    private static javax.activation.MimetypesFileTypeMap mimeTypeMap;

    static {
        // The no-argument javax.activation constructor builds its default map, and every entry
        // below is registered on top of it programmatically.
        mimeTypeMap = new javax.activation.MimetypesFileTypeMap();

        // Dodawanie mime.types do mapy
        mimeTypeMap.addMimeTypes("text/css CSS css");
        mimeTypeMap.addMimeTypes("application/x-iphone III iii");
        mimeTypeMap.addMimeTypes("application/x-csh CSH csh");
        // Each string uses the mime.types line format: the content type first, then its extensions
        // separated by spaces. One type may take many extensions, as here where xla, xlc, xlm,
        // xls, xlt and xlw all map to application/vnd.ms-excel. Upper- and lower-case spellings
        // are both registered, so book.XLS and book.xls give the same type.
        mimeTypeMap.addMimeTypes("application/vnd.ms-excel XLA xla XLC xlc XLM xlm XLS xls XLT xlt XLW xlw");
        mimeTypeMap.addMimeTypes("application/x-bcpio BCPIO bcpio");
        mimeTypeMap.addMimeTypes("image/tiff TIF tif TIFF tiff");
        mimeTypeMap.addMimeTypes("audio/x-aiff AIF aif AIFC aifc AIFF aiff");
        mimeTypeMap.addMimeTypes("application/x-tex TEX tex");
        mimeTypeMap.addMimeTypes("application/vnd.ms-powerpoint POT pot PPS pps PPT ppt");
        mimeTypeMap.addMimeTypes("application/x-troff ROFF roff T t TR tr");
        mimeTypeMap.addMimeTypes("image/x-cmu-raster RAS ras");
        mimeTypeMap.addMimeTypes("application/x-gtar GTAR gtar");
        mimeTypeMap.addMimeTypes("application/vnd.ms-pkiseccat CAT cat");
        mimeTypeMap.addMimeTypes("image/gif GIF gif");
        mimeTypeMap.addMimeTypes("application/olescript AXS axs");
        mimeTypeMap.addMimeTypes("image/pipeg JFIF jfif");
        mimeTypeMap.addMimeTypes("audio/mpeg MP3 mp3");
        mimeTypeMap.addMimeTypes("message/rfc822 MHT mht MHTML mhtml NWS nws");
        mimeTypeMap.addMimeTypes("application/x-hdf HDF hdf");
        mimeTypeMap.addMimeTypes("image/x-portable-anymap PNM pnm");
        mimeTypeMap.addMimeTypes("application/x-compress Z z");
        mimeTypeMap.addMimeTypes("application/x-msterminal TRM trm");
        mimeTypeMap.addMimeTypes("x-world/x-vrml FLR flr VRML vrml WRL wrl WRZ wrz XAF xaf XOF xof");
        mimeTypeMap.addMimeTypes("text/x-setext ETX etx");
        mimeTypeMap.addMimeTypes("application/x-dvi DVI dvi");
        mimeTypeMap.addMimeTypes("application/octet-stream * * BIN bin CLASS class DMS dms EXE exe LHA lha LZH lzh");
        mimeTypeMap.addMimeTypes("application/x-x509-ca-cert CER cer CRT crt DER der");
        mimeTypeMap.addMimeTypes("application/set-registration-initiation SETREG setreg");
        mimeTypeMap.addMimeTypes("video/x-la-asf LSF lsf LSX lsx");
        mimeTypeMap.addMimeTypes("application/rtf RTF rtf");
        mimeTypeMap.addMimeTypes("application/x-compressed TGZ tgz");
        mimeTypeMap.addMimeTypes("audio/x-wav WAV wav");
        mimeTypeMap.addMimeTypes("application/x-mspublisher PUB pub");
        mimeTypeMap.addMimeTypes("application/vnd.ms-pkistl STL stl");
        mimeTypeMap.addMimeTypes("application/x-troff-ms MS ms");
        mimeTypeMap.addMimeTypes("image/x-xwindowdump XWD xwd");
        mimeTypeMap.addMimeTypes("application/x-pkcs7-certificates P7B p7b SPC spc");
        mimeTypeMap.addMimeTypes("image/x-rgb RGB rgb");
        mimeTypeMap.addMimeTypes("application/x-wais-source SRC src");
        mimeTypeMap.addMimeTypes("application/hta HTA hta");
        mimeTypeMap.addMimeTypes("application/x-tcl TCL tcl");
        mimeTypeMap.addMimeTypes("application/x-troff-me ME me");
        mimeTypeMap.addMimeTypes("audio/x-pn-realaudio RA ra RAM ram");
        mimeTypeMap.addMimeTypes("application/x-pkcs7-certreqresp P7R p7r");
        mimeTypeMap.addMimeTypes("application/msword DOC doc DOT dot");
        mimeTypeMap.addMimeTypes("video/x-msvideo AVI avi");
        mimeTypeMap.addMimeTypes("image/cis-cod COD cod");
        mimeTypeMap.addMimeTypes("application/vnd.ms-works WCM wcm WDB wdb WKS wks WPS wps");
        mimeTypeMap.addMimeTypes("text/richtext RTX rtx");
        mimeTypeMap.addMimeTypes("application/x-shockwave-flash SWF swf");
        mimeTypeMap.addMimeTypes("application/x-texinfo TEXI texi TEXINFO texinfo");
        mimeTypeMap.addMimeTypes("image/svg+xml SVG svg");
        mimeTypeMap.addMimeTypes("application/x-javascript JS js");
        mimeTypeMap.addMimeTypes("application/x-sv4cpio SV4CPIO sv4cpio");
        mimeTypeMap.addMimeTypes("application/x-internet-signup INS ins ISP isp");   
        mimeTypeMap.addMimeTypes("application/x-msaccess MDB mdb");
        mimeTypeMap.addMimeTypes("application/x-troff-man MAN man");
        // Single-letter extensions are matched like longer ones: main.c and util.h both resolve to
        // text/plain because c and h are listed here.
        mimeTypeMap.addMimeTypes("text/plain BAS bas C c H h TXT txt");
        mimeTypeMap.addMimeTypes("video/quicktime MOV mov QT qt");
        mimeTypeMap.addMimeTypes("application/fractals FIF fif");
        mimeTypeMap.addMimeTypes("application/vnd.ms-project MPP mpp");
        mimeTypeMap.addMimeTypes("application/x-mswrite WRI wri");
        mimeTypeMap.addMimeTypes("image/bmp BMP bmp");
        mimeTypeMap.addMimeTypes("application/futuresplash SPL spl");
        mimeTypeMap.addMimeTypes("image/x-portable-graymap PGM pgm");
        mimeTypeMap.addMimeTypes("application/pdf PDF pdf");
        mimeTypeMap.addMimeTypes("application/x-msmetafile WMF wmf");
        mimeTypeMap.addMimeTypes("application/x-mscardfile CRD crd");
        mimeTypeMap.addMimeTypes("application/x-tar TAR tar");
        mimeTypeMap.addMimeTypes("application/winhlp HLP hlp");
        mimeTypeMap.addMimeTypes("application/x-cdf CDF cdf");
        mimeTypeMap.addMimeTypes("image/x-portable-bitmap PBM pbm");
        mimeTypeMap.addMimeTypes("application/x-sh SH sh");
        mimeTypeMap.addMimeTypes("application/x-pkcs12 P12 p12 PFX pfx");
        mimeTypeMap.addMimeTypes("application/zip ZIP zip");
        mimeTypeMap.addMimeTypes("text/x-component HTC htc");
        mimeTypeMap.addMimeTypes("application/x-netcdf CDF cdf NC nc");
        mimeTypeMap.addMimeTypes("text/scriptlet SCT sct");
        mimeTypeMap.addMimeTypes("application/x-director DCR dcr DIR dir DXR dxr");
        mimeTypeMap.addMimeTypes("application/x-msmediaview M13 m13 M14 m14 MVB mvb");
        mimeTypeMap.addMimeTypes("application/ynd.ms-pkipko PKO pko");
        mimeTypeMap.addMimeTypes("application/x-sv4crc SV4CRC sv4crc");
        mimeTypeMap.addMimeTypes("application/vnd.ms-pkicertstore SST sst");
        mimeTypeMap.addMimeTypes("application/x-msschedule SCD scd");
        mimeTypeMap.addMimeTypes("text/html HTM htm HTML html STM stm");
        mimeTypeMap.addMimeTypes("image/ief IEF ief");
        mimeTypeMap.addMimeTypes("application/x-perfmon PMA pma PMC pmc PML pml PMR pmr PMW pmw");
        mimeTypeMap.addMimeTypes("image/x-icon ICO ico");
        mimeTypeMap.addMimeTypes("application/envoy EVY evy");
        mimeTypeMap.addMimeTypes("application/x-pkcs7-signature P7S p7s");
        // A lookup of photo.JPG or photo.jpeg returns image/jpeg from this entry; the spellings
        // jpe, jpeg and jpg share one type.
        mimeTypeMap.addMimeTypes("image/jpeg JPE jpe JPEG jpeg JPG jpg");
        mimeTypeMap.addMimeTypes("application/pics-rules PRF prf");
        mimeTypeMap.addMimeTypes("application/x-pkcs7-mime P7C p7c P7M p7m");
        mimeTypeMap.addMimeTypes("application/pkix-crl CRL crl");
        mimeTypeMap.addMimeTypes("image/x-xbitmap XBM xbm");
        mimeTypeMap.addMimeTypes("video/x-sgi-movie MOVIE movie");
        mimeTypeMap.addMimeTypes("text/x-vcard VCF vcf");
        mimeTypeMap.addMimeTypes("application/x-latex LATEX latex");
        mimeTypeMap.addMimeTypes("application/postscript AI ai EPS eps PS ps");
        mimeTypeMap.addMimeTypes("image/x-xpixmap XPM xpm");
        mimeTypeMap.addMimeTypes("image/x-portable-pixmap PPM ppm");
        mimeTypeMap.addMimeTypes("application/mac-binhex40 HQX hqx");
        mimeTypeMap.addMimeTypes("video/x-ms-asf ASF asf ASR asr ASX asx");
        mimeTypeMap.addMimeTypes("application/x-msdownload DLL dll");
        mimeTypeMap.addMimeTypes("image/x-cmx CMX cmx");
        mimeTypeMap.addMimeTypes("application/x-msclip CLP clp");
        mimeTypeMap.addMimeTypes("application/internet-property-stream ACX acx");
        mimeTypeMap.addMimeTypes("audio/mid MID mid RMI rmi");
        mimeTypeMap.addMimeTypes("application/x-stuffit SIT sit");
        mimeTypeMap.addMimeTypes("application/x-ustar USTAR ustar");
        mimeTypeMap.addMimeTypes("application/x-gzip GZ gz");
        mimeTypeMap.addMimeTypes("application/pkcs10 P10 p10");
        mimeTypeMap.addMimeTypes("text/h323 323 323");
        mimeTypeMap.addMimeTypes("application/x-shar SHAR shar");
        mimeTypeMap.addMimeTypes("application/x-msmoney MNY mny");
        mimeTypeMap.addMimeTypes("application/set-payment-initiation SETPAY setpay");
        mimeTypeMap.addMimeTypes("application/x-cpio CPIO cpio");
        mimeTypeMap.addMimeTypes("text/webviewhtml HTT htt");
        mimeTypeMap.addMimeTypes("audio/x-mpegurl M3U m3u");
        mimeTypeMap.addMimeTypes("text/tab-separated-values TSV tsv");
        mimeTypeMap.addMimeTypes("audio/basic AU au SND snd");
        mimeTypeMap.addMimeTypes("video/mpeg MP2 mp2 MPA mpa MPE mpe MPEG mpeg MPG mpg MPV2 mpv2");
        mimeTypeMap.addMimeTypes("text/iuls ULS uls");
        mimeTypeMap.addMimeTypes("application/oda ODA oda");
        mimeTypeMap.addMimeTypes("application/vnd.ms-outlook MSG msg");
        
        mimeTypeMap.addMimeTypes("text/xml XML xml");

        // dodatkowe content type
        mimeTypeMap.addMimeTypes("application/vnd.openofficeorg.extension ODT odt OXT oxt");

        // dodatkowe mime-types z zasobu mime.types (linie zaczynajace sie od # sa pomijane)
      
        InputStream stream = MimetypesFileTypeMap.class.getClassLoader()
                        .getResourceAsStream("pl/pelritec/procertum/util/internet/mime.types");

        // When the resource is not on the classpath, getResourceAsStream returns null. The map
        // then holds only the built-in entries, and nothing is logged.
        if (stream != null) {
            try {
                // The resource is decoded as UTF-8 and read line by line. Each line goes to
                // addMimeTypes in the same type-then-extensions format as the calls above, so a
                // resource line such as "text/markdown md" adds one more mapping.
                LineIterator lineIterator = IOUtils.lineIterator(new java.io.InputStreamReader(stream, "UTF-8"));
                while (lineIterator.hasNext()) {
                    String line = (String) lineIterator.next();
                    // A line whose first non-blank character is # is a comment and is skipped;
                    // trim() lets indented comments be skipped too. Blank lines are not filtered
                    // here and are passed on to addMimeTypes as they are.
                    if (!line.trim().startsWith("#")) {
                        mimeTypeMap.addMimeTypes(line);
                    }
                }
            } catch (IOException e) {
                // Any IOException caught here is logged with an empty message and not rethrown, so
                // class loading completes with whatever entries were added before it.
                logger.error("", e);
            }

        }

    }
    
    /**
     * Looks up the content type registered for the extension after the last dot of fileName.
     * javax.activation falls back to application/octet-stream when no entry matches, so a name
     * such as archive.unknownext still gets a type. Only the name string is examined; no file is
     * opened or checked.
     */
    public static String getContentType(String fileName) {
        return mimeTypeMap.getContentType(fileName);
    }
}
