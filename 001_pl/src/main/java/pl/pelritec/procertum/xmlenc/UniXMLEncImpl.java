package pl.pelritec.procertum.xmlenc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.enc.EncryptedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.OutputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.internet.URIUtils;

/**
 * Udostępnia metody szyfrowania i deszyfrowania danych zgodnie ze specyfikacją szyfrowania XML
 */
class UniXMLEncImpl 
implements UniXMLEnc
{
	private static final Logger logger = LoggerFactory.getLogger(UniXMLEncImpl.class);
	
	/**
	 * Tworzy implementację interfejsu {@link pl.pelritec.procertum.util.ReferenceDataSource} na podstawie podanych parametrów
	 * @param uri - adres pod jakim znajdzie się plik, który ma być utworzony
	 * @param stream - strumień, do którego trafią zaszyfrowane dane
	 * @return Instancja interfejsu {@link pl.pelritec.procertum.util.ReferenceDataSource} lub null, gdy nie da się jej utworzyć
	 * @throws IOException Wyjątek zwracany gdy nie uda się utworzyć źródła danych
	 */
	private ReferenceDataSource createReferenceDataSource( URI uri, OutputStream stream )
	throws IOException
	{
		// Builds the data source for cipher content kept apart from the XML package. A stream,
		// when given, always wins over the URI: the URI then only names the reference written into
		// the package. Returns null when there is neither a stream nor a URI, or when the URI
		// scheme is neither supported by URLReferenceDataSource nor "file".
		if( null!=uri )
			logger.debug("Rozpoczęcie tworzenia źródła danych dla URI: "+uri.toString()+" escaped: "+uri.toASCIIString());
		else
			logger.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");
		if( null==stream )
		{
			logger.debug("Nie podano strumienia na dane. Tworzymy źródło danych z lokalizacji");
			if( null!=uri )
			{
				// A URI without a scheme, such as a relative path like "data/out.bin", is treated
				// as a path in the local file system.
				if( null==uri.getScheme() )
				{
					logger.debug("URI lokalizuje plik w lokalnym systemie plików.");
					//Lokalizuje plik w lokalnym systemie plików
					return new FileReferenceDataSource(new File(URIUtils.getFullPath(uri)), URIUtils.getRawFileName(uri));
				}
				else
				{
					// The URL is built from the ASCII form so that non-ASCII characters are
					// percent-escaped, and the same string becomes the reference URI.
					if( URLReferenceDataSource.supportsProtocol(uri) )
					{
						logger.debug("Źródło danych lokalizuje plik zdalny");
						//Lokalizuje plik zdalny
						return new URLReferenceDataSource(new URL(uri.toASCIIString()), uri.toASCIIString());
					}
					else
					{
						logger.debug("Protokół podanego URI ("+uri.getScheme()+") jest nie obsługiwany przez URLReferenceDataSource.");
						// This check runs only after URLReferenceDataSource has declined the
						// scheme, so a "file" URI goes to FileReferenceDataSource only when the
						// URL source does not support it. The scheme is compared case-sensitively,
						// so "FILE" falls through to null.
						if( uri.getScheme().equals("file") )
						{
							logger.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
							return new FileReferenceDataSource(new File(URIUtils.getFullPath(uri)), URIUtils.getRawFileName(uri));
						}
						else
						{
							logger.debug("Protokuł URI nie jest obsługiwany");
						}
						// Callers pass this null on to the processor unchanged, so an unsupported
						// scheme does not raise an error here.
						return null;
					}
				}
			}
			else
			{
				logger.debug("Nie określona lokalizacja");
				return null;
			}
		}
		else
		{
			logger.debug("Tworzymy źródło danych ze strumienia");
			//Tworzymy źródło danych na podstawie podanego strumienia
			if( null==uri )
			{
				logger.debug("Nie podana lokalizacja pliku");
				// With no URI, the reference written into the package is the fixed name
				// "DetachedReference".
				return new OutputStreamReferenceDataSource(stream, "DetachedReference");
			}

			logger.debug("Podana lokalizacja pliku");
			String referenceURI;

			// For a supported protocol the package references the full escaped URI. Otherwise only
			// the raw file name is kept, so the reference is resolved later against a base
			// directory.
			if( URLReferenceDataSource.supportsProtocol(uri) )
			{
				logger.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
				referenceURI = uri.toASCIIString();
			}
			else
			{
				logger.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
				referenceURI = URIUtils.getRawFileName(uri);
			}
			
			return new OutputStreamReferenceDataSource(stream, referenceURI);
		}
	}
	
	/**
	 * Sprawdza czy każda z tożsamości jest dopuszczalna podczas szyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @throws UniXMLEncException
	 * @throws PKIException
	 */
	private void checkReceivers(List<? extends Object> identifiers)
	throws UniXMLEncException, PKIException
	{
		// Valid sets are one or more certificates or public keys, or exactly one symmetric key on
		// its own. Each identifier is checked in list order, and the first rule broken raises the
		// error.
		int symmetricKeyCount = 0;
		// An empty list is rejected here, so every encrypt method fails before any output is
		// written.
		if( 0 == identifiers.size() )
			throw new IllegalArgumentException("Encrypted data receiver identifier list is empty.");
		for( Object identifier : identifiers )
		{
			//Jeżeli tożsamość jest certyfikatem to czy ma uprawnienia do szyfrowania kluczem
			if( identifier instanceof X509Certificate )
			{
				// This check only catches a symmetric key placed earlier in the list. A key placed
				// later is caught by the size check below.
				if( symmetricKeyCount > 0 )
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
				try {
					// A certificate without key-encipherment usage cannot wrap the content key, so
					// the error names its subject and serial number. A CertificateException from
					// reading the usage is rethrown as a PKIException.
					if( !CertificateUsage.isForKeyEncipherment((X509Certificate)identifier) )
						throw new UniXMLEncException(
								PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT,
								CertificateInfoUtil.getSubjectAndSerialNumberString((X509Certificate)identifier)
								);
				} catch (CertificateException e) {
					throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
				}
			}
			//Jeżeli tożsamość jest kluczem publicznym
			else if( identifier instanceof PublicKey )
			{
				if( symmetricKeyCount > 0 )
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
			}
			else if( identifier instanceof PrivateKey )
				throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:"+identifier.getClass().getName());
			//Jeżeli tożsamość jest kluczem symetrycznym
			else if( identifier instanceof Key )
			{
				if( symmetricKeyCount > 0 )
					throw new IllegalArgumentException("Can not specify more than one symmetric key.");
				// Any second identifier, whatever its type or position, makes a symmetric key
				// invalid. So the count check above can only fire if this one is removed.
				if( identifiers.size() > 1 )
					throw new IllegalArgumentException("Can not combine public key and certificate with symmetric key.");
				symmetricKeyCount++;
			}
			else
				throw new IllegalArgumentException("Illegal type of encrypted data receiver identifier:"+identifier.getClass().getName());
		}
	}

	/**
	 * Szyfruje strumień binarny
	 * 
	 * @param dataToEncrypt Strumień z danymi do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param destination Strumień, do którego trafi paczka XMLowa zawierająca zaszyfrowane dane
	 */
	@Override
	public void encryptBinary(InputStream dataToEncrypt, List<? extends Object> identifiers,
			OutputStream destination
			)
	throws IOException, PKIException 
	{
			// Arguments are checked in parameter order, so only the first null one is reported.
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor();
			// A null data source keeps the cipher content inside the XML package rather than in a
			// separate reference.
			processor.encryptBinary(dataToEncrypt,identifiers,null);
			processor.writeTo(destination);
	}

	/**
	 * Szyfruje strumień binarny
	 * 
	 * @param dataToEncrypt Strumień z danymi do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param cipherDestination Strumień, do którego trafia pliki zaszyfrowane
	 * @param destination Strumień, do którego trafi paczka XMLowa zawierająca referencje do plików zaszyfrowanych
	 */
	@Override
	public void encryptBinary( InputStream dataToEncrypt, List<? extends Object> identifiers,
			OutputStream cipherDestination, OutputStream destination
			)
	throws IOException, PKIException 
	{
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==cipherDestination )
				throw new IllegalArgumentException("Parameter cipherDestination is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor();
			// With a null URI the cipher stream is referenced as "DetachedReference".
			processor.encryptBinary(dataToEncrypt,identifiers,createReferenceDataSource(null,cipherDestination));
			processor.writeTo(destination);
	}

	/**
	 * Szyfruje strumień binarny
	 * 
	 * @param dataToEncrypt Strumień z danymi do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param cipherFileURI Adres pod którym zapisane zostaną dane z <i><b>dataToEncrypt</i></b>
	 * @param destination Strumień, do którego trafi paczka XMLowa zawierająca referencje do plików zaszyfrowanych
	 */
	@Override
	public void encryptBinary( InputStream dataToEncrypt, List<? extends Object> identifiers,
			URI cipherFileURI, OutputStream destination
			)
	throws IOException, PKIException 
	{
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==cipherFileURI )
				throw new IllegalArgumentException("Parameter cipherFileURI is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor();
			// This can pass null for an unsupported URI scheme, and the content is then handled as
			// if no separate destination had been given.
			processor.encryptBinary(dataToEncrypt,identifiers,createReferenceDataSource(cipherFileURI,null));
			processor.writeTo(destination);
	}
	
	/**
	 * Szyfruje strumień binarny
	 * 
	 * @param dataToEncrypt Strumień z danymi do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param cipherFileURI Adres pod którym zapisane zostaną dane z <i><b>dataToEncrypt</i></b>
	 * @param cipherDestination Strumień, do którego trafi zaszyfrowana zawartośc po czytniku <i><b>dataToEncrypt</i></b>
	 * @param destination Strumień, do którego trafi paczka XMLowa zawierająca referencje do plików zaszyfrowanych
	 */
	@Override
	public void encryptBinary( InputStream dataToEncrypt, List<? extends Object> identifiers,
			URI cipherFileURI, OutputStream cipherDestination, OutputStream destination
			)
	throws IOException, PKIException 
	{
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==cipherFileURI )
				throw new IllegalArgumentException("Parameter cipherFileURI is null");
			if( null==cipherDestination )
				throw new IllegalArgumentException("Parameter cipherDestination is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor();
			// The stream receives the cipher bytes, and the URI only sets the reference name
			// written into the package.
			processor.encryptBinary(dataToEncrypt,identifiers,createReferenceDataSource(cipherFileURI,cipherDestination));
			processor.writeTo(destination);
	}

	/**
	 * Szyfruje dane XMLowe
	 * 
	 * @param dataToEncrypt Dokument z danymi do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param destination Strumień, do którego trafi paczka zawierająca zaszyfrowane dane
	 */
	@Override
	public void encryptXML( InputStream dataToEncrypt, List<? extends Object> identifiers,
			OutputStream destination
			)
	throws IOException, PKIException 
	{
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(dataToEncrypt);
			processor.encryptDocument(identifiers);
			processor.writeTo(destination);
	}

	/**
	 * Szyfruje dane XMLowe
	 * 
	 * @param dataToEncrypt Dokument z danymi do zaszyfrowania
	 * @param elementsToEncrypt Wskazanie elementów do zaszyfrowania
	 * @param identifiers Lista tożsamości odbiorców
	 * @param destination Strumień, do którego trafi paczka zawierająca zaszyfrowane dane
	 */
	@Override
	public void encryptXML( InputStream dataToEncrypt, String elementsToEncrypt, List<? extends Object> identifiers,
			OutputStream destination
			)
	throws IOException, PKIException 
	{
			if( null==dataToEncrypt )
				throw new IllegalArgumentException("Parameter dataToEncrypt is null");
			if( null==elementsToEncrypt )
				throw new IllegalArgumentException("Parameter elementsToEncrypt is null");
			if( null==identifiers )
				throw new IllegalArgumentException("Parameter identifiers is null");
			if( null==destination )
				throw new IllegalArgumentException("Parameter destination is null");
			//Sprawdzamjadopuszczalność odbiorców
			checkReceivers(identifiers);
			//Szyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(dataToEncrypt);
			processor.encryptElements(elementsToEncrypt, identifiers);
			processor.writeTo(destination);
	}

	/**
	 * Odszyfrowuje element XMLowy
	 * 
	 * @param encryptedData Element z danymi zaszyfrowanymi
	 * @param key Klucz do odszyfrowania elementu
	 * @param dataOutputStream Strumień, do którego wpiszą się dane odszyfrowane
	 */
	@Override
	public void decryptXML( InputStream encryptedData, Key key, OutputStream dataOutputStream )
	throws IOException, UniXMLEncException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			if( null==dataOutputStream )
				throw new IllegalArgumentException("Parameter destination is null");
			//Deszyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			// Detached references are resolved against the current working directory as a file
			// URI, for example "file:/home/app/".
			processor.decryptAll(key,(new File(".")).toURI().toString());
			processor.writeTo(dataOutputStream);
				return;
	}
	
	/**
	 * Odszyfrowuje element XMLowy.
	 *
	 * @param encryptedData Strumień z danymi do odszyfrowania
	 * @param id Atrybut Id elementu do odszyfrowania
	 * @param key Klucz do odszyfrowania elementu
	 * @param dataOutputStream Strumień, do którego wpiszą się dane odszyfrowane
	 */
	@Override
	public void decryptXML(InputStream encryptedData, String id, Key key, OutputStream dataOutputStream)
	throws IOException, UniXMLEncException, PKIException
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==id )
				throw new IllegalArgumentException("Parameter id is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			if( null==dataOutputStream )
				throw new IllegalArgumentException("Parameter destination is null");
			//Deszyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			// Only the element whose Id attribute matches is decrypted. The rest of the document
			// is written out unchanged.
			processor.decryptElement(key,id,(new File(".")).toURI().toString());
			processor.writeTo(dataOutputStream);
	}

	/**
	 * Deszyfruje dane binarne
	 * 
	 * @param encryptedData Strumień z danymi do odszyfrowania
	 * @param key Klucz do odszyfrowania elementu
	 * @param dataOutputStream Strumień, do którego wpiszą się dane odszyfrowane
	 */
	@Override
	public void decryptBinary(InputStream encryptedData, Key key, OutputStream dataOutputStream)
	throws IOException, UniXMLEncException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			if( null==dataOutputStream )
				throw new IllegalArgumentException("Parameter destination is null");
			//Deszyfrowanie
			org.apache.commons.io.IOUtils.copy(
					new XmlEncProcessor(encryptedData).decryptBinary(key, (InputStream)null,(new File(".")).toURI().toString()),
					dataOutputStream
					);
				return;
	}
	
	/**
	 * Deszyfruje dane binarne, rozwiązując referencje względem katalogu <i><b>baseDir</i></b>
	 * 
	 * @param encryptedData Strumień z danymi do odszyfrowania
	 * @param baseDir Katalog bazowy dla referencji do danych zaszyfrowanych
	 * @param key Klucz do odszyfrowania elementu
	 * @param dataOutputStream Strumień, do którego wpiszą się dane odszyfrowane
	 */
	@Override
	public void decryptBinary( InputStream encryptedData, String baseDir, Key key, OutputStream dataOutputStream )
	throws IOException, UniXMLEncException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==baseDir )
				throw new IllegalArgumentException("Parameter baseDir is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			if( null==dataOutputStream )
				throw new IllegalArgumentException("Parameter destination is null");
			//Deszyfrowanie
			org.apache.commons.io.IOUtils.copy(
					new XmlEncProcessor(encryptedData).decryptBinary(key, (InputStream)null, (new File(baseDir)).toURI().toString()),
					dataOutputStream
					);
				return;
	}

	/**
	 * Deszyfruje dane binarne, których zaszyfrowana zawartość podana jest w osobnym strumieniu
	 * 
	 * @param encryptedData Strumień z danymi do odszyfrowania
	 * @param cipherData Strumień z zaszyfrowaną zawartością
	 * @param key Klucz do odszyfrowania elementu
	 * @param dataOutputStream Strumień, do którego wpiszą się dane odszyfrowane
	 */
	@Override
	public void decryptBinary( InputStream encryptedData, InputStream cipherData, Key key, OutputStream dataOutputStream )
	throws IOException, UniXMLEncException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==cipherData )
				throw new IllegalArgumentException("Parameter cipherData is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			if( null==dataOutputStream )
				throw new IllegalArgumentException("Parameter destination is null");
			//Deszyfrowanie
			org.apache.commons.io.IOUtils.copy(
					new XmlEncProcessor(encryptedData).decryptBinary(key, cipherData, (new File(".")).toURI().toString()),
					dataOutputStream
					);
				return;
	}
	
	/**
	 * Deszyfruje wszystkie zaszyfrowane dane.
	 * 
	 * @param encryptedData Dane zaszyfrowane
	 * @param key Klucz do odszyfrowania elementu
	 * @return Lista odszyfrowanych danych
	 */
	@Override
	public List<InputStream> getDecryptedData(InputStream encryptedData, Key key)
	throws IOException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			//Deszyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			// Unlike the other decrypt methods, this one returns the streams and copies nothing.
			// Reading and closing them is left to the caller.
			return processor.getAllDecryptedData(key, (new File(".")).toURI().toString());
	}

	/**
	 * Deszyfruje element o podanym Id.
	 * 
	 * @param encryptedData Dane zaszyfrowane
	 * @param id Atrybut Id elementu do odszyfrowania
	 * @param key Klucz do odszyfrowania elementu
	 * @return Deszyfrowany element/dodkument  
	 */
	@Override
	public InputStream getDecryptedData(InputStream encryptedData, String id, Key key)
	throws IOException, UniXMLEncException, PKIException 
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			if( null==id )
				throw new IllegalArgumentException("Parameter id is null");
			if( null==key )
				throw new IllegalArgumentException("Parameter key is null");
			//Deszyfrowanie
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			// No base URI is passed here, unlike in the other decrypt methods.
			return processor.getDecryptedElement(key, id);
	}

	/**
	 * Pobiera listę id zaszyfrowanych elementów
	 * 
	 * @param encryptedData Dokument z zaszyfrowanym elementami
	 * @return Lista id elementów
	 * @throws PKIException
	 * @throws IOException
	 */
	@Override
	public List<String>	getEncryptedDataElementIds( InputStream encryptedData )
	throws IOException, PKIException
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			return processor.getEncryptedDataIds();
	}
	
	/**
	 * Pobiera listę zaszyfrowanych elementów
	 * 
	 * @param encryptedData Dokument z zaszyfrowanymi elementami
	 * @return Lista zaszyfrowanych elementów
	 * @throws PKIException
	 * @throws IOException
	 */
	@Override
	public List<EncryptedDataInfo>	getEncryptedDataElements( InputStream encryptedData )
	throws IOException, PKIException
	{
			if( null==encryptedData )
				throw new IllegalArgumentException("Parameter encryptedData is null");
			XmlEncProcessor processor = new XmlEncProcessor(encryptedData);
			List<EncryptedDataInfo> result	= new ArrayList<EncryptedDataInfo>();
			// Each EncryptedData element is wrapped in document order, and an empty list is
			// returned when the document holds none.
			for( EncryptedData element : processor.getEncryptedDataList() )
			{
				result.add(new UniXMLEncEncryptedDataInfo(element));
			}
			return result;
	}
}
