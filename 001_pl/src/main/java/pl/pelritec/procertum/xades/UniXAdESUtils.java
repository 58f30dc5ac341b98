package pl.pelritec.procertum.xades;

import iaik.x509.ocsp.OCSPResponse;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.SignatureAttrSupport;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * 
 * Zbiór metod wspomagających dla implementacji formatu XAdES.
 *
 */
public class UniXAdESUtils
{
	private static final Logger logger = LoggerFactory.getLogger(UniXAdESUtils.class);

	/**
	 * Metoda wyciąga osadzone OCSP responsy ze wskazanego node'a, który powinien być "Signature".
	 * @param sig Element, z którego wyciągane są odpowiedzi OCSP.
	 * @return Lista zdekodowanych odpowiedzi OCSP.
	 * @throws java.io.IOException
	 */
	public static List<OCSPResponse> getEncapsulatedOCSPResponses(Element sig) throws IOException
	{
		// wyszukujemy wszystkie elementy o nazwie OCSPValues
		List<Element> ocspValues = DOMUtil.getElement(sig, null, "OCSPValues", null);
		
		// przygotowanie na kolekcję, która pomieści wszystkie OCSPResponse-y
		List<OCSPResponse> rv = new ArrayList<OCSPResponse>();
		
		// poszczególne elementy zawierają EncapsulatedOCSPValue-y
		// ewentualne zastrzeżenie: EncapsulatedOCSPValue mogą występować na poziomie Signature, 
		// ale nie wewnątrz UnsignedProperties.
		// Nie ma możliwości wyeliminowania występowania EncapsulatedOCSPValue na poziomie Signature
		// za pomocą parametru wejściowego
		for (Element ocspV : ocspValues) {
			// weź wszystkie elementy z listy
			List<Element> encapsulatedOCSPValues = DOMUtil.getElement(ocspV, null, "EncapsulatedOCSPValue", null);
			// Every EncapsulatedOCSPValue under each OCSPValues is read; an empty OCSPValues
			// yields none.
			for (Element encapsulatedOCSPValue : encapsulatedOCSPValues) {
			
			// dekoduj zawarość elementu z base64 do bytes
			String encoded = encapsulatedOCSPValue.getTextContent();
			
			// A decode failure aborts the whole call, so responses already collected from earlier
			// OCSPValues are not returned.
			OCSPResponse o = null;
			byte[] decoded = Base64.decode(encoded);
			try{
				o = new OCSPResponse(decoded);
			} catch (Exception e)
			{
				logger.error("Błąd dekodowania OCSPResponse", e);
				// Only the message is kept; the original exception is logged above but not chained
				// as the cause.
				throw new IOException(e.getMessage());
			}
			
			rv.add(o);
			}
		}
		return rv;
	}
	

   /**
    * For specified node, e.g. "Signature" extracts all encapsulated ocsp responses
    * @param n Node from which to extract information
    * @return List of all EncapsulatedOCSPValues (byte[] representation)
    * @throws IOException When any error occurs
    */	
	public static List<byte[]> getEncapsulatedOCSPBytes(Element n) throws IOException
	{
        // we get all elements named OCSPValues
        List<Element> ocspValues = DOMUtil.getElement(n, null, "OCSPValues", null);

        // preparation for collection, which will contain all OCSP-s response
        List<byte[]> rv = new ArrayList<byte[]>();

        // poszczególne elementy zawierają EncapsulatedOCSPValue-y
        // ewentualne zastrzeżenie: EncapsulatedOCSPValue mogą występować na poziomie Signature,
        // ale nie wewnątrz UnsignedProperties.
        // Nie ma możliwości wyeliminowania występowania EncapsulatedOCSPValue na poziomie Signature
        // za pomocą parametru wejściowego
        for (Element ocspV : ocspValues) {
           // weź wszystkie elementy z listy
           List<Element> encapsulatedOCSPValues = DOMUtil.getElement(ocspV, null, "EncapsulatedOCSPValue", null);
           // Same rule as the OCSPResponse variant: every value under each OCSPValues is read,
           // and an empty OCSPValues yields none.
           for (Element encapsulatedOCSPValue : encapsulatedOCSPValues) {

           // decode content of element from base64 to byte[]
           String encoded = encapsulatedOCSPValue.getTextContent();

           // The raw bytes are returned undecoded as OCSP, so malformed responses pass through
           // without error here.
           byte[] decoded = Base64.decode(encoded);
           rv.add(decoded);
           }
        }
        return rv;
     }

     /**
      * Parses a whole signed document and gathers the OCSP bytes of every ds:Signature in document
      * order; with no signatures the list is empty.
      */
     public static List<byte[]> getEncapsulatedOCSPBytes(InputStream signatureStream) throws SAXException,
           IOException, ParserConfigurationException
     {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required so the lookup by the XMLDSig namespace below can match
        // Signature elements.
        dbf.setNamespaceAware(true);
        // zewnętrzne encje nie są rozwijane
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // Both external entity features are off so that parsing the input does not load outside
        // resources.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(signatureStream);
        Element xadesRoot = doc.getDocumentElement();

        // If a nested Signature is also returned by this search, its OCSP values may be collected
        // twice, once under the outer and once under the inner element.
        List<Element> signatureList = DOMUtil.getElement(xadesRoot, "http://www.w3.org/2000/09/xmldsig#", "Signature", null);

        List<byte[]> ocspBytes = new ArrayList<byte[]>();

        for (Element sig : signatureList)
        {
           List<byte[]> ocspBs = getEncapsulatedOCSPBytes(sig);

           for (byte[] ocsp : ocspBs)
           {
              ocspBytes.add(ocsp);
           }
        }

        return ocspBytes;
     }

	/**
	 * True only when every signature has exactly one reference and all of them point to the same
	 * URI; an input with no signatures returns true.
	 */
	public static boolean isSingleReferenceSignature(InputStream sig) throws IOException, PKIException
	{
		List<SignatureInfo> siList = UniXAdESFactory.getInstance().getSignatures(sig);
		String singleUri=null;
		for (SignatureInfo si : siList)
		{
			List<SignedDataReference> sdrList = si.getSignedDataReferences();
			if (sdrList.size() != 1)
			{
				logger.debug("Podpis zawiera wiele podpisanych referencji (" + sdrList.size() + ") ");
				return false;
			}
		    else
		    {
		      String ref = sdrList.get(0).getURI().toString();
		      // The first signature's URI becomes the one the others must match.
		      if (singleUri == null)
		        singleUri = ref;
		      if (!singleUri.equals(ref))
		      {
		    	logger.debug("Podpis zawiera różne referencje");
		        return false;
		      }
		    }
		}
		return true;
	}
	
	/**
	 * Like isSingleReferenceSignature, but each reference must also be a same-document fragment
	 * starting with "#". An empty list returns true.
	 */
	public static boolean isEnvelopingWithSingleReference(List<SignatureInfo> siList) throws IOException, PKIException
	{
		String singleUri="";
		for (SignatureInfo si : siList)
		{
			List<SignedDataReference> sdrList = si.getSignedDataReferences();
			if (sdrList.size() != 1)
			{
				logger.debug("Metoda SignatureInfo.getSignedDataReferences zwrocila liste o dlugosci != 1 (" + sdrList.size() + ") ");
				return false;
			}
			else
			{
				String ref = sdrList.get(0).getURI().toString();
				// An empty string marks "not yet set"; a reference whose URI is itself empty would
				// then be replaced by the next one, but it is rejected by the "#" test first
				// anyway.
				if (singleUri.equals(""))
				{
					singleUri=ref;
				}
				if (!ref.startsWith("#"))
				{
					logger.debug("Referencja '" + ref + "' nie jest typu Enveloping");
					return false;
				}
				if (!singleUri.equals(ref))
			    {
					logger.debug("Podpis zawiera różne referencje");
			        return false;
			    }
			}
		}
		
		return true;
	}
	
	public static boolean isEnvelopingWithSingleReference(InputStream sig) throws IOException, PKIException
	{
		List<SignatureInfo> siList = UniXAdESFactory.getInstance().getSignatures(sig);	
		return isEnvelopingWithSingleReference(siList);
	}
	
	/**
	 * Local means a reference with no URI scheme (relative path or fragment) or a file: URI; blank
	 * URIs are skipped.
	 */
	public static boolean hasReferencesToLocalData(SignatureInfo si)
	{
		boolean hasLocalReferences = false;
		for (SignedDataReference  dataRef : si.getSignedDataReferences())
		{
			URI uri = dataRef.getURI();
			String uriStr = uri.toString();
			if (StringUtils.isNotBlank(uriStr))
			{
				// trimToEmpty lets a null scheme reach the blank test below without a null check.
				String scheme = StringUtils.trimToEmpty(uri.getScheme());	// gdy nie ma scheme, mamy do czynienia z referencją lokalną
				if (StringUtils.isBlank(scheme) || scheme.equalsIgnoreCase("file"))
				{
					hasLocalReferences = true;
					break;
				}
			}
		}
		return hasLocalReferences;
	}
	
	/**
	 * Returns true as soon as any reference is a same-document fragment, e.g. "#obj-1"; a file: or
	 * http: URI never counts.
	 */
	public static boolean hasEnvelopingReference(SignatureInfo si)
	{
		boolean hasEnvelopingReferences = false;
		for (SignedDataReference  dataRef : si.getSignedDataReferences())
		{
			URI uri = dataRef.getURI();
			String uriStr = uri.toString();
			// referencja envelopingowa to jest taka, która zaczyna się od "#" a nie od takiej która ma scheme np. "file:", "html:"
			if (uriStr.startsWith("#"))
			{
				hasEnvelopingReferences = true;
				break;
			}
		}
		return hasEnvelopingReferences;
	}
	
	/**
	 * Weryfikuje, czy dane podpisane zgadzają się z danymi referencji lub podaną treścią.
	 * @param signature Strumień z podpisem zawierającym się w pojedynczym elemencie Signature.
	 * @param sigId Identyfikator podpisu.
	 * @param offeredReferences Dane do porównania, w kolejności referencji podpisu.
	 * @return true w przypadku zgodności danych, false w przeciwnym wypadku.
	 * @throws IOException
	 * @throws PKIException 
	 */
	public static boolean verifySignedData(InputStream signature, String sigId,
			Reference ... offeredReferences) throws IOException, PKIException 
	{
		// Parser and transformer failures are wrapped as PKIException; IllegalArgumentException
		// from the count check is not caught and reaches the caller.
		try
		{
			XAdESProcessor proc = new XAdESProcessor(signature, new SignProperties());
			List<InputStream> referencedStreams = proc.getDataStreams(sigId);
			// Offered data must be given in the same order and number as the signature's
			// references, because they are compared by index.
			if (referencedStreams.size() != offeredReferences.length)
				throw new IllegalArgumentException("Reference count in signature does not equal count of specified data to verify");
			
			for (int i=0; i<referencedStreams.size(); i++)
			{
				InputStream storedStream = referencedStreams.get(i);
				
				// Binary data is compared byte for byte; anything else is compared as XML
				// documents, so differences the comparison treats as insignificant still match.
				if (offeredReferences[i].isBinary())
				{
					if (IOUtils.contentEquals(offeredReferences[i].getDataToSign(), storedStream) == false)
						return false;
				} 
				else
				{
					if (DOMUtil.compareDocuments(storedStream, offeredReferences[i].
							getDataToSign(), true) == false)
						return false;
				}
			}
			
		} catch (SAXException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (ParserConfigurationException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (TransformerException e)
		{
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
		return true;
	}
	
	/**
	 * Pobiera zawartość zaenkapsulowaną w podpisie XAdES.
	 * Żeby na pewno sprawdzić co zostało podpisane należy użyć {@link #verifySignedData(InputStream, String, Reference...)}
	 * @param doc Dokument z podpisem.
	 * @param output Strumień wyjściowy. 
	 * @throws java.io.IOException
	 * @throws pl.pelritec.procertum.exception.PKIException 
	 */
	public static void getContent(Document doc, OutputStream output) throws IOException, PKIException
	{
		// Default SignProperties are used; nothing in this call verifies the signature.
		SignProperties sigProps = new SignProperties();
		XAdESProcessor proc = new XAdESProcessor(doc, sigProps);
		proc.writeContent(output);
	}

	
	/**
	 * Pobiera informacje o wszystkich podpisach XAdES w dokumencie.
	 * @param doc Dokument z podpisem.
	 * @return Lista informacji o podpisach.
	 * @throws java.io.IOException
	 * @throws pl.pelritec.procertum.exception.PKIException
	 */
	@SuppressWarnings("unchecked")
	public static List<SignatureInfo> getSignatures(Document doc) throws IOException, PKIException
	{
		List<SignatureInfo> siList = new SignatureInfoList();
		SignProperties sigProps = new SignProperties();
		XAdESProcessor proc = new XAdESProcessor(doc, sigProps);

      	// The flag passed to collectSignatures decides which signatures are included; each one is
      	// wrapped in a SignerCertificateFinder, which serves as the SignatureInfo.
      	for (iaik.xml.crypto.xades.XAdESSignature xadesSig : proc.collectSignatures(true))
      	{
      		SignatureInfo si = new SignerCertificateFinder(xadesSig);
      		siList.add(si);
      	}

      	return siList;
	}
	
	/**
	 * Sprawdza, czy obsługiwane są podpisane i niepodpisane atrybuty podpisu
	 * oraz atrybuty danych przez podane obiekty wspierające.
	 * Jeśli wykryje atrybut, którego obsługa nie jest nigdzie zadeklarowana, rzuca wyjątek.
	 * @param sig Obiekt XAdES-Signature do sprawdzenia.
	 * @param sigSupp Obiekt wspierający atrybuty podpisu obsługiwane.
	 * @param dataObjSupp Obiekt wspierający atrybuty danych podpisu obsługiwane.
	 * @throws pl.pelritec.procertum.util.SignatureAttributeSupportException Gdy wykryje atrybut nieobsługiwany przez
	 * podany obiekt wspierający.
	 */
	public static void checkAttrSupport(XAdESSignature sig, SignatureAttrSupport<Class<?>> sigSupp, SignatureAttrSupport<Class<?>> dataObjSupp) 
		throws SignatureAttributeSupportException
	{
		// A null support object skips its group of checks; a null signature is rejected.
		if (sig == null)
			throw new IllegalArgumentException("'sig' mustn't be null");
		
		logger.debug("Sprawdzam czy podpis nie zawiera nieobsługiwanych atrybutów (sygnatura: " + sig.getId() + ")");
			
		if (sigSupp != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Sprawdzam obsługę podpisanych atrybutów podpisu (SignedSignatureProperties)...");
			
			List<Object> signedSigAttrsDesr = SignatureUtil.getSignedPropertyObjects(sig);
			// pomijamy domniemany (implied) SignaturePolicyIdentifier
			List<Class<?>> realSignedSigAttrs = new ArrayList<Class<?>>();
			for (Object attrDesr : signedSigAttrsDesr)
			{
				// An implied policy carries no policy class to check, so it is skipped; an
				// explicit SignaturePolicyIdentifier is still checked and must be declared as
				// supported.
				if (attrDesr instanceof SignaturePolicyIdentifier)
				{
					SignaturePolicyIdentifier spi = (SignaturePolicyIdentifier)attrDesr;
					if (spi.isImplied())	// implied - nie obsługujemy tej klasy
						continue;
				}
				
				realSignedSigAttrs.add(attrDesr.getClass());
			}
			
			
			try
			{
				// Signed signature attributes are checked before data attributes, and then
				// unsigned ones, so the first unsupported attribute in this order is the one
				// reported.
				sigSupp.checkSignedAttr(realSignedSigAttrs.toArray(new Class[]{}));
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzenie obsługi SignedSignatureProperties OK");
			} catch (SignatureAttributeSupportException e)
			{
				logger.warn("Nieobsługiwany podpisany atrybut podpisu (SignedSignatureProperties) w sygnaturze " + sig.getId(),
						e);
				throw e;
			}
		}
		
		if (dataObjSupp != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Sprawdzam obsługę podpisanych atrybutów danych podpisu (SignedDataObjectProperties)...");
			List<Object> signedDataAttrsDesr = SignatureUtil.getSignedDataObjectPropertyObjects(sig);
			List<Class<?>> realSignedDataAttrs = new ArrayList<Class<?>>();
			for (Object attrDesr : signedDataAttrsDesr)
			{
				realSignedDataAttrs.add(attrDesr.getClass());
			}
			
			
			try
			{
				dataObjSupp.checkSignedAttr(realSignedDataAttrs.toArray(new Class[]{}));
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzenie obsługi SignedDataObjectProperties OK");
			} catch (SignatureAttributeSupportException e)
			{
				logger.warn("Nieobsługiwany podpisany atrybut danych podpisu (SignedDataObjectProperties) w sygnaturze " + sig.getId(),
						e);
				throw e;
			}
		}
		
		if (sigSupp != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Sprawdzam obsługę niepodpisanych atrybutów podpisu (UnsignedSignatureProperties)...");
			List<Object> unsignedSigAttrsDesr = SignatureUtil.getUnsignedSignaturePropertyObjects(sig);
			List<Class<?>> realUnsignedSigAttrs = new ArrayList<Class<?>>();
			for (Object attrDesr : unsignedSigAttrsDesr)
			{
				realUnsignedSigAttrs.add(attrDesr.getClass());
			}
			
			
			try
			{
				sigSupp.checkUnsignedAttr(realUnsignedSigAttrs.toArray(new Class[]{}));
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzenie obsługi UnsignedSignatureProperties OK");
			} catch (SignatureAttributeSupportException e)
			{
				logger.warn("Nieobsługiwany niepodpisany atrybut podpisu (UnsignedSignatureProperties) w sygnaturze " + sig.getId(),
						e);
				throw e;
			}
		}
		
		if (dataObjSupp != null)
		{
			if (logger.isDebugEnabled())
				logger.debug("Sprawdzam obsługę niepodpisanych atrybutów danych podpisu (UnsignedDataObjectProperties)...");

			List<Object> unsignedDataAttrsDesr = SignatureUtil.getUnsignedDataObjectPropertyObjects(sig);
			List<Class<?>> realUnsignedDataAttrs = new ArrayList<Class<?>>();
			for (Object attrDesr : unsignedDataAttrsDesr)
			{
				realUnsignedDataAttrs.add(attrDesr.getClass());
			}
			
			
			try
			{
				dataObjSupp.checkUnsignedAttr(realUnsignedDataAttrs.toArray(new Class[]{}));
				if (logger.isDebugEnabled())
					logger.debug("Sprawdzenie obsługi UnsignedDataObjectProperties OK");
			} catch (SignatureAttributeSupportException e)
			{
				logger.warn("Nieobsługiwany niepodpisany atrybut danych podpisu (UnsignedDataObjectProperties) w sygnaturze " + sig.getId(),
						e);
				throw e;
			}
		}
	}
}
