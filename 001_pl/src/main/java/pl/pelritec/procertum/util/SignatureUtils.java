package pl.pelritec.procertum.util;

import iaik.tsp.TimeStampToken;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.asic.UniASiC;
import pl.pelritec.procertum.asic.UniASiCFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.xml.XMLUtils;

public class SignatureUtils {
    private static final Logger logger = LoggerFactory.getLogger(SignatureUtils.class);
    
    /**
     * Each of these suffixes is appended after the signed file's full name, so "a.pdf" is searched
     * as "a.pdf.xades", "a.pdf.xad" and "a.pdf.sign". The order sets which file wins when several
     * exist.
     */
    public static final String[] XADES_SIG_EXTS = {"xades", "xad", "sign"};					// rozszerzenia standardowe podpisów XAdES
    public static final String[] ETSI_SIG_EXTS = {"sig", "p7s"};							// rozszerzenia standardowe podpisów ETSI
    public static final String[] ETSI_POLICY_SIG_EXT = {"spol"};                        	// podpis polityki (ETSI)
    public static final String[] XADES_POLICY_SIG_EXT = {"xml"};                        	// podpis polityki (XAdES)
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // ENUMERATORY
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public enum VerifyType {
        /** Uproszczona forma (Basic Electronic Signatures (BES) Profile) */
        BES,
       
        /** Zawierajace znacznikowy atrybut ochrony archiwalnej */
        A,
       
        /**  Zawierajace dane odniesione (certyfikaty i informacje o stanie certyfikatów  / CRL)
         * oraz znaczniki czasu X1 (referencje kompletne) */
        X_Type_1,
        
        /**  
         * Zawierajace znaczniki czasu X2 oraz wartosci znacznikow czasu X1 (referencje kompletne)
         * lub znaczniki czasu X2 oraz referencje kompletne */
        X_Type_2,
        
        /** Zawierajace znacznik czasu */
        T,
       
        /** Zawierajace referencje kompletne */
        C,
       
        /**
         * Zawierajace wartosci danych do walidacji <emphasis> XL </emphasis> (dane certyfikatow
         * i informacji o stanie certyfikatow / CRL)
         */
        XL,
        
        /**
         * Zawierajace wartosci danych odniesienia i wartosci <emphasis> XL </emphasis> (dane certyfikatow i informacji o stanie certyfikatow / CRL)
         */
        XL_Type_1,
        /**
         * Zawierajace wartosci danych odniesienia i wartosci <emphasis> XL </emphasis> (dane certyfikatow i informacji o stanie certyfikatow / CRL)
         */
        XL_Type_2,
    }
    
    /**
     * Konwertuje VerifyType na ValidationDataFormat do weryfikacji podpisów XAdES.
     * 
     * @param verifyType wartość do konwersji
     * @return ValidationDataFormat
     */
    public static ValidationDataFormat convertToXAdESValidationDataFormat(VerifyType verifyType) {
    
	    // A null input gives null, not an exception, so callers must handle a null format. Any
	    // constant without a case throws IllegalArgumentException, so a new VerifyType needs a
	    // case here.
	    if (verifyType == null)
	        return null;
	    
	   	switch (verifyType) {
	   		case BES:
	   			return ValidationDataFormat.XADES;
	   		case T:
	   			return ValidationDataFormat.XADES_T;
	   		case C:
	   			return ValidationDataFormat.XADES_C;
	   		case A:
	   			return ValidationDataFormat.XADES_A;
	   		case X_Type_1:
	   			return ValidationDataFormat.XADES_X_TYPE_1;
	   		case X_Type_2:
	   			return ValidationDataFormat.XADES_X_TYPE_2;
	   		case XL:
	   			return ValidationDataFormat.XADES_X_LONG;
	   		case XL_Type_1:
	   			return ValidationDataFormat.XADES_X_LONG_TYPE_1;
	   		case XL_Type_2:
	   			return ValidationDataFormat.XADES_X_LONG_TYPE_2;
	   		default:
	   			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
	   	}
    }
    
    /**
     * Konwertuje VerifyType na pl.pelritec.procertum.pdf.ValidationDataFormat do weryfikacji podpisów PAdES.
     * 
     * @param verifyType wartość do konwersji
     * @return ValidationDataFormat
     */
    public static pl.pelritec.procertum.pdf.ValidationDataFormat convertToPAdESValidationDataFormat(VerifyType verifyType) {
    
	
	    if (verifyType == null)
	        return null;
	    
	   	// Only BES, T and XL map to a PAdES format. C, A and the X and XL type variants throw
	   	// IllegalArgumentException.
	   	switch (verifyType) {
	   		case BES:
	   			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES;
	   		case T:
	   			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_T;
	   		case XL:
	   			return pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;
	   		default:
	   			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
	   	}
    }
    

    /**
     * Konwertuje VerifyType na ValidationDataFormat do weryfikacji podpisów ETSI.
     * 
     * @param verifyType wartość do konwersji
     * @return ValidationDataFormat
     */
    public static pl.pelritec.procertum.etsi.ValidationDataFormat convertToETSIValidationDataFormat(VerifyType verifyType) {
    
	    // Same mapping as the XAdES conversion, targeting the ETSI formats; BES maps to ES.
	    if (verifyType == null)
	        return null;
	    
	   	switch (verifyType) {
	   		case BES:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
	   		case T:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
	   		case C:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_C;
	   		case A:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_A;
	   		case X_Type_1:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_1;
	   		case X_Type_2:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_2;
	   		case XL:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
	   		case XL_Type_1:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_1;
	   		case XL_Type_2:
	   			return pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_2;
	   		default:
	   			throw new IllegalArgumentException("Unknown VerifyType: " + verifyType);
	   	}
    }
    
    public enum SignedDataFormat {
    	XML,
    	BINARY
    }
    
    /**
     * Definiuje typ podpisu 
     */
    public enum SignType {
    	
    	/** Podpis zawierający podpisane dane */
        IMPLICIT,

    	/** W przypadku podpisów XAdES
    	 * - podpis umieszczony w podpisywanym dokumencie (pusta referencja URI)
    	 */
    	ENVELOPED,

    	/** W przypadku podpisów XAdES
    	 * - podpisywany obiekt znajduje się wewnątrz podpisu
    	 * - referencja URI wskazuje identyfikator obiektu (rozpoczyna się od #)
    	 */
    	ENVELOPING,
    	
    	/** Podpis zapisywany w plikach odrębnych od podpisywanych */
    	EXPLICIT,
    	
    	/** Podpis danych zewnętrznych, wskazanych referencją URI */
    	DETACHED,
    	
    	/** Typ nieznany */
    	UNKNOWN,

    	/** Typ mieszany - podpisy sa zewnetrzne i wewnetrzne */
    	MIXED;

    	/**
    	 * MIXED and UNKNOWN are neither external nor internal, so callers must test isMixed and
    	 * isUnknown on their own.
    	 */
    	public boolean isExternal() {
    		return (this.equals(EXPLICIT) || this.equals(DETACHED));
    	}
    	
    	public boolean isInternal() {
    		return (this.equals(IMPLICIT) || this.equals(ENVELOPED) || this.equals(ENVELOPING));
    	}
    	
    	public boolean isMixed() {
    		return (this.equals(MIXED));
    	}
    	
    	public boolean isUnknown() {
    		return (this.equals(UNKNOWN));
    	}
    	
    	/**
    	 * Tworzy na podstawie referencji
    	 * 
    	 * @param uri
    	 * @return SignType
    	 */
    	public static SignType fromURI(URI uri) {
    		
    		// Throws NullPointerException for a null URI. A blank reference means the signature
    		// sits inside the signed document, and "#" points at an object held in the signature;
    		// anything else counts as external data.
    		if (org.apache.commons.lang.StringUtils.isBlank(uri.toString()))
    			return ENVELOPED;
    		
    		if (uri.toString().startsWith("#"))
    			return ENVELOPING;
    		
    		return DETACHED;
    	}
    }
    
    public enum SignFormat {
    	/** Format podpisu zgodny ze standardem ETSI */
    	ETSI,
    	
    	/** Format podpisu zgodny ze standardem PDF */
    	PDF,
    	
    	/** Format podpisu zgodny ze standardem XAdES */
    	XADES,
    	
    	/** Format podpisu zgodny ze standardem ASiC */
    	ASIC,
    	
    	UNKNOWN;
    	
    	public boolean isEtsi() {
    		return equals(ETSI);
    	}
    	
    	public boolean isPdf() {
    		return equals(PDF);
    	}
    	
    	public boolean isXades() {
    		return equals(XADES);
    	}
    	
    	public boolean isAsic() {
    		return equals(ASIC);
    	}
    	
    	public boolean isUnknown() {
    		return equals(UNKNOWN);
    	}
    }
    
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// FUNCKCJE
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Zwraca format podpisu na podstawie pliku.
	 * 
	 * @param file - plik podpisu
	 * @return SignFormat
	 */
    public static SignFormat getSignatureFormat(File file) {
    	
    	// The order matters, because each probe only checks that a parser accepts the input.
    	// XAdES, the cheapest structural check, goes first, and ASiC comes last. Each probe opens
    	// the file again.
    	if (isXAdESSignature(file))
    		return SignFormat.XADES;
    	
    	if (isETSISignature(file))
    		return SignFormat.ETSI;
    	
    	if (isPDFSignature(file))
    		return SignFormat.PDF;
    	
    	if (isASiCSignature(file))
    		return SignFormat.ASIC;
    	
    	return SignFormat.UNKNOWN;
    }

    /**
     * Zwraca typ podpisu (na postawie pliku).
     *     
     * @param file plik podpisu
     * @return typ podpisu
     */
    public static SignType getSignatureType(File file) {
    	
    	return getSignatureType(file, null);
    }

    /**
     * Zwraca typ podpisu (na postawie pliku).
     *     
     * @param file plik podpisu
     * @param format format podpisu 
     * @return typ podpisu
     */
    public static SignType getSignatureType(File file, SignFormat format) {
    	
    	SignFormat signatureFormat;
    	// A format passed in by the caller skips detection and is trusted as given. ASIC and
    	// UNKNOWN fall through to UNKNOWN.
    	if (format != null)
    		signatureFormat = format;
    	else
    		signatureFormat = getSignatureFormat(file);
    	
    	
    	switch (signatureFormat) {
    		case ETSI: {

    	        FileInputStream inFile = null;
    	        try {
    	        	 inFile = new FileInputStream(file);
    	             UniETSI etsi = UniETSIFactory.getInstance();
    	             SignatureType etsiType = etsi.getSignatureType(inFile);
    	     		
    	             // The ETSI parser's type is narrowed to IMPLICIT or EXPLICIT; any other value
    	             // reports UNKNOWN.
    	             switch (etsiType) {
		        		case IMPLICIT:
		        			return SignType.IMPLICIT;
		        		case EXPLICIT:
		        			return SignType.EXPLICIT;
		        		default:
		        			return SignType.UNKNOWN;
		        	} 
		
    	        } catch (Exception e) {
    	            logger.error("B\u0142ad podczas sprawdzania typu podpisu", e);
    	        } finally {
    	            IOUtils.closeQuietly(inFile);
    	        }
    			return SignType.UNKNOWN;
    		}
    		case XADES: {

    	        FileInputStream inFile = null;
    	        try {
    	           	inFile = new FileInputStream(file);
    	           	UniXAdES xadesAdapter = UniXAdESFactory.getInstance();
    	           	
    	           	List<SignatureInfo> signatures = xadesAdapter.getSignatures(inFile);
    	           	
    	           	// Only the first signature in the file is examined; an empty list throws here,
    	           	// is caught, and gives UNKNOWN.
    	           	SignatureInfo si = signatures.get(0);
    	           	
    	           	// More than one reference is reported as MIXED without checking whether the
    	           	// URIs actually differ in kind.
    	           	if (si.getSignedDataReferences().size() > 1)
    	           		return SignType.MIXED;
    	           	
    	           	SignedDataReference signedDataReference = (SignedDataReference) si.getSignedDataReferences().get(0);
    	           	return SignType.fromURI(signedDataReference.getURI());
    	        } catch (Exception e) {
    	            logger.error("B\u0142ad podczas sprawdzania typu podpisu", e);
    	        } finally {
    	            IOUtils.closeQuietly(inFile);
    	        }
    			return SignType.UNKNOWN;
    		}
    		case PDF: {
    			// A PDF signature always carries its document, so no parsing is needed.
    			return SignType.IMPLICIT;
    		}
    	}
    	
    	return SignType.UNKNOWN;
	}

   
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE CADES
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Sprawdza czy plik jest podpisem w formacie CAdES
	 * 
     * @param inStream inStream
	 * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
	 */
    public static boolean isCAdESSignature(InputStream inStream)
    {
        // CAdES detection is the same as ETSI detection; both rely on the ETSI parser.
        return isETSISignature(inStream);
    }

    /**
	 * Sprawdza czy plik jest podpisem w formacie CAdES
	 * 
     * @param file plik 
	 * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
	 */
    public static boolean isCAdESSignature(File file)
    {
        return isETSISignature(file);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE ETSI
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

   
	
	/**
	 * Sprawdza czy plik jest podpisem w formacie ETSI
	 * 
     * @param signature strumień danych w postaci binarnej
	 * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
	 */
    public static boolean isETSISignature(InputStream signature)
    {
        UniETSI etsi = UniETSIFactory.getInstance();
        try
        {
             // The stream counts as ETSI if the parser accepts it; the returned type is ignored.
             // The stream is consumed and is not closed here.
             etsi.getSignatureType(signature);
             return true; 
        }
        catch( Exception e )
        {
            logger.debug("B\u0142\u0105d podczas parsowania podpisu ETSI", e);
            return false;
        }
    }
    
	/**
	 * Sprawdza czy plik jest podpisem w formacie ETSI
	 * 
     * @param file plik podpisu
	 * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
	 */
    public static boolean isETSISignature(File file)
    {
        
        FileInputStream inStream = null; 
        try
        {
            inStream = FileUtils.openInputStream(file);
            
            return isETSISignature(inStream);
            
        }
        catch( Exception e )
        {
        	logger.debug("B\u0142\u0105d podczas otwierania strumienia danych pliku podpisu ETSI/CAdES", e);
        }
        finally
        {
            IOUtils.closeQuietly(inStream);
        }
        
        return false;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE ASiC
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sprawdza czy na wejściu znajduje sie podpis ASiC
     * 
     * @param signature strumień danych w postaci binarnej
     * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
     */
    public static boolean isASiCSignature(InputStream signature)
    {
        UniASiC asic = UniASiCFactory.getInstance();
        try
        {
             // The input counts as ASiC if the signatures parse without an exception, even when
             // the list is empty.
             asic.getSignatures(signature);
             return true; 
        }
        catch( Exception e )
        {
            logger.debug("B\u0142\u0105d podczas parsowania podpisu ASiC", e);
            return false;
        }
    }
    
    /**
     * Sprawdza czy na wejściu znajduje sie podpis ASiC
     * 
     * @param file plik podpisu
     * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
     */
    public static boolean isASiCSignature(File file)
    {
        
        FileInputStream inStream = null; 
        try
        {
            inStream = FileUtils.openInputStream(file);
            
            return isASiCSignature(inStream);
            
        }
        catch( Exception e )
        {
            logger.debug("B\u0142\u0105d podczas otwierania strumienia danych pliku podpisu ASiC", e);
        }
        finally
        {
            IOUtils.closeQuietly(inStream);
        }
        
        return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE PDF
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sprawdza czy na wejściu znajduje sie podpis PDF
     * 
     * @param signature strumień danych w postaci binarnej
     * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
     */
    public static boolean isPDFSignature(InputStream signature)
    {
        UniPDF pdf = UniPDFFactory.getInstance();
        try
        {
            List signatures = pdf.getSignatures(signature);
            // Unlike the other probes, a PDF without any signature returns false.
            return signatures != null && !signatures.isEmpty();
        }
        catch( Exception e )
        {
            logger.debug("B\u0142\u0105d podczas parsowania podpisu ETSI", e);
            return false;
        }
    }

    /**
     * Sprawdza czy na wejściu znajduje sie podpis PDF
     * 
     * @param file plik podpisu
     * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
     */
    public static boolean isPDFSignature(File file)
    {
        // Checked by extension first, so a PDF with another name is never recognized and is not
        // opened.
        if( !FilenameUtils.isExtension(file.getName().toLowerCase(), "pdf"))
        {
            return false;
        }
        FileInputStream inStream = null; 
        try
        {
            inStream = FileUtils.openInputStream(file);
            
            return isPDFSignature(inStream);
            
        }
        catch( Exception e )
        {
            logger.debug("B\u0142\u0105d podczas otwierania strumienia danych pliku podpisu PDF", e);
        }
        finally
        {
            IOUtils.closeQuietly(inStream);
        }
        
        return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE DO SPRAWDZANIA ZNACZNIKA CZASU
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sprawdza, czy na wejściu znajduje sie znacznik czasowy. 
     * 
     * @param inStream strumień wejściowy
     * @return czy InputStream zawiera znacznik czasowy, czy nie
     */
    public static boolean isTimeStampToken(InputStream inStream) {
        
        try {
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// The whole stream is buffered in memory, because TimeStampToken parses a byte array.
        	IOUtils.copy(inStream, bos);
            new TimeStampToken(bos.toByteArray());
            return true;
        } catch (Exception e) {
        	logger.debug("B\u0142\u0105d podczas parsowania znacznika czasu", e);    
        	return false;
        }
    }
    
    /**
     * Sprawdza, czy na wejściu znajduje sie znacznik czasowy. 
     * 
     * @param file plik podpisu
     * @return czy plik zawiera znacznik czasowy, czy nie
     */
    public static boolean isTimeStampToken(File file) {
        
        FileInputStream inStream = null;
        try {
            inStream = FileUtils.openInputStream(file);
            
            return isTimeStampToken(inStream);
            
        } catch (Exception e) {
        	logger.debug("B\u0142\u0105d podczas otwierania strumienia danych pliku znacznika czasu", e);    
        } finally {
            IOUtils.closeQuietly(inStream);
        }
        
        return false;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FUNKCJE PRZYDATNE PRZY OPEROWANIU NA PLIKACH PODPISÓW
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Sprawdza czy na wejściu znajduje sie podpis XAdES
     * 
     * @param signature strumień danych w postaci binarnej
     * @return true jeśli jest podpisem, false w przeciwnym przypadku
     */
    public static boolean isXAdESSignature(InputStream signature) {
        
        XMLReader xmlReader = XMLUtils.getXMLReader();
        
        try {
            // Set the content handler for the reader.
            XmlDsigSignatureHandler handler = new XmlDsigSignatureHandler();
            xmlReader.setContentHandler(handler);
    
            // Parsing errors are not reported through the error handler.
            xmlReader.setErrorHandler(new DefaultHandler());
            
            // Do not load external DTDs or external entities.
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.parse(new InputSource(signature));
    
            // True only if a complete XML-DSig Signature element both opened and closed. Any
            // well-formed XML containing one qualifies, with no XAdES-specific check.
            return handler.isSignatureElementComplete();
        } catch (SAXException ex) {
            // parsing errors mean the input is not an XAdES signature
        	logger.debug("", ex);
        } catch (CharConversionException ex) {
        	logger.debug("", ex);
        } catch (IOException ex) {
            logger.debug("", ex);
        } catch (LSException ex) {
        	logger.debug("", ex);
        }
        return false;
    }

	/**
	 * Sprawdza czy plik jest podpisem w formacie XAdES
	 * 
     * @param file plik podpisu
	 * @return true jeśli plik jest podpisem, false w przeciwnym przypadku
	 */
    public static boolean isXAdESSignature(File file)
    {
        FileInputStream inStream = null;
        try 
        {
        	inStream = FileUtils.openInputStream(file);
            return isXAdESSignature(inStream);
        }
        catch( Exception e )
        {
        	logger.debug("B\u0142\u0105d podczas otwierania strumienia danych pliku podpisu XAdES", e);
        }
        finally 
        {
            IOUtils.closeQuietly(inStream);
        }
        
        return false;
    }

	/**
	 * Wyszukuje na podstawie nazwy pliku, plik podpisu XAdES
	 * 
	 * @param file plik na podstawie którego szukamy podpisu
	 * @return File
	 */
	public static File findXAdESSignatureForFile(File file) {
		
		if (file == null || !file.isFile())
			return null;
		
		String filePath = file.getAbsolutePath();

		for (String ext : SignatureUtils.XADES_SIG_EXTS) {
			
			// The guard lets entries be written with or without a leading dot.
			if (!ext.startsWith("."))
				ext = "." + ext;
			
			File f = new File(filePath+ext);
			// Existence alone is not enough; the candidate must also parse as the expected format.
			if (f.exists() && isXAdESSignature(f)) 
				return f;
		}
		
		return null;
	}
	

	/**
	 * Wyszukuje na podstawie nazwy pliku, plik podpisu ETSI
	 * 
	 * @param file plik na podstawie którego szukamy podpisu
	 * @return File
	 */
	public static File findETSISignatureForFile(File file) {
		
		if (file == null || !file.isFile())
			return null;
		
		String filePath = file.getAbsolutePath();

		for (String ext : SignatureUtils.ETSI_SIG_EXTS) {
			
			if (!ext.startsWith("."))
				ext = "." + ext;
			
			File f = new File(filePath+ext);
			if (f.exists() && isETSISignature(f)) 
				return f;
		}
		
		return null;
	}
	
	/**
	 * Wyszukuje na podstawie nazwy pliku, plik podpisu.
	 * 
	 * @param file plik na podstawie którego szukamy podpisu
	 * @return File
	 */
	public static File findSignatureForFile(File file) {
		
		if (file == null || !file.isFile())
			return null;
		
		// XAdES is searched before ETSI, so a XAdES match wins when both exist.
		File result = findXAdESSignatureForFile(file);
		if (result != null)
			return result;
		
		result = findETSISignatureForFile(file);
		if (result != null)
			return result;
		
		return null;
	}
	
	/**
	 * Wyszukuje plik podpisany danym podpisem
	 * 
	 * @param file plik podpisu
	 * @return File
	 */
	public static File findSignedFileForSignature(File file) {
		
		if (file == null || !file.isFile())
			return null;
		
		// Removing the last extension gives the signed file's name, for example "a.pdf.xades"
		// becomes "a.pdf". This is the reverse of the find*SignatureForFile naming.
		if (isXAdESSignature(file) || isETSISignature(file)) {
			String fileName = FilenameUtils.removeExtension(file.getAbsolutePath());
			File signedFile = new File(fileName);
			if (signedFile.exists())
				return signedFile;
		}
		
		return null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// EKSPORT TRESCI PODPISU
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Eksport zawartości podpisu wewnętrznego do pliku.
	 * 
	 * @param fSignature plik podpisu
	 * @param fContent plik, do którego zapisywana jest zawartość podpisu
	 * @param resourceId identyfikator zasobu, względem którego stworzony jest podpis
	 * @param deleteOnExit czy plik ma być usunięty przy wyjściu z aplikacji
	 * @throws IOException
	 * @throws PKIException
	 */
	public static void exportSignatureContent(File fSignature, File fContent, String resourceId, boolean deleteOnExit) throws IOException, PKIException {
		
		// Detection runs twice, once for the type and again for the format; each pass reparses the
		// file.
		SignType type = getSignatureType(fSignature);
		if (type.isUnknown())
			throw new IOException("Unknown signature type");
		
		// sprawdzamy czy w pliku podpisu sa dane - podpis wewnetrzny, czy mieszany (taki, ze czesc danych jest w podpisie)
		if (type.isInternal() == false && type.isMixed() == false)
			throw new IOException("Could export data only from internal signature");
		
		SignFormat format = getSignatureFormat(fSignature);
		if (format.isUnknown())
			throw new IOException("Unknown signature format");
		
		
		// ETSI content cannot be selected by resource id, and mixed XAdES needs one to pick the
		// internal reference.
		if (format.isEtsi() && org.apache.commons.lang.StringUtils.isNotBlank(resourceId))
			throw new IOException("Couldn't refer to signed data in ETSI signature by resource id");
		
		if (format.isXades() && type.isMixed() && org.apache.commons.lang.StringUtils.isBlank(resourceId))
			throw new IOException("To export data from mixed XAdES signature resource id must be not-blank");
		
		// jesli nie podano identyfikatora zasobu
		if (org.apache.commons.lang.StringUtils.isBlank(resourceId)) {
			
			if (format.isXades()) {
		
				FileInputStream inputStream = null;
				ByteArrayOutputStream byteOutputStream = null;
				FileOutputStream outputStream = null;
				try {
		           	UniXAdES xadesAdapter = UniXAdESFactory.getInstance();
		           	
		           	// ekstrakcja z podpisu
		         	inputStream = new FileInputStream(fSignature);
		        	byteOutputStream = new ByteArrayOutputStream();
		           	xadesAdapter.getContent(inputStream, byteOutputStream);
		           	
		           	// Streams are closed early so the file can be reopened; the finally block
		           	// closes them again, which closeQuietly allows.
		           	IOUtils.closeQuietly(inputStream);
		           	
		           	// zapis ładunku
		            outputStream = new FileOutputStream(fContent);
		            IOUtils.write(byteOutputStream.toByteArray(), outputStream);
		            IOUtils.closeQuietly(outputStream);
		            
		            // Deletion is only scheduled after a successful write.
		            if (deleteOnExit)
			     		FileUtils.forceDeleteOnExit(fContent);
		            
		        } finally {
		        	IOUtils.closeQuietly(inputStream);
		        	IOUtils.closeQuietly(byteOutputStream);
		            IOUtils.closeQuietly(outputStream);
		        }
			}
			else if (format.isEtsi()) {
				
				FileInputStream inputStream = null;
				ByteArrayOutputStream byteOutputStream = null;
				FileOutputStream outputStream = null;
				try {
		           	UniETSI etsiAdapter = UniETSIFactory.getInstance();
		           	
		           	// ekstrakcja z podpisu
		         	inputStream = new FileInputStream(fSignature);
		        	byteOutputStream = new ByteArrayOutputStream();
		           	etsiAdapter.getContent(inputStream, byteOutputStream);
		           	
		           	IOUtils.closeQuietly(inputStream);
		           	
		           	// zapis ładunku
		            outputStream = new FileOutputStream(fContent);
		            IOUtils.write(byteOutputStream.toByteArray(), outputStream);
		            IOUtils.closeQuietly(outputStream);
		            
		            if (deleteOnExit)
			     		FileUtils.forceDeleteOnExit(fContent);

		        } finally {
		        	IOUtils.closeQuietly(inputStream);
		        	IOUtils.closeQuietly(byteOutputStream);
		            IOUtils.closeQuietly(outputStream);
		        }
			}
			else {
				throw new IOException("Couldn't export data from signature format: " + format);
			}
		}
		// jesli podano identyfikator zasobu (podpis XAdES)
		else {

			FileInputStream inputStream = null;
			ByteArrayOutputStream byteOutputStream = null;
			FileOutputStream outputStream = null;
			try {
	           	UniXAdES xadesAdapter = UniXAdESFactory.getInstance();
	           	
	           	// pobieramy pierwszy podpis z pliku
	         	inputStream = new FileInputStream(fSignature);  
           		// The file is read twice: first to get the first signature's id, then to pull the
           		// referenced content from a fresh stream.
           		List<SignatureInfo> signatures = xadesAdapter.getSignatures(inputStream);
           		if (signatures.size() < 1)
           			throw new IllegalStateException("There are no signatures in file: " + fSignature.getAbsolutePath());
           		SignatureInfo signInfo = signatures.get(0);
	           	IOUtils.closeQuietly(inputStream);
	         	
	           	// ekstrakcja zawartosci, ktora jest podpisana
	         	inputStream = new FileInputStream(fSignature);
	        	byteOutputStream = new ByteArrayOutputStream();    	
	           	xadesAdapter.getContent(inputStream, signInfo.getId(), resourceId, byteOutputStream);
	           	IOUtils.closeQuietly(inputStream);
	           	
	           	// zapis ładunku
	            outputStream = new FileOutputStream(fContent);
	            IOUtils.write(byteOutputStream.toByteArray(), outputStream);
	            IOUtils.closeQuietly(outputStream);
	            
	            if (deleteOnExit)
		     		FileUtils.forceDeleteOnExit(fContent);

	        } finally {
	        	IOUtils.closeQuietly(inputStream);
	        	IOUtils.closeQuietly(byteOutputStream);
	            IOUtils.closeQuietly(outputStream);
	        }
		}
	
	}
        
    /**
     * Sprawdza, czy w dokumencie wystąpił początek i koniec elementu Signature (XML DSig).
     */
    static class XmlDsigSignatureHandler extends DefaultHandler {
        /**
         * Start and end are tracked separately, so a Signature that opens but never closes is not
         * counted. Matching uses the local name and namespace, which requires a namespace-aware
         * reader.
         */
        private boolean signatureStartSeen;
        private boolean signatureEndSeen;

        public XmlDsigSignatureHandler() {
            signatureStartSeen = false;
            signatureEndSeen = false;
        }

        public boolean isSignatureElementComplete() {
            return signatureStartSeen && signatureEndSeen;
        }

        @Override
        public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
            if (("Signature".equals(sName)) && (namespaceURI != null) && ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceURI))) {
                signatureEndSeen = true;
            }
        }

        @Override
        public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
            if (("Signature".equals(sName)) && (namespaceURI != null) && ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceURI))) {
                signatureStartSeen = true;
            }
        }
    }
}
