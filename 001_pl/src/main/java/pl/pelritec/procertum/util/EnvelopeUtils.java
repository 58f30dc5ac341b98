/*
 * Detects whether a file holds an XML or a CMS cryptographic envelope by trying to parse it with
 * the matching parser, then reads its encrypted-data entries and recipients. Format detection
 * first tries the parser that matches the file's extension and falls back to the other one. Every
 * reading method calls getEnvelopeFormat first, so one call opens and parses the file several
 * times. The envelope type comes from the single encrypted-data entry. For an external envelope,
 * the cryptogram is looked up as a sibling file with the format's cryptogram extension.
 */
package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;

public class EnvelopeUtils {
	private static final Logger logger = LoggerFactory.getLogger(EnvelopeUtils.class);
	
    /* Rozszerzenia fizycznych plików kopert kryptograficznych CMS: */
    public static final String  CMS_CRYPTOGRAM_FILE_EXTS[] = { "enc" };
    /**
     * Extensions are stored without the dot and compared case-sensitively with
     * FilenameUtils.getExtension, so "x.env" matches but "x.ENV" does not and is then found only
     * by the content fallback in getEnvelopeFormat.
     */
    public static final String  CMS_ENVELOPE_FILE_EXTS[]   = { "env" };
    
    /** Rozszerzenia fizycznych plików kopert kryptograficznych XML + dokument kryptogramu */
    public static final String  XML_CRYPTOGRAM_FILE_EXTS[] = { "xnc" };
    /**
     * Cryptogram paths use only element [0] of the cryptogram arrays; any extra entry would be
     * listed by getCryptogramFileExtenstions but never looked up.
     */
    public static final String  XML_ENVELOPE_FILE_EXTS[] = { "xnv" };
    
	/**
	 * Returns true when the XML parser reads encrypted-data elements without a PKIException; a
	 * parse failure is logged and gives false, while a missing file or an I/O error propagates.
	 * The stream is closed quietly on every path.
	 */
	public static boolean isXmlEnvelope(File f) throws FileNotFoundException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			UniXMLEncFactory.getInstance().getEncryptedDataElements(fis);
			return true;
		} catch (PKIException e) {
			logger.warn("Próba wczytania danych nie będących prawidłową kopertą XML", e);
			return false;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
	
	/**
	 * Same probe as isXmlEnvelope but with the CMS parser; the parsed result is discarded and only
	 * success matters.
	 */
	public static boolean isCMSEnvelope(File f) throws FileNotFoundException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			UniCMSEnc.getInstance().getEncryptedDataElements(fis);
			return true;
		} catch (PKIException e) {
			logger.warn("Próba wczytania danych nie będących prawidłową kopertą CMS", e);
			return false;
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

    /**
     * Format koperty kryptograficznej
     */
    public static enum EnvelopeFormat {
        XML, CMS, UNKNOWN;

        public boolean isXml() {
            if (this.equals(XML)) return true;
            return false;
        }

        public boolean isBinary() {
            if (this.equals(CMS)) return true;
            return false;
        }
    }
    
    public static enum EnvelopeType {
        INCLUSIVE, EXCLUSIVE, UNKNOWN;
        
        /**
         * EXCLUSIVE counts as external, which getCryptogramFileForEnvelope needs before it looks
         * for a separate cryptogram file; UNKNOWN is neither external nor internal.
         */
        public boolean isExternal()
        {
            if(this.equals(EXCLUSIVE))
                return true;
            return false;
        }
        
        public boolean isInternal()
        {
            if(this.equals(INCLUSIVE))
                return true;
            return false;
        }
    }
    
    /**
     * Sprawdza, w jakim formacie został utworzony plik kopercie 
     * @param f Plik, którego format jest sprawdzany
     * @return Format pliku koperty - {@link EnvelopeFormat} 
     * @throws FileNotFoundException 
     * @throws IOException
     */
    public static EnvelopeFormat getEnvelopeFormat(File f) throws FileNotFoundException, IOException {
    	// Each parser runs at most once: the Checked flags record which probes already ran so the
    	// fallback skips them. For "doc.env" holding XML, the CMS probe fails, the fallback runs
    	// the XML probe, and the result is XML. For "doc.xnv" holding CMS, the XML probe fails,
    	// the env test is false, and the fallback skips XML and finds CMS.
    	boolean isXmlEnvelope = false;
    	boolean isXmlEnvelopeChecked = false;
    	boolean isCmsEnvelope = false;
    	boolean isCmsEnvelopeChecked = false;
    	
    	// Najpierw sprawdzane są znane rozszerzenia plików
    	if (ArrayUtils.contains(XML_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(f.getName()))){
    		isXmlEnvelope = isXmlEnvelope(f);
    		isXmlEnvelopeChecked = true;
    	}
    	if (!isXmlEnvelope && ArrayUtils.contains(CMS_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(f.getName()))) {
    		isCmsEnvelope = isCMSEnvelope(f);
    		isCmsEnvelopeChecked = true;
    	} 

    	if (!isXmlEnvelope && !isCmsEnvelope) {
    		// Sprawdzenie formatu, który nie został jeszcze sprawdzony
    		if (!isXmlEnvelopeChecked) {
    			isXmlEnvelope = isXmlEnvelope(f);
    		}
    		if (!isXmlEnvelope && !isCmsEnvelopeChecked) {
    			isCmsEnvelope = isCMSEnvelope(f);
    		}
    	}

    	if (isXmlEnvelope) return EnvelopeFormat.XML;
    	else if (isCmsEnvelope) return EnvelopeFormat.CMS;	
    	else return EnvelopeFormat.UNKNOWN;
    }
    
	public static EnvelopeType getEnvelopeType(File f)
            throws FileNotFoundException, IOException {
        try {
            // Only the first entry decides, which is enough because getEncryptedDataInfo rejects
            // more than one; an empty collection falls through to UNKNOWN.
            for (EncryptedDataInfo edi : getEncryptedDataInfo(f)) {
                if (edi.isInclusive()) {
                    return EnvelopeType.INCLUSIVE;
                } else {
                    return EnvelopeType.EXCLUSIVE;
                }
            }
        } catch (PKIException e) {
        	// A parse failure yields UNKNOWN, but an unrecognised format arrives as an
        	// IllegalArgumentException from getEncryptedDataInfo, and that is not caught here.
        	logger.error("Próba wczytania danych nie będących prawidłową kopertą", e);
        }

		return EnvelopeType.UNKNOWN;
    }
	
    /**
     * Odczytuje informacje o zaszyfrowanych danych z pliku koperty
     * 
     * @param f
     *            plik koperty
     * @return informacje o zaszyfrowanych danych
    */
    public static Collection<EncryptedDataInfo> getEncryptedDataInfo(File f)
            throws FileNotFoundException, IOException, PKIException {
        FileInputStream fis = null;
        Collection<EncryptedDataInfo> retVal = null;
        
        // Format detection opens and parses the file on its own, so the chosen parser below reads
        // it again.
        EnvelopeFormat envFormat = EnvelopeUtils.getEnvelopeFormat(f);
        
        try {
            switch (envFormat) {
            case XML:
                fis = new FileInputStream(f);
                retVal = UniXMLEncFactory.getInstance().getEncryptedDataElements(fis);
                break;
            case CMS:
                fis = new FileInputStream(f);
                retVal = UniCMSEnc.getInstance().getEncryptedDataElements(fis);
                break;
            default:
                throw new IllegalArgumentException("Unknown envelope format");
            }

            // At most one entry is supported; two or more raise NotImplementedException, and the
            // finally block still closes the stream.
            if (retVal.size() > 1) {
                throw new NotImplementedException("Handling many of EncryptedDataInfo objects in one document is't implemented");
            }
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return retVal;
    }
    
    /**
     * Oblicza listę odbiorców pliku z kopertą
     *
     * @param f
     *            plik koperty
     * @return lista odbiorców
     */
    public static Collection<EncryptedDataRecipientInfo> getDataRecipientsInfo(File f)
            throws FileNotFoundException, IOException, PKIException {
        List<EncryptedDataRecipientInfo> recipients = new ArrayList<EncryptedDataRecipientInfo>();

        // Recipients of all entries are concatenated in order; since at most one entry gets
        // through, this is that entry's list, or an empty list when there is none.
        Collection<EncryptedDataInfo> encInfo = getEncryptedDataInfo(f);
        for (EncryptedDataInfo e : encInfo) {
            recipients.addAll(e.getRecipientInfos());
        }

        return recipients;
    }

    /**
     * Oblicza plik z kryptogramem dla koperty zewnętrznej
     * 
     * @param f
     *            plik koperty
     * @return plik kryptogramu lub null, gdy nie istnieje
     */
    public static File getCryptogramFileForEnvelope(File f)
            throws FileNotFoundException, IOException {
        // Internal and UNKNOWN envelopes return null without building a path.
        if (getEnvelopeType(f).isExternal()) {
            String cryptogramFilePath = f.getPath();
            EnvelopeFormat format = EnvelopeUtils.getEnvelopeFormat(f);
            if (format.equals(EnvelopeFormat.XML)) {
            	
            	// The last extension of the absolute path is swapped for the cryptogram one, e.g.
            	// "/data/a.xnv" gives "/data/a.xnc" and "/data/a.env" gives "/data/a.enc".
            	cryptogramFilePath = FilenameUtils.removeExtension(f.getAbsolutePath()) + "." + XML_CRYPTOGRAM_FILE_EXTS[0];
                
            } else if (format.equals(EnvelopeFormat.CMS)) {
                cryptogramFilePath = FilenameUtils.removeExtension(f.getAbsolutePath()) + "." + CMS_CRYPTOGRAM_FILE_EXTS[0];
            }

            else {
                throw new IllegalArgumentException("Unknown envelope format");
            }

            File file = new File(cryptogramFilePath);
            // A path that does not exist, or that names a directory, returns null.
            if (file.exists() && file.isFile()) {
                return file;
            }
        }

        return null;
    }
    
    /**
     * 
     * @return Zwraca rozszerzenia dla plików kopert
     */
    public static String[] getEnvelopeFileExtenstions() {
        // Returns a new array with XML entries first: {"xnv", "env"}.
        return (String[]) ArrayUtils.addAll(XML_ENVELOPE_FILE_EXTS, CMS_ENVELOPE_FILE_EXTS);
    }
    
    /**
     * 
     * @return Zwraca rozszerzenia dla plików kryptogramów
     */
    public static String[] getCryptogramFileExtenstions() {
        // Gives {"xnc", "enc"}, in the same XML-then-CMS order.
        return (String[]) ArrayUtils.addAll(XML_CRYPTOGRAM_FILE_EXTS, CMS_CRYPTOGRAM_FILE_EXTS);
    }
}
