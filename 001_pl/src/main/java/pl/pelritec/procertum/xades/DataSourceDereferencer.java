package pl.pelritec.procertum.xades;

import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Klasa do pobierania danych z odwołań zdefiniowanych w podpisie.
 * <p>
 * Klasa umożliwia pobieranie danych z danych referencji wskazywanych
 * przez atrybut URI.
 * <p>
 * Dla URI, dla których zarejestrowano {@link ReferenceDataSource}, dane są pobierane
 * z tego źródła. Pozostałe odwołania obsługuje domyślne pobieranie
 * {@link iaik.xml.crypto.utils.URIDereferencerImpl}.
 */
class DataSourceDereferencer extends URIDereferencerImpl{
	
	/** Logger */
	private static final Logger logger = 
		LoggerFactory.getLogger(DataSourceDereferencer.class);

	
	/** Mapa URI do odpowiadającego im źródła danych */
	private HashMap<String,ReferenceDataSource> dataSources;
	
	/**
	 * Utwórz nowe pobieranie danych
	 */
	public DataSourceDereferencer(){
		this.dataSources = new HashMap<String, ReferenceDataSource>();
	}

	/**
	 * Zarejestruj rozwiązywanie dla danego URI
	 * @param uri URI
	 * @param ds źródło danych
	 */
	public void registerDataSource(String uri, ReferenceDataSource ds){
		logger.debug("Dodawanie referencji '{}'", uri);
		// A second registration under the same URI replaces the earlier source.
		this.dataSources.put(uri, ds);
	}
	
	

	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext xmlCryptoContext) throws URIReferenceException {
		// Data for a URI registered through registerDataSource always comes from that source. Any
		// other URI is resolved by the IAIK default dereferencer.
		logger.debug("Pobieranie danych wskazywanych przez URI: '{}'", uriReference.getURI());
		Data data;
		// The lookup matches the exact URI string. A reference is only redirected if it was
		// registered with identical text, including any leading "#".
		ReferenceDataSource ds = this.dataSources.get(uriReference.getURI());
		
		if (null == ds){
			logger.debug("Dane pobierane z domyślnego źródła danych");
			data = super.dereference(uriReference, xmlCryptoContext);
		} else {
			logger.debug("Dane pobierane z przekazanego przez wywołującego źródła danych");
			try {
				// An I/O failure in the source is wrapped in URIReferenceException, which is the
				// only checked exception dereference may throw.
				data = new OctetStreamData(ds.getInputStream());
			} catch (IOException e) {
				throw new URIReferenceException(e);
			}
		}
		return data;
	}
	
}
