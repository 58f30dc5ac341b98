/*
 * Creates, extends, countersigns, validates and verifies XAdES signatures for data given as
 * streams, URIs or prepared ReferenceDataSource objects. Each public method checks its arguments,
 * turns its inputs into ReferenceDataSource objects through createDataSource or createDataSources,
 * and passes them to one private worker. The signing workers (signDocument,
 * addSignatureToDocument, counterSignDocument) build a certification path, check it against a
 * policy and drive XAdESProcessor. The checking workers (validateWithSources, validateDocument,
 * verifyWithSources, verifyDocument) drive a verifier obtained from ValidatorFactory. Four static
 * default policies are loaded lazily from classpath resources and shared by every instance. The
 * per-instance signaturePolicy, signProperties and verifyProperties are set through setters and
 * read by every later operation on that instance.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.ByteArrayReferenceDataSource;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.InputStreamReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.util.key.KeyUtils;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.transport.HttpTransport;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Implementacja rozszerzenia XAdES standardu podpisu XMLDSig.
 */
class UniXAdESImpl implements UniXAdES
{

	/** tablica uzywanych schemat podawanych jako protokol w adresie URI odwolujacym sie do zrodla danych do podpisania. */
	private final String[] allowedSchemes = new String[]{"http", "https"};
	
	/** ścięzka do domyślnego pliku konfiguracyjnego dla podpisu kwalifikowanego */
	private static final String SIGNING_QUALIFIED_POLICY_PATH = "policy/default_signing_qualified.xml";
	
	/** ścięzka do domyślnego pliku konfiguracyjnego dla podpisu niekwalifikowanego */
	private static final String SIGNING_POLICY_PATH = "policy/default_signing.xml";
	
	/** ścięzka do domyślnego pliku konfiguracyjnego dla weryfikacji podpisu kwalifikowanego */
	private static final String VERIFICATION_QUALIFIED_POLICY_PATH = "policy/default_bes_verification_qualified.xml";
	
	/** ścięzka do domyślnego pliku konfiguracyjnego dla weryfikacji podpisu niekwalifikowanego */
	private static final String VERIFICATION_POLICY_PATH = "policy/default_bes_verification.xml";
	
	/** Domyślna polityka dla  podpisu kwalifikowanego*/
	private static XMLSignaturePolicy qualifiedSigningPolicy = null;
	
	/** Domyślna polityka podpisu niekwalifikowanego */
	private static XMLSignaturePolicy signingPolicy = null;
	
	/** Domyślna polityka weryfikacji podpisu kwalifikowanego */
	private static XMLSignaturePolicy qualifiedVerificationPolicy = null;
	
	/** Domyślna polityka weryfikacji podpisu niekwalifikowanego */
	private static XMLSignaturePolicy verificationPolicy = null;
	
	/**
	 * Shared by all instances. Only the policy loaders and a few signing and countersigning
	 * methods log through it; policy details are logged only when debug is enabled.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(UniXAdESImpl.class);

	/** polityka używana przy operacjach podpisu i kontrasygnowania podpisu */
	private XMLSignaturePolicy signaturePolicy = null;
	
	/** Wlasciwosci operacji podpisu */
	private SignProperties signProperties = new SignProperties();
	
	/** Wlasciwosci operacji weryfikacji */
	private VerifyProperties verifyProperties = new VerifyProperties();

	
	/**
	 * Laduje z zasobow domyslna polityke wykonywania podpisu (kwalifikowanego lub niekwalifikowanego).
	 * Wczytana polityka jest zapamietywana i zwracana przy kolejnych wywolaniach.
	 * @param qualified czy polityka dotyczy podpisu kwalifikowanego
	 * @return parametry polityki wykonywania podpisu
	 * @throws UniXAdESException
	 */
	XMLSignaturePolicy loadSigningPolicy(boolean qualified) throws UniXAdESException 
    {
		// Returns the default signing policy for the given flag, caching it in a static field. The
		// resource is parsed only on the first call that finds the field null. If parsing throws,
		// the field stays null, so the next call tries to load the resource again rather than
		// reusing a broken value.
		XMLSignaturePolicy policy;
		if(true == qualified) 
		{
			// Lazy load: a non-null static field means an earlier call on this or another instance
			// already parsed the qualified policy.
			if(null == qualifiedSigningPolicy) 
			{	
				// The path is resolved against the classpath root through this class's class
				// loader, so the policy XML has to be packaged with the library under the policy
				// directory.
				InputStream is = getClass().getClassLoader().getResourceAsStream(SIGNING_QUALIFIED_POLICY_PATH);
				try
				{
					// The static field is assigned only after the constructor returns normally, so
					// a failed parse never leaves a half-built policy in the cache.
					qualifiedSigningPolicy = new XMLSignaturePolicy(is);
				}
				catch(Exception ex) 
				{
					LOGGER.error("Błąd podczas ustawiania polityki podpisu", ex);
					// Every failure while building the policy is reported under one error code,
					// with the original exception kept as the cause.
					throw new UniXAdESException(ex, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			} 
			// From here on both branches share the same logging and return code, so the debug
			// output is identical for qualified and non-qualified policies.
			policy = qualifiedSigningPolicy;
		} else 
		{
			if(null == signingPolicy) 
			{
				InputStream is = getClass().getClassLoader().getResourceAsStream(SIGNING_POLICY_PATH);
				try
				{
					signingPolicy = new XMLSignaturePolicy(is);
				}
				catch(Exception ex) 
				{
					LOGGER.error("Błąd podczas ustawiania polityki podpisu", ex);
					throw new UniXAdESException(ex, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			policy = signingPolicy;
		}
		// The XAdESPolicyInfo wrapper is built only when debug logging is on. This avoids reading
		// the policy URL and identifier on normal runs.
		if(LOGGER.isDebugEnabled())
		{
			PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			try
			{
				LOGGER.debug("Ustawiono politykę podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
			} catch(PKIException pEx)
			{
				// A PKIException from reading the policy URL or identifier is only logged. The
				// already loaded policy is still returned, so a logging problem never stops a
				// signing operation.
				LOGGER.error("", pEx);
			}
		}
		return policy;
	}

	/**
	 * Same lazy, per-flag caching as loadSigningPolicy, but for the verification resources. The
	 * method is synchronized on this instance, while the cache fields it fills are static and
	 * shared by all instances.
	 */
	synchronized XMLSignaturePolicy loadVerificationPolicy(boolean qualified) throws UniXAdESException
	{
		XMLSignaturePolicy policy;
		if(true == qualified) 
		{
			if(qualifiedVerificationPolicy == null) 
			{	
				// The qualified and non-qualified verification policies come from two separate
				// resources and are cached separately. Loading one never loads the other.
				InputStream is = getClass().getClassLoader().getResourceAsStream(VERIFICATION_QUALIFIED_POLICY_PATH);
				try
				{
					// As with the signing cache, the field is set only on success, so a failing
					// resource is retried on every call.
					qualifiedVerificationPolicy = new XMLSignaturePolicy(is);
				}
				catch(Exception ex) 
				{
					LOGGER.error("Błąd podczas ustawiania polityki weryfikacji podpisu", ex);
					throw new UniXAdESException(ex, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			} 
			// The qualified flag passed by verifyDocument and verifyWithSources is the only thing
			// that selects between the two verification policies.
			policy = qualifiedVerificationPolicy;
		} else
		{
			if(verificationPolicy == null) 
			{
				InputStream is = getClass().getClassLoader().getResourceAsStream(VERIFICATION_POLICY_PATH);
				try
				{
					verificationPolicy = new XMLSignaturePolicy(is);
				}
				catch(Exception ex) 
				{
					LOGGER.error("Błąd podczas ustawiania polityki weryfikacji podpisu", ex);
					throw new UniXAdESException(ex, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
				}
			}
			policy = verificationPolicy;
		}
		// Debug-only description of the chosen policy. Its PKIException is swallowed after logging
		// so that verification can proceed.
		if(LOGGER.isDebugEnabled())
		{
			PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			try
			{
				LOGGER.debug("Ustawiono politykę weryfikacji podpisu: " + policyInfo.getPolicyURL() + " (" + policyInfo.getPolicyId() + ")");
			} catch(PKIException pEx)
			{
				LOGGER.error("", pEx);
			}
		}
        return policy;
    }

	/**
	 * Opens the data behind a URI. For an http or https scheme the whole response body is
	 * downloaded into memory and wrapped in a ByteArrayInputStream. For any other scheme, or no
	 * scheme, the URI's path is opened as a local file. The caller is responsible for closing the
	 * returned stream.
	 */
	private InputStream openInputStream(URI uri) throws UnknownHostException, MalformedURLException, IOException, URISyntaxException 
	{
		InputStream input = null;
        // Arrays.binarySearch is correct only while allowedSchemes stays sorted. The array holds
        // "http" then "https", which is in ascending order. The match is case-sensitive, so a
        // scheme of "HTTP" or "ftp" returns a negative index and falls through to the file branch.
        if(uri.getScheme() != null && Arrays.binarySearch(allowedSchemes,uri.getScheme()) >= 0) 
        {
        	// HttpTransport.doGET returns the full body as a byte array, so the data is held
        	// entirely in memory before it is read.
        	byte[] buffer = HttpTransport.doGET(new URL(uri.toString()));
        	input = new ByteArrayInputStream(buffer);
        }
        else 
        {
            // Only the path component is used here. For a URI such as file:/data/doc.xml, the path
            // /data/doc.xml is opened and the scheme is ignored.
            String path = uri.getPath();
        	input = new FileInputStream(path);
        }
		return input;
	}
	
	/**
	 * Chooses a ReferenceDataSource implementation from the combination of a location (URI) and an
	 * optional data stream. A stream always takes precedence as the data source. The URI then only
	 * supplies the reference name. Without a stream, the URI must locate the data itself. Every
	 * branch that returns also sets elementsToSign and the binary flag, so callers get a fully
	 * configured source. The usebyteArray flag selects between the byte-array and the
	 * stream-backed implementation.
	 */
	private ReferenceDataSource createDataSource(URI fileToSignURI, InputStream dataToSignInput, SignatureType signatureType, String elementsToSign, boolean binary, boolean verification, boolean usebyteArray) throws IOException
	{
	    ReferenceDataSource dataSource = null;
	    if (null != fileToSignURI)
	    {
	    	// Logs the URI both as given and in its escaped ASCII form, which is the form the URL
	    	// branches below use.
	    	LOGGER.debug("Rozpoczęcie tworzenia źródła danych dla URI: " + fileToSignURI.toString() + " escaped: " + fileToSignURI.toASCIIString());	
	    }
	    else
	    {
	    	LOGGER.debug("Rozpoczęcie tworzenia źródła danych bez podanej lokalizacji");	
	    }
	    // No stream was supplied, so the data has to be read from the location described by the
	    // URI.
	    if (null == dataToSignInput)
	    {
	    	LOGGER.debug("Nie podano strumienia z danymi. Tworzymy źródło danych z lokalizacji");
	    	
	        if (null != fileToSignURI)
	        {
	            // A URI without a scheme, such as a plain relative path, is treated as a local
	            // file. URIUtils supplies both the full path to open and the raw file name
	            // recorded as the reference.
	            if (null == fileToSignURI.getScheme()) 
	            {
	            	LOGGER.debug("URI lokalizuje plik w lokalnym systemie plików");
	                dataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
	                dataSource.setElementsToSign(elementsToSign);
	                dataSource.setBinary(binary);
	            }
	            else if(URLReferenceDataSource.supportsProtocol(fileToSignURI))
	            {
	    			LOGGER.debug("Żródło danych pobiera dane ze zdalnego pliku");
	                // The escaped ASCII form of the URI is used both to build the URL and as the
	                // reference string, so the reference in the signature matches the address that
	                // was actually fetched.
	                dataSource = new URLReferenceDataSource(new URL(fileToSignURI.toASCIIString()), fileToSignURI.toASCIIString(), signatureType);
	                dataSource.setElementsToSign(elementsToSign);
	                dataSource.setBinary(binary);
	            }
	            else
	            {
	            	
	                LOGGER.debug("Protokół podanego URI (" + fileToSignURI.getScheme() + ") nie jest obsługiwany przez URLReferenceDataSource");
	                
	                // Reached only for schemes that URLReferenceDataSource does not support.
	                // Because supportsProtocol is tested first, a "file" URI reaches this fallback
	                // only if URLReferenceDataSource rejects that scheme. The comparison is
	                // case-sensitive, so "FILE" ends in the exception below.
	                if (fileToSignURI.getScheme().equals("file"))
	                {
	            		LOGGER.debug("Protokuł URI to file (używamy FileReferenceDataSource)");
	                    dataSource = new FileReferenceDataSource(new File(URIUtils.getFullPath(fileToSignURI)), URIUtils.getRawFileName(fileToSignURI), signatureType);
	                    dataSource.setElementsToSign(elementsToSign);
	                    dataSource.setBinary(binary);
	                }
	                else
	                {
	                    // Any other unsupported scheme is rejected with an unchecked exception
	                    // before any data is read.
	                    throw new IllegalArgumentException("Protokuł URI nie jest obsługiwany");	                	
	                }	                

	            }
	        }
	        else
	        {
	            // A null stream together with a null URI gives nothing to read, so the method
	            // fails immediately instead of returning a null source.
	            throw new IllegalArgumentException("Nie została określona lokalizacja określona lokalizacja");
	        }
	    }
	    else
	    {
	    	LOGGER.debug("Tworzymy źródło danych ze strumienia");
	    	
	        // With a stream but no URI, the reference has no location. The signing branch below
	        // names it with the fixed string "DetachedReference".
	        if (null == fileToSignURI)
	        {
	        	LOGGER.debug("Nie podana lokalizacja pliku");
	        	
	        	// The verification flag selects constructors that take the data stream as their
	        	// second argument and no SignatureType. In that branch the usebyteArray flag picks
	        	// between the two classes the opposite way round from the signing branch below.
	        	if(true == verification)
	        	{
		    		LOGGER.debug("Tworzymy źródło danych do użycia podczas weryfikacji");
	        		if(true == usebyteArray)
	        		{
	        			dataSource = new InputStreamReferenceDataSource("", dataToSignInput);	        			
	        		}
	        		else
	        		{
	        			dataSource = new ByteArrayReferenceDataSource("", dataToSignInput);
	        		}
	        		dataSource.setElementsToSign(elementsToSign);
	        		dataSource.setBinary(binary);
	        	}
	        	else
	        	{
		    		LOGGER.debug("Tworzymy źródło danych do użycia podczas podpisu");
	        		if(true == usebyteArray)
	        		{
	        			// Every stream-only signing source gets the same reference name,
	        			// "DetachedReference", whichever implementation usebyteArray selects.
	        			dataSource = new ByteArrayReferenceDataSource(dataToSignInput, "DetachedReference", signatureType);	        			
	        		}
	        		else
	        		{
	        			dataSource = new InputStreamReferenceDataSource(dataToSignInput, "DetachedReference", signatureType);
	        		}
	        		dataSource.setElementsToSign(elementsToSign);
	        		dataSource.setBinary(binary);
	        	}
	        }
	        else
	        {
	        	LOGGER.debug("Podana lokalizacja pliku");
	        	
	            // With both a stream and a URI, the data comes from the stream, and the URI only
	            // decides what name is written as the reference.
	            String referenceURI;
	            // For a protocol that URLReferenceDataSource supports, the full escaped URI is
	            // recorded. For anything else, such as a scheme-less path, only the raw file name
	            // from URIUtils is recorded, so the directory part does not appear in the
	            // reference.
	            if(URLReferenceDataSource.supportsProtocol(fileToSignURI))
	            {
	            	LOGGER.debug("Pole ReferenceURI źródła danych zawiera kompletne URI");
	                referenceURI = fileToSignURI.toASCIIString();
	            }
	            else
	            {
	            	LOGGER.debug("Pole ReferenceURI źródła danych zawiera nazwę pliku");
	                referenceURI = URIUtils.getRawFileName(fileToSignURI);
	            }
	            if(true == usebyteArray)
        		{
        			dataSource = new ByteArrayReferenceDataSource(dataToSignInput, referenceURI, signatureType);	        			
        		}
        		else
        		{
        			dataSource = new InputStreamReferenceDataSource(dataToSignInput, referenceURI, signatureType);
        		}
	            dataSource.setElementsToSign(elementsToSign);
	            dataSource.setBinary(binary);
	        }
	    }
	    // Every path that does not throw assigns dataSource, so the result is never null.
	    return dataSource; 
	}
	
	/**
	 * Weryfikuje dokument XAdES
	 * @param signatureId identyfikator weryfikowanego podpisu
	 * @param signature podpis
	 * @param localDir katalog bazowy
	 * @param signedDocument podpisany dokument
	 * @throws IOException
	 * @throws UniXAdESException
	 * @throws UniXAdESVerifyException
	 */
	private void validateDocument(String signatureId,InputStream signature, String localDir, InputStream signedDocument) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		// Validation without a validation data format. The verifier is created with a null format,
		// and the checks run with qualified set to false and a null policy. Nothing is written
		// back; the outcome is reported only through the declared exceptions. The signed data
		// arrives as a single stream.
		XAdESSignatureVerifier2 xadesVerifier = ValidatorFactory.create(null, signature, getVerifyProperties());
		ReferenceDataSource dataSource;
		// When the parsed document holds more than one signature, the data stream is wrapped in
		// ByteArrayReferenceDataSource; with zero or one signature, InputStreamReferenceDataSource
		// is used. The signature stream has already been consumed by ValidatorFactory.create at
		// this point.
		if(xadesVerifier.getSignatures().size() > 1 )
		{
			dataSource = new ByteArrayReferenceDataSource(signedDocument);
		}
		else
		{
			dataSource = new InputStreamReferenceDataSource(signedDocument);
		}
		// A null signatureId means every signature in the document is checked. Otherwise only the
		// signature with that identifier is checked.
		if(null == signatureId)
		{
			xadesVerifier.verifyAllSignatures(localDir, false, null, dataSource );
		}
		else
		{
			xadesVerifier.verifySignature(signatureId, localDir, false, null, dataSource);
		}
	}
	
	private void validateWithSources(String signatureId, InputStream inSignature, String localDir, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		// Like validateDocument, but the caller supplies ready data sources. An empty varargs
		// array is passed straight through, for example when only the signature stream was given.
		XAdESSignatureVerifier2 xadesVerifier = ValidatorFactory.create(null,inSignature, getVerifyProperties());
		if(null == signatureId)
		{
			// The false and null arguments mean validation runs without the qualified flag and
			// without a verification policy.
			xadesVerifier.verifyAllSignatures(localDir, false, null, dataSources);
		}
		else
		{
			xadesVerifier.verifySignature(signatureId, localDir, false, null, dataSources);			
		}
	}

	/**
	 * Verifies against a loaded verification policy and then writes the verifier's document,
	 * possibly extended to the requested format, to outSignature. Precondition: format must be
	 * non-null, because format.equals is called on it. Every public caller checks this before
	 * calling.
	 */
	private void verifyDocument(String signatureId, InputStream inSignature, String localDir, ValidationDataFormat format, boolean qualified, OutputStream outSignature, InputStream signData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		XAdESSignatureVerifier2 xadesVerifier = ValidatorFactory.create(format,inSignature, getVerifyProperties());
		ReferenceDataSource dataSource;
		// The byte-array source is chosen when there are several signatures or when the requested
		// format is XADES_A. For example, one signature with a non-XADES_A format selects the
		// stream source, and two signatures with any format select the byte-array source.
		if(xadesVerifier.getSignatures().size() > 1 || format.equals(ValidationDataFormat.XADES_A))
		{
			dataSource = new ByteArrayReferenceDataSource(signData);
		}
		else
		{
			dataSource = new InputStreamReferenceDataSource(signData);
		}		
        // The qualified flag chooses both the cached verification policy and the qualified mode
        // passed to the verifier, so both always agree.
        XMLSignaturePolicy policy = loadVerificationPolicy(qualified);
        // weryfikacja 
		if(null == signatureId)
		{
			xadesVerifier.verifyAllSignatures(localDir, qualified, policy, dataSource);
		}
		else
		{
			xadesVerifier.verifySignature(signatureId, localDir, qualified, policy, dataSource);
		}

		// The output is written only after verification returns normally. If verification throws,
		// this method writes nothing to outSignature.
		xadesVerifier.writeDocument(outSignature);
	}
	
	private void verifyWithSources(String signatureId, InputStream inSignature, String localDir, ValidationDataFormat format, boolean qualified, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException 
	{
        // The policy is loaded before the verifier is created, so a broken policy resource fails
        // the call before the signature stream is read.
        XMLSignaturePolicy policy = loadVerificationPolicy(qualified);
        // weryfikacja 
        XAdESSignatureVerifier2 xadesVerifier = ValidatorFactory.create(format,inSignature, getVerifyProperties());
		if(null == signatureId)
		{
			xadesVerifier.verifyAllSignatures(localDir, qualified, policy, dataSources);
		}
		else
		{
			xadesVerifier.verifySignature(signatureId, localDir, qualified, policy, dataSources);
		}
		// As in verifyDocument, the document reaches outSignature only when every requested
		// signature has passed verification without an exception.
		xadesVerifier.writeDocument(outSignature);
	}
		
	/**
	 * Shared worker for every new-signature entry point. It picks a policy, resolves the signer's
	 * certification path, checks that path against the policy and the qualified flag, and only
	 * then builds the XAdES signature over the data sources and writes it to outSignature. The
	 * elementsToSign argument is not read here; element selection travels inside each data source.
	 */
	private void signDocument(boolean qualified, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, 	ReferenceDataSource... dataSources) throws IOException,	UniXAdESException, PKIException
	{
        // A policy set through setSignaturePolicy takes precedence. Otherwise the default loaded
        // with qualified=false is used, whatever the qualified flag of this call. The flag itself
        // is passed on separately to the certificate check and the processor.
        XMLSignaturePolicy policy = signaturePolicy != null ? signaturePolicy : loadSigningPolicy(false);
			
        try
        {
            // The certification path is built from the certificate store manager singleton, so the
            // result depends on the certificates that store can reach.
            CertificationPath cp = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(x509Certificate);
            
            // The policy check runs before any signing work, so a certificate rejected by the
            // policy produces no output.
            XAdESPolicyChecker.checkSignerCertificate(policy, cp, qualified);
            
            if(LOGGER.isDebugEnabled())
            {
	            if(qualified)
	            {
	            	LOGGER.debug("Tworzenie podpisu kwalifikowanego.");
	            }
	            else
	            {
		            LOGGER.debug("Tworzenie podpisu niekwalifikowanego.");	            	
	            }
            }
            
            // The processor receives the instance's current signProperties. A change made through
            // setSignProperties affects all later signatures created by this object.
            XAdESProcessor xadesPrcessor = new XAdESProcessor(cp, privateKey, policy, qualified, signProperties, dataSources);
            xadesPrcessor.writeTo(outSignature);
        }
        catch(UnknownHostException eh)
        {
        	// Only an UnknownHostException raised inside this block is converted to a PKIException
        	// with the EXTERNAL_EXCEPTION code and the exception's class name. Other exceptions
        	// propagate unchanged.
        	throw new PKIException(eh, PKIErrorCode.EXTERNAL_EXCEPTION, eh.getClass().getName());
        }
	}
	
	private void addSignatureToDocument(boolean qualified, InputStream signature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniCertificateStoreManagerException, UniTSTException, UniXAdESException, PKIException
	{
        // Adds a parallel signature to an existing XAdES document. The policy choice and the
        // certificate check match signDocument. Here the processor is built from the existing
        // signature stream, and the new signature is added with localDir as the base directory for
        // resolving references. An empty dataSources array is allowed and is passed through
        // unchanged.
        XMLSignaturePolicy policy = signaturePolicy != null ? signaturePolicy : loadSigningPolicy(false);
        CertificationPath cp = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(x509Certificate);
        XAdESPolicyChecker.checkSignerCertificate(policy, cp, qualified);
        // The existing document is parsed first. The certificate and policy checks above have
        // already run, so a rejected signer never causes the input stream to be read.
        XAdESProcessor xadesPrcessor = new XAdESProcessor(signature, signProperties);
        xadesPrcessor.addSignature(localDir, cp, privateKey, policy, qualified, dataSources);
        xadesPrcessor.writeTo(outSignature);
	}

	private void counterSignDocument(boolean qualified, InputStream signature, String signatureId, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniX509Exception, UniCertificateStoreManagerException, UniXAdESException, PKIException
	{
        // Countersigning uses the same policy choice and certificate check as the other signing
        // workers, then parses the existing document.
        XMLSignaturePolicy policy = signaturePolicy != null ? signaturePolicy : loadSigningPolicy(false);
        CertificationPath cp = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(x509Certificate);
        XAdESPolicyChecker.checkSignerCertificate(policy, cp, qualified);
        XAdESProcessor xadesPrcessor = new XAdESProcessor(signature, signProperties);
        // Without an identifier, the addSignature overload that takes no identifier is used. With
        // an identifier, the countersignature is attached to that specific signature.
        if(null == signatureId)
        {
        	xadesPrcessor.addSignature(cp, privateKey, policy, qualified);
        }
		else
		{	
			xadesPrcessor.addSignature(signatureId, cp, privateKey, policy, qualified);
		}
        xadesPrcessor.writeTo(outSignature);
	}
	
	/**
	 * Creates a non-qualified signature over a list of references. The certificate is null-checked
	 * before its public key is read for the key-pair check, so the check order matters. Null and
	 * empty reference lists are both rejected. The per-reference rules (at most one ENVELOPED
	 * reference, no ENVELOPED or filtered binary data) are enforced in createDataSources.
	 */
	@Override
	public void sign(X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, Reference... references) throws IOException, PKIException
	{
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		// KeyUtils.isKeyPair compares the private key with the certificate's public key. A
		// mismatch fails here, before any data source is opened.
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == references)
		{
			throw new IllegalArgumentException("Parameter references is null");
		}
		if(0 == references.length)
		{
			throw new IllegalArgumentException("Parameter references is empty");
		}
		// The elementsToSign argument is null because each Reference carries its own element
		// selection into its data source.
		signDocument(false, null, x509Certificate, privateKey, outSignature, createDataSources(references));
    }
	
	/**
	 * Qualified variant of sign(references). The checks are the same; the only difference is
	 * qualified=true passed to signDocument, which makes the certificate check and the processor
	 * work in qualified mode.
	 */
	@Override
	public void signQualified(X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, Reference... references) throws IOException, PKIException
	{
    	if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == references)
		{
			throw new IllegalArgumentException("Parameter references is null");
		}
		if(0 == references.length)
		{
			throw new IllegalArgumentException("Parameter references is empty");
		}
		signDocument(true, null, x509Certificate, privateKey, outSignature, createDataSources(references));
    }
	
	/**
	 * Adds a non-qualified parallel signature. Unlike the addSignXML overloads, this one requires
	 * an explicit localDir and rejects null for it. The dataSources array itself is not
	 * null-checked and is passed on as given.
	 */
	@Override
	public void addSign(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Qualified counterpart of addSign. The same null and key-pair checks apply, and localDir is
	 * required.
	 */
	@Override
	public void addSignQualified(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
	}
	
	/**
	 * Validates all signatures, resolving references against the current directory ".". The
	 * dataSources array must be non-null, but an empty array is accepted.
	 */
	@Override
	public void validate(InputStream inSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	
        validateWithSources(null, inSignature, ".", dataSources);
    }
	
	/**
	 * Validates the single signature with the given identifier. Here the identifier is only
	 * null-checked; a blank string is passed on to the verifier as given.
	 */
	@Override
	public void validate(String signatureId, InputStream inSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	
		validateWithSources(signatureId, inSignature, ".", dataSources);
	}
	
	/**
	 * Validates all signatures against caller-supplied data sources, with an explicit base
	 * directory instead of ".".
	 */
	@Override
	public void validate(InputStream inSignature, String localDir,  ReferenceDataSource... dataSources ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	validateWithSources(null, inSignature, localDir, dataSources);
	}
	
	/**
	 * Validates one identified signature with an explicit base directory. The identifier,
	 * signature, directory and sources must all be non-null.
	 */
	@Override
	public void validate(String signatureId, InputStream inSignature, String localDir, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	validateWithSources(signatureId, inSignature, localDir, dataSources);
	}
		
	/**
	 * Verifies all signatures non-qualified against the default verification policy, then writes
	 * the result in the requested validation data format to outSignature. References resolve
	 * against ".".
	 */
	@Override
	public void verify(InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException,	UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	verifyWithSources(null, inSignature, ".", validationDataFormat, false, outSignature, dataSources);
	}
	
	/**
	 * Single-signature verification. Any format whose level is at least that of XADES_A is
	 * refused, because the XAdES-A form is not accepted for verifying one signature alone.
	 */
	@Override
	public void verify(String signatureId, InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException,	UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		// For example, XADES_A itself has a level equal to XADES_A's level, so it is rejected. Any
		// format with a lower level passes this check.
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	
		verifyWithSources(signatureId, inSignature, ".", validationDataFormat, false, outSignature, dataSources);
	}
	
	/**
	 * Verifies all signatures with an explicit base directory. No XADES_A restriction applies here
	 * because no single signature is targeted.
	 */
	@Override
	public void verify(InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
		verifyWithSources(null, inSignature, localDir, validationDataFormat, false, outSignature, dataSources);
	}
	
	/**
	 * Qualified variant: verifyWithSources receives true, which selects the qualified verification
	 * policy and qualified mode.
	 */
	@Override
	public void verifyQualified(InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
    	verifyWithSources(null, inSignature, ".", validationDataFormat, true, outSignature, dataSources);
	}
	
	/**
	 * Qualified verification of one identified signature. The same XAdES-A restriction applies as
	 * in the non-qualified single-signature overload.
	 */
	@Override
	public void verifyQualified(String signatureId, InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		// The level comparison means any format ranked at or above XADES_A is refused, not only
		// XADES_A itself.
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
		verifyWithSources(signatureId, inSignature, ".", validationDataFormat, true, outSignature, dataSources);
	}
	
	/**
	 * Qualified verification of all signatures with an explicit base directory. The dataSources
	 * array must be present but may be empty.
	 */
	@Override
	public void verifyQualified(InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	if(null == dataSources)
		{
			throw new IllegalArgumentException("Parameter dataSources is null");
		}
		verifyWithSources(null, inSignature, localDir, validationDataFormat, true, outSignature, dataSources);
	}

	/**
	 * Signs XML read from a stream, with no location and no element filter. createDataSource
	 * therefore builds a stream-backed source named "DetachedReference". No ENVELOPED check is
	 * made here, unlike signBinary.
	 */
	@Override
	public void signXML(InputStream xmlStream,  X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
    	if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}		
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
        // The flags passed are binary=false, verification=false and usebyteArray=false, which
        // selects InputStreamReferenceDataSource in the stream-only signing branch.
        signDocument(false, null, x509Certificate, privateKey, 
        		outSignature,
				createDataSource(null, xmlStream, signatureType, null, false, false, false));
	}

	/**
	 * Signs XML located by a URI. With no stream, createDataSource opens the data itself: as a
	 * local file for scheme-less or file URIs, or through URLReferenceDataSource for supported
	 * protocols. Any other scheme is rejected.
	 */
	@Override
	public void signXML(URI uriReference,  X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
    	if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		// With a null stream, the reference name is derived by createDataSource from the URI
		// itself.
		signDocument(false, null, x509Certificate, privateKey,
				outSignature, 
				createDataSource(uriReference, null, signatureType, null, false, false, false));
	}

	/**
	 * Signs selected elements of XML read from a stream. A null element selection is rejected
	 * here, whereas the overloads without a selection pass null through.
	 */
	@Override
	public void signXML(InputStream xmlStream,  String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
    	if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
    	if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		// This element-filtering call, like every other one in this file, passes
		// usebyteArray=true, so a stream-only source becomes a ByteArrayReferenceDataSource.
		signDocument(false, elementsToSign, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(null, xmlStream, signatureType, elementsToSign, false, false, true));
	}

	/**
	 * Signs selected elements of XML located by a URI. With no stream given, createDataSource
	 * ignores usebyteArray and builds a file or URL source.
	 */
	@Override
	public void signXML(URI uriReference, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
    	if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		signDocument(false, elementsToSign, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, null, signatureType, elementsToSign, false, false, true));
	}
	
	/**
	 * Signs XML taken from the stream, while the URI only names the reference. A URI with a
	 * supported protocol is recorded in full, and any other URI contributes only its raw file
	 * name.
	 */
	@Override
	public void signXML(InputStream xmlStream,  URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniXAdESException, PKIException
	{
    	if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
    	if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		// Both the stream and the URI are passed, which selects the branch of createDataSource
		// where the data is read from the stream and the URI only names the reference.
		signDocument(false, null, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, xmlStream, signatureType, null, false, false, false));
	}

	/**
	 * Combines a data stream, a naming URI and an element filter. All three must be non-null, and
	 * the filter travels inside the single data source.
	 */
	@Override
	public void signXML(InputStream xmlStream,  URI uriReference, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniXAdESException, PKIException
	{
    	if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
    	if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		signDocument(false, elementsToSign, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, xmlStream, signatureType, elementsToSign, false, false, true));        
	}

	/**
	 * Signs several XML locations in one signature, building one data source per URI in array
	 * order.
	 */
	@Override
	public void signXML(X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature, URI... uriReferences) throws IOException, PKIException
	{
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == uriReferences)
		{
			throw new IllegalArgumentException("Parameter filesToSign is null");
		}
		if(0 == uriReferences.length)
		{
			throw new IllegalArgumentException("Parameter filesToSign is empty");
		}
		// An ENVELOPED signature is allowed only with exactly one URI. For example, two URIs with
		// ENVELOPED are rejected, while two URIs with DETACHED are accepted.
		if(uriReferences.length > 1 && signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)");
		}
        // Elements are filled at the same indexes as uriReferences, so references appear in the
        // signature in the caller's order.
        ReferenceDataSource[] dataSources = new ReferenceDataSource[uriReferences.length];
        // This is always false, but it has no effect here: the stream is null, so createDataSource
        // never reaches the branches that read usebyteArray.
        boolean byteArray = false;
        for(int i = 0; i < uriReferences.length; i++) 
        { 
        	dataSources[i] = createDataSource(uriReferences[i], null, signatureType, null, false, false, byteArray);
        }
        signDocument(false, null, x509Certificate, privateKey, outSignature, dataSources);
    }
	
	/**
	 * Signs binary data read from a stream. ENVELOPED is refused because binary content cannot
	 * enclose the signature element. The check runs after the null checks, so a null signatureType
	 * is reported first.
	 */
	@Override
	public void signBinary(InputStream xmlStream, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature ) throws IOException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}

        // binary=true is applied to the data source through setBinary inside createDataSource.
        signDocument(false, null, x509Certificate, privateKey, 
        		outSignature,
                createDataSource(null, xmlStream, signatureType, null, true, false, false));
	}
	
	/**
	 * Binary counterpart of signXML(URI): the data is read from the URI's location and the source
	 * is marked binary. ENVELOPED is refused.
	 */
	@Override
	public void signBinary(URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}
        signDocument(false, null, x509Certificate, privateKey, outSignature, createDataSource(uriReference, null, signatureType, null, true,false,false));
	}

	/**
	 * Binary data comes from the stream, and the URI supplies only the reference name. ENVELOPED
	 * is refused.
	 */
	@Override
	public void signBinary(InputStream xmlStream, URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}
        signDocument(false, null, x509Certificate, privateKey, outSignature, createDataSource(uriReference, xmlStream, signatureType, null, true, false, false));
	}
	
	/**
	 * Binary signature over several locations. The ENVELOPED-with-several-files check is the same
	 * as in the XML version, but it never triggers here, because the general ENVELOPED-for-binary
	 * check is not made in this overload.
	 */
	@Override
	public void signBinary(X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature, URI... uriReferences) throws IOException, PKIException
	{
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == uriReferences)
		{
			throw new IllegalArgumentException("Parameter filesToSign is null");
		}
		if(0 == uriReferences.length)
		{
			throw new IllegalArgumentException("Parameter filesToSign is empty");
		}
		if(uriReferences.length > 1 && signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)");
		}
        ReferenceDataSource[] dataSources = new ReferenceDataSource[uriReferences.length];
        boolean byteArray = false;
        for(int i = 0; i < uriReferences.length; i++) 
        { 
        	// Each source is marked binary. As in the XML loop, usebyteArray plays no part because
        	// no stream is supplied.
        	dataSources[i] = createDataSource(uriReferences[i], null, signatureType, null, true, false, byteArray);
        }
        signDocument(false, null, x509Certificate, privateKey, outSignature, dataSources);
	}
	
	/**
	 * Qualified signature of XML from a stream. Apart from qualified=true, the argument checks and
	 * the data source construction are the same as in the non-qualified overload.
	 */
	@Override
	public void signXMLQualified(InputStream xmlStream, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
        
		signDocument(true, null, x509Certificate, privateKey, 
				outSignature,
				createDataSource(null, xmlStream, signatureType, null, false, false, false));
	}
	
	/**
	 * Qualified signature of XML located by a URI. The data is opened by createDataSource from the
	 * location.
	 */
	@Override
	public void signXMLQualified(URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}

		signDocument(true, null, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, null, signatureType, null, false, false, false));
	}	

	/**
	 * Qualified signature of selected XML elements from a stream. The element filter is mandatory,
	 * and usebyteArray=true selects a byte-array source.
	 */
	@Override
	public void signXMLQualified(InputStream xmlStream, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		signDocument(true, elementsToSign, x509Certificate, privateKey, 
        		outSignature, 
        		createDataSource(null, xmlStream, signatureType, elementsToSign, false, false, true));
	}

	/**
	 * Qualified signature of selected elements of XML at a URI. The filter must be non-null.
	 */
	@Override
	public void signXMLQualified(URI uriReference, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		signDocument(true, elementsToSign, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, null, signatureType, elementsToSign, false, false, true));
	}
	
	/**
	 * Qualified signature where the stream supplies the data and the URI the reference name.
	 */
	@Override
	public void signXMLQualified(InputStream xmlStream, URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniXAdESException, PKIException
    {
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
        signDocument(true, null, x509Certificate, privateKey, 
        		outSignature, 
        		createDataSource(uriReference, xmlStream, signatureType, null, false, false, false));
    }
	
	/**
	 * Qualified signature with a stream, a naming URI and an element filter, all mandatory.
	 */
	@Override
	public void signXMLQualified(InputStream xmlStream, URI uriReference, String elementsToSign, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
    	if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == elementsToSign)
		{
			throw new IllegalArgumentException("Parameter elementToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
				
		signDocument(true, elementsToSign,  x509Certificate, privateKey, 
        		outSignature, 
        		createDataSource(uriReference, xmlStream, signatureType, elementsToSign, false, false, true));
	}
	
	/**
	 * Qualified signature over several XML locations. With ENVELOPED, only a single URI is
	 * allowed.
	 */
	@Override
	public void signXMLQualified(X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature, URI... uriReferences) throws IOException, PKIException
	{
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == uriReferences)
		{
			throw new IllegalArgumentException("Parameter filesToSign is null");
		}
		if(0 == uriReferences.length)
		{
			throw new IllegalArgumentException("Parameter filesToSign is empty");
		}
		if(uriReferences.length > 1 && signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)");
		}
        ReferenceDataSource[] dataSources = new ReferenceDataSource[uriReferences.length];
        boolean byteArray = false;
        for(int i = 0; i < uriReferences.length; i++) 
        { 
        	dataSources[i] = createDataSource(uriReferences[i], null, signatureType, null, false, false, byteArray);
        }
		signDocument(true, null, x509Certificate, privateKey, 
				outSignature, 
				dataSources);
	}
	
	/**
	 * Qualified signature of binary data from a stream. ENVELOPED is refused, as for every
	 * single-source binary overload.
	 */
	@Override
	public void signBinaryQualified(InputStream xmlStream,X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature ) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}
		signDocument(true, null, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(null, xmlStream, signatureType, null, true, false, false));
	}
	
	/**
	 * Qualified binary signature of data read from a URI's location.
	 */
	@Override
	public void signBinaryQualified(URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}
		signDocument(true, null, x509Certificate, privateKey,
				outSignature, 
				createDataSource(uriReference, null, signatureType, null, true, false, false));
	}
	
	/**
	 * Qualified binary signature: the data comes from the stream and the URI names the reference.
	 */
	@Override
	public void signBinaryQualified(InputStream xmlStream, URI uriReference, X509Certificate x509Certificate, PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature) throws IOException, UniCertificateStoreManagerException, PKIException
	{
		if(null == xmlStream)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == uriReference)
		{
			throw new IllegalArgumentException("Parameter fileToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");
		}
		signDocument(true, null, x509Certificate, privateKey, 
				outSignature, 
				createDataSource(uriReference, xmlStream, signatureType, null, true, false, false));		
	}
	
	/**
	 * Qualified binary signature over several locations. As in the non-qualified multi-URI binary
	 * overload, only the ENVELOPED-with-several-files check is made.
	 */
	@Override
	public void signBinaryQualified(X509Certificate x509Certificate,  PrivateKey privateKey, SignatureType signatureType, OutputStream outSignature, URI... uriReferences) throws IOException, PKIException
	{
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == signatureType)
		{
			throw new IllegalArgumentException("Parameter signatureType is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		if(null == uriReferences)
		{
			throw new IllegalArgumentException("Parameter filesToSign is null");
		}
		if(0 == uriReferences.length)
		{
			throw new IllegalArgumentException("Parameter filesToSign is empty");
		}
		if(uriReferences.length > 1 && signatureType.equals(SignatureType.ENVELOPED))
		{
			throw new IllegalArgumentException("Too big number of files to sign (ENVELOPED signature type supports only one file to sign)");
		}
	
        ReferenceDataSource[] dataSources = new ReferenceDataSource[uriReferences.length];
        boolean byteArray = false;
        for(int i = 0; i < uriReferences.length; i++) 
        { 
        	dataSources[i] = createDataSource(uriReferences[i], null, signatureType, null, true, false, byteArray);
        }
		signDocument(true, null, x509Certificate, privateKey, 
				outSignature, 
				dataSources);
	}
	
	/* Operacja kontrasygnowania podpisów dokumentu XAdES. */
	@Override
	public void  counterSign(InputStream signature, X509Certificate x509Certificate,	PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException,	UniXAdESException, PKIException 
    {
		// Countersigns the signatures of an existing document, non-qualified. A null identifier is
		// passed down so that the processor uses its addSignature overload without an identifier.
		if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	LOGGER.debug("Kontrasygnowanie podpisu");
    	counterSignDocument(false, signature, null, x509Certificate, privateKey, outSignature);
    }
	
	/* Operacja kontrasygnowania podpisów dokumentu XAdES. */
	@Override
	public void counterSign(InputStream inSignature, String signatureId, X509Certificate x509Certificate,	PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException,	UniXAdESException, PKIException 
    {
		// Countersigns one identified signature. Unlike the validate(String, InputStream,
		// ReferenceDataSource...) overloads, this rejects blank identifiers as well as null.
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		// trim() makes a whitespace-only identifier such as "  " count as empty. Because of the
		// null check above, trim() is never called on null.
		if(signatureId.trim().equals(""))
		{
			throw new IllegalArgumentException("Parameter signatureId is empty");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		LOGGER.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
		counterSignDocument(false, inSignature, signatureId, x509Certificate, privateKey, outSignature);
	}

	
	/* Operacja kontrasygnowania kwalifikowanych podpisów dokumentu XAdES. */
	@Override
	public void  counterSignQualified(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException,	UniXAdESException, UniCertificateStoreManagerException, PKIException
	{
		// Qualified countersignature of the document's signatures. qualified=true reaches both the
		// certificate check and the processor.
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		LOGGER.debug("Kontrasygnowanie kwalifikowane podpisu");
		counterSignDocument(true, inSignature, null, x509Certificate, privateKey, outSignature);
	}

	/* Operacja kontrasygnowania kwalifikowanych podpisów dokumentu XAdES. */
	@Override
	public void counterSignQualified(InputStream inSignature, String signatureId, X509Certificate x509Certificate,	PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniCertificateStoreManagerException,	UniXAdESException, PKIException 
    {
		// Qualified countersignature of one identified signature. Null and blank identifiers are
		// rejected.
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(signatureId.trim().equals(""))
		{
			throw new IllegalArgumentException("Parameter signatureId is empty");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		LOGGER.debug("Kontrasygnowanie podpisu, sygnatura id: " + signatureId);
		counterSignDocument(true , inSignature, signatureId, x509Certificate, privateKey, outSignature);
	}

	/**
	 * Adds a non-qualified parallel signature without any extra data sources. The empty varargs
	 * reach XAdESProcessor.addSignature, and references are resolved against ".".
	 */
	@Override
	public void  addSignXML(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature);
    }
	
	/**
	 * Same as the previous overload but with a caller-chosen base directory, which must be
	 * non-null.
	 */
	@Override
	public void  addSignXML(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, localDir, x509Certificate, privateKey, outSignature);
    }
	
	/**
	 * The detached data arrives as a stream and is wrapped in a single
	 * ByteArrayReferenceDataSource before the signature is added.
	 */
	@Override
	public void  addSignXML(InputStream inSignature, InputStream dataToSign, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == dataToSign)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature, dataSource);
    }

	/**
	 * Adds a parallel signature with caller-supplied data sources and the base directory ".". The
	 * dataSources array is not null-checked here.
	 */
	@Override
	public void  addSignXML(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
        
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Adds a parallel signature with both a base directory and caller-supplied data sources.
	 */
	@Override
	public void  addSignXML(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
	}

	/**
	 * Follows the same path as the matching addSignXML overload. addSignatureToDocument receives
	 * no XML-or-binary flag, so the two behave alike as far as this class is concerned.
	 */
	@Override
	public void  addSignBinary(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature);
    }
	
	/**
	 * Binary-named counterpart of addSignXML with a base directory. The call is identical.
	 */
	@Override
	public void  addSignBinary(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, localDir, x509Certificate, privateKey, outSignature);
    }

	/**
	 * Wraps the detached data stream in a ByteArrayReferenceDataSource, exactly as the XML
	 * overload does.
	 */
	@Override
	public void  addSignBinary(InputStream inSignature, InputStream dataToSign, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniTSTException, UniXAdESException, PKIException 
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == dataToSign)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature, dataSource);
    }

	/**
	 * Passes caller sources through with the base directory ".". The binary nature of the data is
	 * whatever those sources already declare.
	 */
	@Override
	public void  addSignBinary(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, ".", x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Passes caller sources and the explicit base directory straight to addSignatureToDocument.
	 */
	@Override
	public void  addSignBinary(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(false, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
    }
		
	/**
	 * Qualified parallel signature without extra sources, using the base directory ".".
	 */
	@Override
	public void  addSignXMLQualified(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature);
    }
	
	/**
	 * Qualified parallel signature without extra sources, with an explicit base directory.
	 */
	@Override
	public void  addSignXMLQualified(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, localDir, x509Certificate, privateKey, outSignature);
	}

	/**
	 * Qualified parallel signature whose detached data is read from a stream into one
	 * ByteArrayReferenceDataSource.
	 */
	@Override
	public void  addSignXMLQualified(InputStream inSignature, InputStream dataToSign, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == dataToSign)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature, dataSource);
		
	}

	/**
	 * Qualified parallel signature with caller-supplied data sources and the base directory ".".
	 */
	@Override
	public void  addSignXMLQualified(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Qualified parallel signature with caller-supplied sources and an explicit base directory.
	 */
	@Override
	public void  addSignXMLQualified(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Binary-named qualified counterpart of addSignXMLQualified. It makes the same call with
	 * qualified=true.
	 */
	@Override
	public void  addSignBinaryQualified(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature);
   }
	
	/**
	 * Qualified, with an explicit base directory and no extra data sources.
	 */
	@Override
	public void  addSignBinaryQualified(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, localDir, x509Certificate, privateKey, outSignature);
	}
	
	/**
	 * Qualified, with detached data wrapped from a stream into one ByteArrayReferenceDataSource.
	 */
	@Override
	public void  addSignBinaryQualified(InputStream inSignature, InputStream dataToSign, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature) throws IOException, UniXAdESException, UniCertificateStoreManagerException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == dataToSign)
		{
			throw new IllegalArgumentException("Parameter dataToSign is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		ReferenceDataSource dataSource = new ByteArrayReferenceDataSource("", dataToSign);
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature, dataSource);
	}

	/**
	 * Qualified, with caller sources and the base directory ".".
	 */
	@Override
	public void  addSignBinaryQualified(InputStream inSignature, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, ".", x509Certificate, privateKey, outSignature, dataSources);
    }

	/**
	 * Qualified, with caller sources and an explicit base directory.
	 */
	@Override
	public void  addSignBinaryQualified(InputStream inSignature, String localDir, X509Certificate x509Certificate, PrivateKey privateKey, OutputStream outSignature, ReferenceDataSource... dataSources) throws IOException, UniTSTException, UniXAdESException, PKIException 
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == x509Certificate)
		{
			throw new IllegalArgumentException("Parameter certificate is null");
		}
		if(null == privateKey)
		{
			throw new IllegalArgumentException("Parameter key is null");
		}
		if(!KeyUtils.isKeyPair(privateKey, x509Certificate.getPublicKey()))  
		{
			throw new IllegalArgumentException("Signing key and certificate public key are not pair");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		addSignatureToDocument(true, inSignature, localDir, x509Certificate, privateKey, outSignature, dataSources);
    }
	
	/**
	 * Validates every signature using only what the document itself references. References resolve
	 * against ".".
	 */
	@Override
	public void validate(InputStream signature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
		if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		// No sources follow, so validateWithSources receives an empty array, not null.
		validateWithSources(null, signature, ".");
    }

	/**
	 * Same as validate(signature), but references resolve against the given directory.
	 */
	@Override
	public void validate(InputStream signature, String localDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		validateWithSources(null, signature, localDir);
	}
	
	/**
	 * Validates with the signed data as a raw stream. Because of that, it goes through
	 * validateDocument, which picks the data source type from the number of signatures.
	 */
	@Override
	public void validate(InputStream inSignature, InputStream signedData  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signedData)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		validateDocument(null, inSignature, ".", signedData);
    }
	
	/**
	 * Same as the previous overload but with an explicit base directory. A debug line is logged
	 * before validation starts.
	 */
	@Override
	public void validate(InputStream inSignature, InputStream signedData, String localDir  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signedData)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		LOGGER.debug("Walidacja podpisu");
		validateDocument(null, inSignature, localDir, signedData);
	}
	
	/**
	 * Validates one identified signature with no external data. Both null and blank identifiers
	 * are rejected.
	 */
	@Override
	public void validate(String signatureId, InputStream signature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
    	if(signatureId.trim().equals(""))
    	{
    		throw new IllegalArgumentException("Parameter signatureId is empty");
    	}
    	if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	validateWithSources(signatureId, signature, ".");
    }
	
	/**
	 * Validates one identified signature, resolving references against the given directory.
	 */
	@Override
	public void validate(String signatureId, InputStream signature, String localDir) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
    	if(signatureId.trim().equals(""))
    	{
    		throw new IllegalArgumentException("Parameter signatureId is empty");
    	}
    	if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
    	validateWithSources(signatureId, signature, localDir);
	}
	
	/**
	 * Validates one identified signature against a raw data stream, using the base directory ".".
	 */
	@Override
	public void validate(String signatureId, InputStream signature, InputStream signedData  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(signatureId.trim().equals(""))
		{
			throw new IllegalArgumentException("Parameter signatureId is empty");
		}
		if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signedData)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		validateDocument(signatureId, signature, ".", signedData);
    }
	
	/**
	 * Validates one identified signature against a raw data stream, with an explicit directory.
	 * The identifier is logged at debug level first.
	 */
	@Override
	public void validate(String signatureId, InputStream signature, InputStream signedData, String localDir  ) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(signatureId.trim().equals(""))
		{
			throw new IllegalArgumentException("Parameter signatureId is empty");
		}
		if(null == signature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == signedData)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		LOGGER.debug("Walidacja podpisu, sygnatura id: " + signatureId);
		validateDocument(signatureId, signature, localDir, signedData);
	}
	
    /**
     * Verifies all signatures non-qualified using only the document's own references, writes the
     * result to outSignature and passes an empty source array.
     */
    @Override
    public void verify(InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(null, inSignature, ".", validationDataFormat, false, outSignature);
	}
	
	/**
	 * Single-signature verification without extra data. Formats at or above the XADES_A level are
	 * refused.
	 */
	@Override
	public void verify(String signatureId, InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(signatureId, inSignature, ".", validationDataFormat, false, outSignature);
	}
	
	/**
	 * Verifies all signatures with an explicit base directory and no extra sources.
	 */
	@Override
	public void verify(InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(null, inSignature, localDir, validationDataFormat, false, outSignature);		
	}
	
	/**
	 * Verifies one identified signature with an explicit directory. The XAdES-A restriction
	 * applies.
	 */
	@Override
	public void verify(String signatureId, InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(signatureId, inSignature, localDir, validationDataFormat, false, outSignature);		
	}
	
    /**
     * Verifies with the signed data as a raw stream, so it goes through verifyDocument. There, an
     * XADES_A format or several signatures select a ByteArrayReferenceDataSource for the data.
     */
    @Override
    public void verify(InputStream inSignature, InputStream dataToVerify, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null== dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
    	if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		verifyDocument(null, inSignature, ".", validationDataFormat, false, outSignature, dataToVerify);
		
    }
    
    /**
     * Single-signature verification against a data stream. The XAdES-A level check runs before the
     * output stream is checked for null.
     */
    @Override
    public void verify(String signatureId, InputStream inSignature, InputStream dataToVerify, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null== dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
    	if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
    	{
    		throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
    	}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		verifyDocument(signatureId,inSignature, ".", validationDataFormat, false, outSignature, dataToVerify);
		
    }
    
    /**
     * Verifies all signatures against a data stream, with an explicit base directory.
     */
    @Override
    public void verify(InputStream inSignature, InputStream dataToVerify, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
    	if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		verifyDocument(null, inSignature, localDir, validationDataFormat, false, outSignature, dataToVerify);
    }
    
    /**
     * Qualified verification of all signatures with no extra sources and the base directory ".".
     */
    @Override
    public void verifyQualified(InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(null, inSignature, ".", validationDataFormat, true, outSignature);
	}
    
    /**
     * Qualified verification of one identified signature. Formats at or above the XADES_A level
     * are refused.
     */
    @Override
    public void verifyQualified(String signatureId, InputStream inSignature, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(signatureId, inSignature, ".", validationDataFormat, true, outSignature);
	}
    
    /**
     * Qualified verification of all signatures with an explicit base directory.
     */
    @Override
    public void verifyQualified(InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(null, inSignature, localDir, validationDataFormat, true, outSignature);
	}
   
    /**
     * Qualified verification of one identified signature with an explicit base directory.
     */
    @Override
    public void verifyQualified(String signatureId, InputStream inSignature, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
	{
		if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
		if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyWithSources(signatureId, inSignature, localDir, validationDataFormat, true, outSignature);
	}
    
    /**
     * Qualified verification against a raw data stream, through verifyDocument with
     * qualified=true.
     */
    @Override
    public void verifyQualified(InputStream inSignature, InputStream dataToVerify, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyDocument(null, inSignature, ".", validationDataFormat, true, outSignature, dataToVerify);
    }

    /**
     * Qualified single-signature verification against a data stream. The XAdES-A restriction
     * applies.
     */
    @Override
    public void verifyQualified(String signatureId, InputStream inSignature, InputStream dataToVerify, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == signatureId)
		{
			throw new IllegalArgumentException("Parameter signatureId is null");
		}
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(validationDataFormat.getLevel() >= ValidationDataFormat.XADES_A.getLevel())
		{
			throw new IllegalArgumentException("XAdES-A validation data format is not respective for single signature verification");
		}
    	if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
    	verifyDocument(signatureId, inSignature, ".", validationDataFormat, true, outSignature, dataToVerify);
    }
	
    /**
     * Qualified verification of all signatures against a data stream, with an explicit base
     * directory.
     */
    @Override
    public void verifyQualified(InputStream inSignature, InputStream dataToVerify, String localDir, ValidationDataFormat validationDataFormat, OutputStream outSignature) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException
    {
    	if(null == inSignature)
		{
			throw new IllegalArgumentException("Parameter signature is null");
		}
    	if(null == dataToVerify)
		{
			throw new IllegalArgumentException("Parameter signedData is null");
		}
		if(null == localDir)
		{
			throw new IllegalArgumentException("Parameter baseDir is null");
		}
		if(null == validationDataFormat)
		{
			throw new IllegalArgumentException("Parameter validationDataFormat is null");
		}
		if(null == outSignature)
		{
			throw new IllegalArgumentException("Parameter destination is null");
		}
		verifyDocument(null, inSignature, localDir, validationDataFormat, true, outSignature, dataToVerify);
    }
        

	/**
	 * Returns the content of the policy set through setSignaturePolicy, or null when none is set.
	 * The default policies loaded from resources are never returned here.
	 */
	@Override
	public byte[] getSignaturePolicy()
	{
		if(null == signaturePolicy)
		{
			return null;
		}
		return signaturePolicy.getContent();
	}
	
	/**
	 * A null array clears the instance policy, so later signing falls back to the default
	 * non-qualified signing policy. Any other array is wrapped in a stream and parsed by the
	 * stream overload.
	 */
	@Override
	public void setSignaturePolicy( byte[] signaturePolicy) throws UniXAdESException
	{
		if(signaturePolicy == null)
		{
			this.signaturePolicy = null;
			return;
		}
		setSignaturePolicy(new ByteArrayInputStream(signaturePolicy));		
	}

	/**
	 * A null stream clears the instance policy. Otherwise the policy is parsed immediately, so an
	 * invalid policy is reported here and not at the next signing call.
	 */
	@Override
	public void setSignaturePolicy( InputStream signaturePolicy) throws UniXAdESException
	{
		if(signaturePolicy == null)
		{
			this.signaturePolicy = null;
			return;
		}
		try 
		{
			// The field is replaced only after a successful parse. If parsing throws, the
			// previously set policy, or null, stays in effect.
			this.signaturePolicy = new XMLSignaturePolicy(signaturePolicy);
		} catch (Exception e) 
		{
			LOGGER.error("Błąd podczas ustawiania polityki podpisu", e);
			throw new UniXAdESException(e, PKIErrorCode.UNI_XADES_LOADING_SIGNATURE_POLICY_FAILED);
		}
	}
			
	/**
	 * Lists the signatures found in a document. Each XAdESSignature found by the processor is
	 * wrapped in a SignerCertificateFinder and collected into a SignatureInfoList, preserving the
	 * order the processor returns.
	 */
	@Override
	public List<SignatureInfo> getSignatures(InputStream in) throws IOException, PKIException
	{
		List<SignatureInfo> sigs = new SignatureInfoList();
		XAdESProcessor processor = new XAdESProcessor( in, signProperties );
		List<XAdESSignature> signatures = processor.findSignatures(true);
		for( XAdESSignature sig : signatures ) sigs.add(new SignerCertificateFinder(sig));
		return sigs;
	}

	/**
	 * Parses the document and returns the XMLObject the processor finds for the given identifier.
	 * What happens for an unknown identifier is decided by XAdESProcessor.
	 */
	@Override
	public XMLObject getXMLObjectById(InputStream document, String signatureId) throws IOException, PKIException
	{
		XAdESProcessor proc = new XAdESProcessor(document, signProperties);
		return proc.getObjectById(signatureId);
	}
	
    /**
     * Writes the content held in the signed document to the given output stream, using the current
     * signProperties for parsing.
     */
    @Override
    public void getContent(InputStream in, OutputStream content) throws IOException, PKIException
    {
    	XAdESProcessor proc = new XAdESProcessor(in, signProperties);
    	proc.writeContent(content);
    }

    /**
     * Writes the content belonging to one signature, with baseDir passed to the processor for
     * resolving the signature's references.
     */
    @Override
    public void getContent(InputStream in, String sigId, String baseDir, OutputStream content) throws IOException, PKIException
    {
    	XAdESProcessor proc = new XAdESProcessor(in, signProperties);
    	proc.writeContent(sigId, baseDir, content);
    }
	
	/**
	 * Checks the detached data against the signature by passing it to the processor as a single
	 * stream-backed source.
	 */
	@Override
	public void checkDataAndSignature(InputStream in, InputStream data) throws IOException, PKIException
	{
		XAdESProcessor proc = new XAdESProcessor(in, signProperties);
		ReferenceDataSource[] ds = new ReferenceDataSource[] { new InputStreamReferenceDataSource( data, "") };
		proc.verifyData(ds);
	}

	/**
	 * Returns the OCSP values the processor extracts from the document, as raw byte arrays.
	 */
	@Override
	public List<byte[]> getOCSPValues(InputStream in) throws IOException, PKIException
	{
		XAdESProcessor proc = new XAdESProcessor(in, signProperties);
		return proc.getOcspValues();
	}
	
	/**
	 * Null is rejected, so signProperties is never null: it starts as a new instance and can only
	 * be replaced by a non-null value.
	 */
	@Override
	public void setSignProperties(SignProperties signProperties)
	{
		if(null == signProperties)
		{
			throw new IllegalArgumentException("Parameter signProperties is null");
		}
		this.signProperties = signProperties; 
	}
	
	@Override
	public SignProperties getSignProperties()
	{
		return signProperties;
	}

	/**
	 * Same rule as setSignProperties: verifyProperties is always non-null. Every verifier created
	 * through ValidatorFactory receives the current value.
	 */
	@Override
	public void setVerifyProperties(VerifyProperties verifyProperties)
	{
		if(null == verifyProperties)
		{
			throw new IllegalArgumentException("Parameter verifyProperties is null");
		}
		this.verifyProperties = verifyProperties;
	}
	
	@Override
	public VerifyProperties getVerifyProperties()
	{
		return this.verifyProperties;
	}
	
    /**
	 * Tworzy tablice zrodel danych dla podanych referencji.
	 * Dopuszczalna jest co najwyzej jedna referencja typu ENVELOPED, ktora nie moze dotyczyc danych binarnych.
	 * @param references referencje do podpisania
	 * @return zrodla danych
	 */
	private ReferenceDataSource[] createDataSources(Reference[] references) throws IOException 
	{
		// The result array has exactly one slot per reference and keeps the caller's order.
		ReferenceDataSource[] ds = new ReferenceDataSource[references.length];
		int enveloped = 0;
		// foundSignatureOfType is incremented once per iteration, in step with i. Each source
		// therefore lands at the same index as its reference and no slot stays empty.
		for(int foundSignatureOfType = 0, i = 0; i < references.length; i++) 
		{
			if(references[i].getType() == SignatureType.ENVELOPED) 
			{
				enveloped++;
				// The counter covers the whole array, so the second ENVELOPED reference fails. For
				// example, [DETACHED, ENVELOPED, ENVELOPED] throws at index 2, after the sources
				// for indexes 0 and 1 have already been created.
				if(enveloped > 1)
				{
					throw new IllegalArgumentException("XAdES signature must not contain more than one ENVELOPED reference");
				}
				if(references[i].isBinary())
				{
					throw new IllegalArgumentException("Can not create ENVELOPED signature of binary data");	
				}
			}
			// A binary reference may not carry an element filter, since filtering applies to XML
			// elements. A binary reference with a null filter passes.
			if(references[i].isBinary()) 
			{
				if(references[i].getElementsToSign() != null)
				{
					throw new IllegalArgumentException("Binary data can not be filtered");
				}
			}
			// Each reference is turned into a signing source (verification=false,
			// usebyteArray=false), so a reference with a stream becomes an
			// InputStreamReferenceDataSource.
			ds[foundSignatureOfType++] = createDataSource(references[i].getFileToSignURI(), references[i].getDataToSign(), references[i].getType(), references[i].getElementsToSign(), references[i].isBinary(), false, false);
		}
		return ds;
	}
	
}
