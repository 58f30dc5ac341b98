package pl.pelritec.procertum.ocsp;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.security.provider.IAIK;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.extensions.AcceptableResponses;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Wersja implementujaca interfejs UniOCSP
 */
class UniOCSPImpl implements UniOCSP {
	private static final Logger log = LoggerFactory.getLogger(UniOCSPImpl.class);
	/** domyslny zakres sprawdzania odwolan koncowych {@link EnuRevReq#noCheck} */
	private static final EnuRevReq defaultEndCertRevReq = EnuRevReq.noCheck;
	/** domyslny zakres sprawdzania odwolan CA {@link EnuRevReq#noCheck} */
	private static final EnuRevReq defaultCaRevReq = EnuRevReq.noCheck;
	/**
	 * maksymalne dopuszczalne roznice miedzy czasem systemowym serwisu a
	 * czasami systemowymi centrow cetryfikacji
	 */
	private static final int clockDiffLimitMillis; 
	/**
	 * maksymalna dopuszczalna odleglosc miedzy thisUpdate odpowiedzi OCSP a czasem walidacji
	 */
	private static final int thisUpdateValidityMillis;
	static {
		CommonProperties properties = CommonProperties.getInstance();
		// Both limits default to 60000 ms (one minute). A missing, empty or non-numeric property
		// keeps this default and only logs a warning, so the class still loads.
		Integer value = 60 * 1000;
		String propertyName = "pl.pelritec.procertum.ocsp.clockDiffLimitMillis";
		try {
			// Integer parsing accepts negative values, and a negative value shrinks the freshness
			// windows built from these limits.
			value = (new Integer(properties.getProperty(propertyName, value.toString()))).intValue();
		} catch (Exception ex) {
			log.warn("Błąd w czasie odczytu '" + propertyName + "' z pliku ustawień");
		}
		// Each limit is read once when the class is loaded, so a change in the properties file
		// takes effect only after a restart.
		clockDiffLimitMillis = value;
		log.debug(propertyName + " = " + clockDiffLimitMillis);
		
		properties = CommonProperties.getInstance();
		// This value is reset before the second property is read, so a failure on the first
		// property cannot leak into the second.
		value = 60 * 1000;
		propertyName = "pl.pelritec.procertum.ocsp.thisUpdateValidityMillis";
		try {
			value = (new Integer(properties.getProperty(propertyName, value.toString()))).intValue();
		} catch (Exception ex) {
			log.warn("Błąd w czasie odczytu '" + propertyName + "' z pliku ustawień");
		}
		thisUpdateValidityMillis = value;
		log.debug(propertyName + " = " + thisUpdateValidityMillis);
	}

	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date validationTime) throws CertificateException, UnknownHostException, IOException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		
		// The certificate is re-parsed from its DER encoding so the rest of the class can work on
		// the IAIK type.
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		DefaultOcspSignerValidator signerValidator = new DefaultOcspSignerValidator(validationTime);
		return checkCertStatus(iaikCert, null, null, null, validationTime, signerValidator);
	}
	
	@Override
	public CertStatus getOCSPStatus(byte[] certBytes, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException {
		if (null == certBytes) {
			throw new IllegalArgumentException("certBytes is null");
		}
		return getOCSPStatus(new iaik.x509.X509Certificate(certBytes), validationTime);
	}

	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, String ocspUrl, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == ocspUrl) {
			throw new IllegalArgumentException("url is null");
		}
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		URL url = null;

		url = new URL(ocspUrl);
		// Only plain http is accepted. Other schemes such as https are rejected before any network
		// access.
		if (false == url.getProtocol().equalsIgnoreCase("http")) {
			throw new UniOCSPException(PKIErrorCode.UNSUPPORTED_PROTOCOL, url.getProtocol());
		}
		if (url.getHost().equals("")) {
			throw new MalformedURLException("Empty host");
		}
		return getStatusFromUrl(iaikCert, url, validationTime);
	}

	@Override
	public CertStatus getOCSPStatus(byte[] certBytes, String ocspUrl, Date validationTime) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException {
		if (null == certBytes) {
			throw new IllegalArgumentException("certBytes is null");
		}
		if (null == ocspUrl) {
			throw new IllegalArgumentException("url is null");
		}
		return getOCSPStatus(new iaik.x509.X509Certificate(certBytes), ocspUrl, validationTime);
	}

	/** Pobiera adres serwera OCSP z certyfikatu. 
	 * 
	 * @param cert certyfikat, z którego należy przeczytać adres serwera OCSP
	 * @return szukany adres serwera OCSP, albo <code>null</code> jeżeli w certyfikacie nie ma takiego adresu
	 * @throws UniOCSPException błąd podczas odczytu adresu z certyfikatu
	 */
	private URL getOcspUrlFromCertificate(iaik.x509.X509Certificate cert) throws UniOCSPException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		
		// Pobranie adresu serwera OCSP z certyfikatu.
		try {
			AuthorityInfoAccess aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
			if (aia == null)
				return null;

			// Only the AIA entry with the OCSP access method is used. CA-issuers entries are
			// ignored.
			AccessDescription description = aia.getAccessDescription(ObjectID.ocsp);
			if (description == null)
				return null;

			GeneralName location = description.getAccessLocation();
			// The access location is taken as a string, which matches a URI-form general name.
			String string = (String) location.getName();
			URL url = new URL(string);
			if (log.isDebugEnabled()) {
				log.debug("Odczytano adres OCSP z certyfikatu (URL: " + string.toString() + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			return url;
		} catch (X509ExtensionInitException ex) {
			log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		} catch (MalformedURLException ex) {
			log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
	}
	
	/** Pobiera z konfiguracji adres serwera OCSP dla wystawcy danego certyfikatu.
	 * Jeśli właściwość nie jest skonfigurowana, to zwracany jest <code>null</code>.
	 *
	 * @param cert weryfikowany certyfikat
	 * @return szukany adres serwera OCSP, albo <code>null</code> jeżeli nie skonfigurowano takiego adresu
	 * @throws PropertiesUtilException nieprawidłowy format danych z konfiguracji
	 * @throws MalformedURLException nieprawidłowy adres url skonfigurowany w kluczu
	 */
	private URL getOcspUrlFromConfig(iaik.x509.X509Certificate cert) throws PropertiesUtilException, MalformedURLException {
		String configKey = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint(
				"pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", cert);			
		// A missing key gives the empty default. parseUrls then returns an empty set, and the
		// method returns null instead of throwing.
		Set<URL> urls = PropertiesUtil.parseUrls( CommonProperties.getInstance().getProperty(configKey, "") );
		if (urls.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("Nie ustawiono żadnego adresu OCSP w konfiguracji (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + configKey + ")");
			}
			return null;
		} else {
			// konfiguracja podaje listę URL; przyjmujemy pierwszy z nich
			URL url = urls.iterator().next();
			if (log.isDebugEnabled()) {
				log.debug("Do dalszej weryfikacji przyjęto pierwszy adres OCSP odczytany z konfiguracji (url: " + url.toString() + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + configKey + ")");
			}
			return url;			
		}		
	}

	/** Wysyła żądanie do serwera. 
	 * 
	 * @param req żądanie do wysłania, wysyłane metodą POST
	 * @param serverUrl adres serwera
	 * @return odebrana odpowiedź
	 * @throws UnknownResponseException
	 * @throws CodingException
	 * @throws IOException
	 */
	private OCSPResponse sendOcspRequest(OCSPRequest req, URL serverUrl) throws UnknownResponseException, CodingException, IOException {
		// Wysłanie żądania do serwera.
		byte[] responseBuf = HttpTransport.doPOST(req.getEncoded(), serverUrl, "application/ocsp-request");

		// Zapis otrzymanej odpowiedzi OCSP do pliku na potrzeby logowania (jeśli zdefiniowano).
		if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir").trim().equals("")) {
			try {
				String filename = FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir"), 
						System.currentTimeMillis() + ".ocsp");
				if (log.isDebugEnabled()) {
					log.debug("Zapisywanie odpowiedzi OCSP do pliku: {}", filename);
				}
				FileUtils.writeByteArrayToFile(new File(filename), responseBuf);			    
			} catch (Exception ex) {
				if (log.isDebugEnabled()) {
					log.debug("Błąd zapisu odpowiedzi OCSP do pliku na potrzeby logowania", ex);
				}
			}
		}
		
		// Parsing the response outer structure can fail here with UnknownResponseException or
		// CodingException. checkCertStatus wraps either one in UniOCSPException.
		return new OCSPResponse(responseBuf);
	}

	/**
	 * Pobranie statusu certyfikatu i interpretacja odpowiedzi uzyskanej z OCSP
	 * @param cert			weryfikowany certyfikat
	 * @param url			adres URL serwera OCSP
	 * @param validationTime jeżeli podana, to odpowiedź OCSP musi być wytworzona po tej dacie;
	 * status sprawdzany jest na czas bieżący
	 * @return status certyfikatu
	 * @throws UnknownHostException nieznany host serwera OCSP
	 * @throws IOException
	 * @throws PKIException
	 */
	private CertStatus getStatusFromUrl(iaik.x509.X509Certificate cert, URL url, Date validationTime) throws UnknownHostException, IOException, PKIException {
		DefaultOcspSignerValidator signerValidator = new DefaultOcspSignerValidator(validationTime);
		return checkCertStatus(cert, url, null, null, validationTime, signerValidator);
	}
	
	/**
	 * Pobranie statusu certyfikatu na OCSP i interpretacja odpowiedzi uzyskanej z OCSP
	 * @param cert weryfikowany certyfikat
	 * @param url adres URL serwera OCSP albo {@code null}, jeżeli adres należy ustalić z certyfikatu lub z konfiguracji
	 * @param os strumień, na którym należy zapisać odpowiedź OCSP, albo {@code null}, jeżeli dane nie są potrzebne
	 * @param validationTime data, na którą sprawdzany jest status certyfikatu;
	 * jeśli nie podano daty, to walidacja odbywa się na czas bieżący
	 * @param cautionDate jeżeli podana, to odpowiedź OCSP musi być wytworzona (producedAt) po tej dacie
	 * @param signerValidator określa zasady walidacji certyfikatu podpisującego odpowiedź OCSP
	 * @return status certyfikatu
	 * @throws UnknownHostException nieznany host serwera OCSP
	 * @throws IOException
	 * @throws PKIException
	 */
	private CertStatus checkCertStatus(iaik.x509.X509Certificate cert, URL url, 
			OutputStream os, Date validationTime, Date cautionDate, OcspSignerValidator signerValidator) throws UnknownHostException, IOException, PKIException {
		log.info("Weryfikacja statusu certyfikatu na OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		
		// ustalenie adresu OCSP do zapytania
		if (null == url) {
			URL ocspUrl = getOcspUrlFromCertificate(cert);
			if (null == ocspUrl) {
				log.info("W certyfikacie nie znaleziono adresu serwera OCSP. (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				// W certyfikacie nie zdefiniowano adresu OCSP. 
				// Uzyskujemy go z konfiguracji.
				try {
					ocspUrl = getOcspUrlFromConfig(cert);
					if (null == ocspUrl) {
						// W konfiguracji nie ustawiono takiego serwera.
						log.info("W konfiguracji nie znaleziono adresu serwera OCSP. (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
						throw new UniOCSPException(PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
					}
				} catch (PropertiesUtilException ex) {
					log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
					throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				} catch (MalformedURLException ex) {
					log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
					throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
			url = ocspUrl;
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Użycie serwera OCSP: '" + url.toString() + "'");
		}
		
		try {
			OCSPRequest req = createOcspRequest(cert);
			OCSPResponse res = sendOcspRequest(req, url);
			
			// The response is written to the stream only after it has been evaluated without an
			// exception, so callers never receive the bytes of a rejected response.
			CertStatus status = evaluateResponse(req, res, cert, validationTime, signerValidator, cautionDate);
			
			if (null != os) {
				os.write(res.getEncoded());
			}
			
			return status;
		} catch (NoSuchAlgorithmException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (X509ExtensionException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (CodingException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (SignatureException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (UnknownResponseException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (OCSPException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (CertificateException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		} catch (KeyStoreException ex) {
			log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
			throw new UniOCSPException(ex);
		}
	}
	
	/** Tworzy obiekt {@link OCSPRequest}
	 * 
	 * @param cert weryfikowany certyfikat
	 * @return obiekt {@link OCSPRequest}
	 * @throws NoSuchAlgorithmException
	 * @throws X509ExtensionException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws CodingException
	 * @throws UniOCSPException
	 */
	private OCSPRequest createOcspRequest(iaik.x509.X509Certificate cert) throws NoSuchAlgorithmException, X509ExtensionException, IOException, CertificateException, CodingException, UniOCSPException {
		log.debug("Tworzenie obiektu OCSPRequest");
		OCSPRequest req = new OCSPRequest();

		// Określenie identyfikatora certyfikatu - CertID:
		
		UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
		X509Certificate issuerCert = null;
		if (log.isDebugEnabled()) {
			log.debug("Szukanie w magazynach wystawcy certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		try {
			// Znalezienie certyfikatu wystawcy w magazynach.
			issuerCert = certStoreManager.getIssuerCertificate(cert);
		} catch (PKIException ex) {
			log.error("", ex);
		}
		// A store error is only logged above, so it ends up here as the same issuer-not-found
		// error as a plain miss.
		if (null == issuerCert) {
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		// CertID hashes the issuer name and key with SHA-1. The responder must be able to match a
		// SHA-1 CertID, or the reply will not contain this certificate.
		AlgorithmID hashAlgorithm = AlgorithmID.sha1;
		Name issuerName = (Name) cert.getIssuerDN();
		PublicKey issuerPublicKey = issuerCert.getPublicKey();
		BigInteger serialNumber = cert.getSerialNumber();
		CertID certId = new CertID(hashAlgorithm, issuerName, issuerPublicKey, serialNumber);
		ReqCert reqCert = new ReqCert(ReqCert.CERT_ID, certId);
		new ReqCert(2, cert);
		// The request always holds exactly one certificate. getSingleResponse relies on this and
		// reads only element 0.
		req.setRequestList(new Request[] { new Request(reqCert) });

		// Dodanie pola nonce do żądania. 
		// Pole nonce jest wykorzystywane w odpowiedzi OCSP.
		BigInteger bnonce = new BigInteger(64, new SecureRandom());
		req.setNonce(bnonce.toByteArray());

		// Wskazanie, jakiej odpowiedzi oczekuje klient.
		ObjectID[] objectIds = new ObjectID[] { BasicOCSPResponse.responseType };

		// Only the basic response type is offered. evaluateResponse casts a successful response to
		// BasicOCSPResponse without checking.
		AcceptableResponses ar = new AcceptableResponses(objectIds);
		req.addExtension(ar);

		return req;
	}
	
	/**
	 * Interpretuje odpowiedź OCSP i zwraca status certyfikatu.
	 * @param req
	 * @param res
	 * @param cert
	 * @param validationTime
	 * @param signerValidator
	 * @param validTime
	 * @return
	 * @throws SignatureException
	 * @throws NoSuchAlgorithmException
	 * @throws OCSPException
	 * @throws KeyStoreException
	 * @throws PKIException
	 * @throws CertificateException
	 */
	private CertStatus evaluateResponse(OCSPRequest req, OCSPResponse res, iaik.x509.X509Certificate cert, 
			Date validationTime, OcspSignerValidator signerValidator, Date validTime) throws SignatureException, 
			NoSuchAlgorithmException, OCSPException, KeyStoreException, PKIException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("Analizowanie odpowiedzi OCSP otrzymanej z serwera");
		}
		
		// Sprawdzenie parametrów wejściowych
		if (null == req) {
			throw new IllegalArgumentException("Nie przekazano żądania OCSP do sprawdzenia");
		}
		if (null == res) {
			throw new IllegalArgumentException("Nie przekazano odpowiedzi OCSP do sprawdzenia");
		}
		
		CertStatus status = CertStatus.UNKNOWN;
		// Every status other than successful ends in an exception, so callers see UNKNOWN only
		// when the responder itself reports it.
		switch(res.getResponseStatus()) { // Obsługa błędów które mogły wystąpić po stronie serwera OCSP.
			case OCSPResponse.successful:
				log.debug("Otrzymano poprawną odpowiedź OCSP");
				status = evaluateBasicResponse((BasicOCSPResponse) res.getResponse(), req, cert, validationTime, signerValidator, validTime);
				break;
			case OCSPResponse.malformedRequest:
				// Serwer nie może zrozumieć naszego żądania.
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS);
			case OCSPResponse.sigRequired:
				// Serwer wymaga podpisanego żądania.
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS);
			case OCSPResponse.tryLater:
				// Serwer prosi o ponowienie żądania później.
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS);
			case OCSPResponse.unauthorized:
				// Klient nie jest uprawniony do zapytania.
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS);
			default:
				// Inny nieznany błąd.
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS);
		}
		return status;
	}

	/**
	 * Sprawdzenie zgodności pola nonce w żądaniu i odpowiedzi OCSP.
	 *
	 * @param basicOCSPResponse odpowiedź do sprawdzenia
	 * @param request żądanie OCSP
	 * @throws UniOCSPException pole nonce nie zgadza się
	 */
	private void checkNonce(BasicOCSPResponse basicOCSPResponse, OCSPRequest request) throws UniOCSPException {
		// Sprawdzanie parametrów wejściowych
		if (null == request) {
			throw new IllegalArgumentException("request is null");
		}
		if (null == basicOCSPResponse) {
			throw new IllegalArgumentException("basicOCSPResponse is null");
		}
		if (log.isDebugEnabled()) {
			log.debug("Sprawdzanie pola nonce");
		}
		
		byte[] reqNonce = null;
		byte[] respNonce = null;
		try {
			if (request.getNonce() != null) {
				// Newer IAIK versions return the raw nonce bytes. Older ones return the
				// DER-encoded OCTET STRING, which is unwrapped here so that both compare against
				// the response nonce the same way.
				if (IAIK.version >= 3.16)
					reqNonce = request.getNonce();
				else
					reqNonce = ((OCTET_STRING) new ASN1(request.getNonce()).toASN1Object()).getWholeValue();
	
				// The response nonce is read only when the request carried one. A request without
				// a nonce skips the comparison entirely.
				respNonce = basicOCSPResponse.getNonce();
			}
		} catch (Exception ex) {
			// Any failure while decoding either nonce is reported as an unreadable nonce, not as a
			// mismatch.
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_CANNOT_READ_NONCE);
		}
		// A response that drops the nonce gives respNonce null. Arrays.equals then returns false,
		// so the missing nonce is rejected in the same way as a different one.
		if (reqNonce != null && !Arrays.equals(reqNonce, respNonce)) {
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
		}
	}
	
	/**
	 * Udostępnia status certyfikatu uzyskany z OCSP.
	 * 
	 * @param basicOCSPResponse odpowiedź OCSP
	 * @param request żądanie OCSP
	 * @param cert weryfikowany certyfikat
	 * @param validationTime data na, którą weryfikowany jest certyfikat (null jeśli brak)
	 * @param signerValidator podmiot kontrolujący certyfikat podpisujący odpowiedź i ścieżkę certyfikatu
	 * @param validRespTime data, po której musi zostać wytworzona odpowiedź (null jeśli brak)
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 * @throws CertificateException
	 */
	private CertStatus evaluateBasicResponse(BasicOCSPResponse basicOCSPResponse, OCSPRequest request, 
			iaik.x509.X509Certificate cert, Date validationTime, OcspSignerValidator signerValidator, Date validRespTime) throws NoSuchAlgorithmException, PKIException, CertificateException {		
		// Wykonuje następujące czynności:
		// 1) sprawdza poprawność podpisu w odpowiedzi z certyfikatu,
		// 2) sprawdza identyfikatory,
		// 3) zwraca status

		CertStatus status = CertStatus.UNKNOWN;
		
		
		// Cached responses are evaluated with a null request. In that case there is no nonce to
		// compare and no ReqCert to match on.
		if (null != request) {
			checkNonce(basicOCSPResponse, request);
		}

		// A response without embedded certificates is refused, because the signer certificate is
		// taken from the response itself.
		boolean containsCerts = basicOCSPResponse.containsCertificates();
		if (false == containsCerts) {
			log.error("Odpowiedź serwera nie zawiera certyfikatu podpisującego żądanie (serwera OCSP). Biblioteka nie obsługuje takich odpowiedzi");
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE);
		}
				
		iaik.x509.X509Certificate ocspSignerCert = null;
		// weryfikacja podpisu odpowiedzi wraz z pobraniem certyfikatu podpisującego odpowiedź OCSP
		try {
			// verify() both checks the signature and returns the embedded signer certificate. That
			// certificate is then checked for trust before any status is read.
			ocspSignerCert = basicOCSPResponse.verify();
			if(log.isDebugEnabled()) {
				log.debug("Znaleziono certyfikat podpisującego odpowiedź OCSP w odpowiedzi: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			}
		} catch (SignatureException ex) {
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
		} catch (InvalidKeyException ex) {
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
		} catch (OCSPException ex) {
			throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
		}
		
		// sprawdzenie, czy podpisujący odpowiedź jest zaufany
		signerValidator.verifySignerPath(ocspSignerCert, cert);
		
		iaik.x509.X509Certificate issuerCert = null;
		// Without a request, the matching response is found by certificate and issuer, so the
		// issuer must be found by the validator in use.
		if (null == request) {
			// bez żądania odpowiedź wyszukiwana jest po certyfikacie i jego wystawcy
			issuerCert = signerValidator.findIssuerCertificate(cert);
			if (null == issuerCert) {
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, 
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		SingleResponse singleResponse = null;
		try {
			singleResponse = getSingleResponse(basicOCSPResponse, request, cert, issuerCert);
		} catch (OCSPException ex) {
			log.warn("Błąd podczas odczytywania odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", ex);
		} finally {
			// Both a missing entry and a swallowed OCSPException are reported as "response not for
			// this certificate". Any exception still in flight from the try is replaced by this
			// one.
			if (null == singleResponse) {
				log.debug("Nie odczytano statusu OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}

		// Sprawdzenie statusu certyfikatu
		iaik.x509.ocsp.CertStatus stat = singleResponse.getCertStatus();

		if (null == validationTime) {
			// From here on, a missing validation time means the current time. This affects both
			// the time checks and the comparison with the revocation time.
			validationTime = new Date();
		}
		checkResponseTimes(cert, validationTime, validRespTime, basicOCSPResponse.getProducedAt(), singleResponse.getThisUpdate(), singleResponse.getNextUpdate());

		// Ustalenie statusu certyfikatu.
		if (stat.getCertStatus() == iaik.x509.ocsp.CertStatus.GOOD) {
			status = CertStatus.GOOD;
			log.info("Weryfikowany certyfikat jest ważny (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		} else if (stat.getCertStatus() == iaik.x509.ocsp.CertStatus.REVOKED) {
			// A revocation dated after the validation time counts as good, because the certificate
			// was still valid at the moment being checked.
			if (stat.getRevokedInfo().getRevocationTime().after(validationTime) ) {
				log.info("Sprawdzany certyfikat jest odwołany po dacie na którą jest sprawdzany");
				status = CertStatus.GOOD;
			} else {
				status = CertStatus.REVOKED;
			}
		} else {
			// Any status other than good or revoked maps to UNKNOWN and is returned, not thrown.
			status = CertStatus.UNKNOWN;
		}
		return status;
	}
	
	/**
	 * Sprawdza czy czasy z odpowiedzi i czasy weryfikacji są zgodne.
	 *
	 * @param cert weryfikowany certyfikat
	 * @param validationTime data na którą ma być zweryfikowany certyfikat; jeśli podana, to certyfikat weryfikuje 
	 * się w czasach jego wystawienia i producedAt
	 * @param validRespTime podana, to OCSP musi być zwrócony po takiej dacie
	 * @param producedAt czas z odpowiedzi
	 * @param thisUpdate czas z odpowiedzi
	 * @param nextUpdate czas z odpowiedzi
	 * @throws UniOCSPException błąd weryfikacji czasów (czasy nieaktualne itp).
	 */
	private void checkResponseTimes(iaik.x509.X509Certificate cert, Date validationTime, Date validRespTime,
											Date producedAt, Date thisUpdate, Date nextUpdate) throws UniOCSPException {
		Date now = new Date();
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		if (null == validationTime) {
			validationTime = now;
		}
		// jeśli podano datę, to OCSP musi być zwrócony po tej dacie
		if (null != validRespTime) {
			// producedAt must be strictly later than the caution date. A response produced exactly
			// at that instant is rejected.
			if (false == producedAt.after(validRespTime)) {
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD, producedAt.toString(), validRespTime.toString(), CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		
		try {
			// The response must be produced while the checked certificate is valid. An expired or
			// not-yet-valid certificate gives a different error code for each case.
			cert.checkValidity(producedAt);
			if (log.isDebugEnabled()) {
				log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
			}
		} catch (CertificateExpiredException ex) {
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		} catch (CertificateNotYetValidException ex) {
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}
		
		Calendar limitDate = Calendar.getInstance();
		limitDate.setTime(thisUpdate);
		// The latest accepted validation time is thisUpdate plus both limits. With the defaults, a
		// thisUpdate of 12:00:00 accepts validation times up to 12:02:00 and rejects 12:02:00.001.
		limitDate.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
		// The test uses strict after(), so a validation time exactly on the limit still passes.
		if (validationTime.after(limitDate.getTime())) {
			if (log.isDebugEnabled()) {
				log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
			} 
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, thisUpdate.toString(), validationTime.toString());			
		}

		// nextUpdate is optional in OCSP. When it is absent, only the thisUpdate window bounds the
		// response's freshness.
		if (nextUpdate != null && validationTime.after(nextUpdate)) {
			if (log.isDebugEnabled()) {
				log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
			}
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, nextUpdate.toString(), validationTime.toString());
		}
		
		limitDate = Calendar.getInstance();
		limitDate.setTime(now);
		// The clock skew is allowed in the other direction here. With a one-minute limit and a
		// local time of 12:00:00, a thisUpdate of 12:01:00 passes, but 12:01:00.001 is rejected as
		// being in the future.
		limitDate.add(Calendar.MILLISECOND, clockDiffLimitMillis);
		// This test is measured against the real current time, not against validationTime, so it
		// applies even when validating for a past date.
		if (thisUpdate != null && limitDate.getTime().before(thisUpdate)) {
			if (log.isDebugEnabled()) {
				log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
			}
			throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, thisUpdate.toString(), validationTime.toString());						
		}
	}

	/**
	 * Odczytuje z odpowiedzi OCSP pierwszą odpowiedź dla odpowiedniego żądania albo dla certyfikatu.
	 * 
	 * @param basicOCSPResponse
	 * @param request
	 * @param cert
	 * @param issuerCert
	 * @return
	 * @throws OCSPException
	 */
	private SingleResponse getSingleResponse(BasicOCSPResponse basicOCSPResponse, OCSPRequest request, 
			iaik.x509.X509Certificate cert, iaik.x509.X509Certificate issuerCert) throws OCSPException {
		if (null == basicOCSPResponse) {
			throw new IllegalArgumentException("basicOCSPResponse is null");
		}
		SingleResponse singleResponse = null;
		// wyszukiwanie odpowiedzi na żądanie lub odpowiedzi na certyfikat
		if (null != request) {
			ReqCert reqCert = null;
			Request[] reqList = request.getRequestList();
			// An empty request list leaves reqCert null, which is reported as an argument error.
			if (reqList.length > 0) {
				reqCert = reqList[0].getReqCert();
			}
			if (null == reqCert) {
				throw new IllegalArgumentException("request without ReqCert");
			}
			singleResponse = basicOCSPResponse.getSingleResponse(reqCert);
		} else {
			if (null == cert || null == issuerCert) {
				throw new IllegalArgumentException("If request is null, cert and issuerCert must not be null");
			}
			// The third argument is passed as null.
			singleResponse = basicOCSPResponse.getSingleResponse(cert, issuerCert, null);
		}
		return singleResponse;
	}

	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date validationTime, 
			OutputStream outputStream) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		DefaultOcspSignerValidator signerValidator = new DefaultOcspSignerValidator(validationTime);
		return checkCertStatus(iaikCert, null, outputStream, null, validationTime, signerValidator);
	}

	@Override
	public CertStatus getOCSPStatus(X509Certificate cert, Date validationTime, Date cautionDate, OutputStream outputStream) throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
		DefaultOcspSignerValidator signerValidator = new DefaultOcspSignerValidator(cautionDate);
		return checkCertStatus(iaikCert, null, outputStream, validationTime, cautionDate, signerValidator);
	}
	
	@Override
	public CertStatus getOCSPStatusOnGivenData(X509Certificate cert, Date validationTime, Date startDate, Date cautionDate, 
			EnuRevReq endCertRevReq, EnuRevReq caRevReq, List<X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses) 
			throws CertificateException, NoSuchAlgorithmException, PKIException {
		ValidationConstraints constraints = new ValidationConstraints(endCertRevReq, caRevReq, startDate, cautionDate);
		ValidationData completeValData = new ValidationData();
		completeValData.certificates = certs;
		completeValData.crls = crls;
		completeValData.ocspResponses = ocspResponses;
		
		OnGivenDataOcspSignerValidator signerValidator = new OnGivenDataOcspSignerValidator(constraints, completeValData);
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());

		Collection<byte[]> ocspVals = findCachedOcspResponses(iaikCert, certs, ocspResponses);
		if( (null != ocspVals) && !ocspVals.isEmpty()) {
			CertStatus status = null;
			// Responses are tried in the order given. The first one that yields good or revoked
			// wins.
			for (byte[] ocspValItem : ocspVals) {
				BasicOCSPResponse basicResp = null;
				try {
					basicResp = new BasicOCSPResponse(ocspValItem);
				} catch (CodingException ex) {
					log.error("Błąd dekodowania odpowiedzi OCSP (BasicOCSPResponse)", ex);
					throw new UniOCSPException(PKIErrorCode.CODING_ERROR, "BasicOCSPResponse");
				}
				
				CertStatus respStatus = null;
				try {
					respStatus = evaluateBasicResponse(basicResp, null, iaikCert, validationTime, signerValidator, cautionDate);
				// An UNKNOWN answer does not end the loop, so a later response may still give a
				// definite status.
				if (CertStatus.UNKNOWN == respStatus) {
					continue;
				}else{
					status = respStatus;
				}
				break;
				} catch (UniOCSPException ex) {
					// A response that is about another certificate is skipped. Any other
					// validation error stops the loop and is rethrown.
					if (PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT.equals(ex.getErrorCode())) {
						continue;
					}
					log.error("Błąd podczas sprawdzania statusu certyfikatu na przekazanych odpowiedziach OCSP (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", ex);
					throw ex;
				}
			}
			// When every response was skipped, null is returned, not UNKNOWN.
			return status;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			// No stored responses for the certificate counts as a caller error, not as an unknown
			// status.
			throw new IllegalArgumentException("Brak odpowiedzi OCSP dla certyfikatu (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

	}
	
	/**
	 * Odczytuje z przekazanych danych odpowiedzi OCSP zapisane dla danego certyfikatu. 
	 *   
	 * @param cert
	 * @param certs
	 * @param ocspVals
	 * @return odpowiedzi OCSP dla certyfikatu albo {@code null}, jeżeli certyfikatu nie ma na liście
	 */
	private Collection<byte[]> findCachedOcspResponses(iaik.x509.X509Certificate cert, List<X509Certificate> certs, List<Collection<byte[]>> ocspVals) {
		Collection<byte[]> ocspValsList = null;
		// certs, crls and ocspResponses are parallel lists, so the certificate's index selects its
		// responses. The lookup depends on equals between the IAIK copy and the entries in the
		// list.
		if ( certs.contains(cert) ) {
			ocspValsList = ocspVals.get( certs.indexOf(cert) );
		}
		return ocspValsList;
	}
	
	@Override
	public CertStatus getOCSPStatusExt(X509Certificate cert, Date validationTime, Date cautionDate, EnuRevReq endCertRevReq, 
				EnuRevReq caRevReq, List<X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses) 
		throws CertificateException, NoSuchAlgorithmException, PKIException, UnknownHostException, IOException {
		// certs, crls i ocspResponses muszą być jednocześnie null albo różne od null
		if (null == certs) { 
			if ((null != crls) || (null != ocspResponses)) {
				throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
			}
		} else {
			if ( (null == crls) || (null == ocspResponses) ) {
				throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
			}
		}
		
		// validationTime is passed as the start date and cautionDate as the end date of signer
		// path validation.
		ValidationConstraints constraints = new ValidationConstraints(endCertRevReq, caRevReq, validationTime, cautionDate);

		ValidationData validationData = new ValidationData();
		validationData.certificates = certs;
		validationData.crls = crls;
		validationData.ocspResponses = ocspResponses;
		
		ExtendedOcspSignerValidator signerValidator = new ExtendedOcspSignerValidator(constraints, validationData);
		
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());

		// The response bytes are collected so they can be added to the caller's validation data
		// afterwards.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		CertStatus status = checkCertStatus(iaikCert, null, os, validationTime, cautionDate, signerValidator);

		// zapisanie odpowiedzi dla weryfikowanego certyfikatu
		if (null != certs) {
			// The lists are changed in place and kept equal in length. A new certificate gets an
			// empty CRL collection so the indexes stay aligned.
			if (!certs.contains(cert)) {
				// dopisanie certyfikatu do certs, jego odpowiedzi do ocspResponses i pustej kolekcji CRL do crls
				certs.add(cert);
				crls.add(new ArrayList<X509CRL>());
				Collection<byte[]> ocspValueColl = new ArrayList<byte[]>();
				ocspValueColl.add( os.toByteArray() );
				ocspResponses.add(ocspValueColl);
			} else {
			    // A certificate that is already known gets the new response appended to its
			    // existing collection.
			    Collection<byte[]> ocspValueColl = ocspResponses.get( certs.indexOf(cert) );
				ocspValueColl.add( os.toByteArray() );
			}
		}
		return status;
	}

	/**
	 * Weryfikuje ścieżkę certyfikacji podpisującego odpowiedź OCSP z uwzględnieniem ograniczeń walidacji
	 * i gromadzi dane walidacyjne w przekazanym obiekcie.<br>
	 * W przypadku, gdy odpowiedź OCSP <b>nie</b> jest podpisana przez wystawcę certyfikatu weryfikowanego, to certyfikat podpisującego musi być skonfigurowany w
	 * {@code pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy}<br>
	 */
	private static class ExtendedOcspSignerValidator extends OcspSignerValidator {
		
		public ExtendedOcspSignerValidator(ValidationConstraints constraints, ValidationData outValidationData) {
			super(constraints, outValidationData);
			if (null == outValidationData) {
				throw new IllegalArgumentException("outValidationData is null");
			}
		}
		@Override
		void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate cert) throws UniOCSPException, PKIException, CertificateException {
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			iaik.x509.X509Certificate endCert = ocspSignerCert;
			UniX509 x509lib = UniX509Factory.getInstance();
			try {
				// jeśli certyfikat podpisującego OCSP jest certyfikatem weryfikowanym (i nie jest samopodpisany), to ścieżka weryfikowana jest od jego wystawcy
				if (ocspSignerCert.equals(cert) && false == ocspSignerCert.getIssuerX500Principal().equals(ocspSignerCert.getSubjectX500Principal())) {
					if (log.isDebugEnabled()) {
						log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym na tym OCSP. Weryfikację ścieżki kontynuujemy od jego wystawcy");
					}
					endCert = (iaik.x509.X509Certificate) findIssuerCertificate(ocspSignerCert);
				}
				// Revocation levels and the end date come from the caller's constraints. The path
				// data is collected into the shared validation data.
				x509lib.verifyCertificationPathExt(endCert, constraints.endCertRevReq, constraints.caRevReq, 
						null, constraints.endDate, validationData.certificates, validationData.crls, validationData.ocspResponses);
			} catch (Exception ex) {
				log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", ex);
				throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			}

			// budowanie ścieżek certyfikacji certyfikatu serwera OCSP i certyfikatu weryfikowanego
			CertificationPath ocspCertPath = buildCertificationPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			CertificationPath verifiedCertPath = buildCertificationPath(cert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(cert));

			// sprawdza czy certyfikat podpisujący odpowiedź jest "zaufany" 
			if (false == isTrustedResponder(ocspCertPath, verifiedCertPath)) {
				String ocspSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspCertPath.getTargetCertificate());
				String verifiedSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				String errMsg = "Certyfikat podpisującego odpowiedź OCSP nie jest zaufany (cert ocsp: " + ocspSubject
					+ "; cert weryfikowany: " + verifiedSubject + ")";  
				log.error(errMsg);
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSubject, verifiedSubject);
			}
			
		}
		
		@Override
		iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate x509Cert) {
			iaik.x509.X509Certificate issuerCert = null;
			try {
				X509Certificate cert = UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(x509Cert);
				issuerCert = new iaik.x509.X509Certificate(cert.getEncoded());
			} catch (CertificateEncodingException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (CertificateException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (UniCertificateStoreManagerException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (PKIException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			}
			return issuerCert;
		}
		
		@Override
		CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert) throws CertificateException, PKIException {
			if (null == cert) {
				throw new IllegalArgumentException("cert is null");
			}
			try {
				CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
				// A path whose certificates carry an unsupported critical extension is rejected
				// here, even if the path can be built.
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
				return path;
			} catch (PKIException ex) {
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
				throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}

		}

	}
	
	/**
	 * Walidacja podpisującego odpowiedź OCSP na podstawie przekazanych danych walidacyjnych
	 */
	private static class OnGivenDataOcspSignerValidator extends OcspSignerValidator {
		ValidationData completeData;
		public OnGivenDataOcspSignerValidator(ValidationConstraints constraints, ValidationData completeData) {
			// No output data object is given, because this validator only reads the data it is
			// handed.
			super(constraints, null);
			if (null == completeData) {
				throw new IllegalArgumentException("completeValData is null");
			}
			this.completeData = completeData;
		}
		@Override
		void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate cert) throws CertificateException, PKIException {
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			UniX509 x509lib = UniX509Factory.getInstance();
			try {
				// jeśli certyfikat podpisującego OCSP jest certyfikatem weryfikowanym (i nie jest samopodpisany), to ścieżka weryfikowana jest od jego wystawcy
				if (ocspSignerCert.equals(cert)) {
					if (!ocspSignerCert.getIssuerX500Principal().equals(ocspSignerCert.getSubjectX500Principal())) {
						if (log.isDebugEnabled()) {
							log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym na tym OCSP. Weryfikację ścieżki kontynuujemy od jego wystawcy");
						}
						// Signer paths are verified here without revocation checking. The start
						// date is passed both as the start and as the reference time.
						x509lib.verifyCertificationPathOnGivenData(findIssuerCertificate(ocspSignerCert), EnuRevReq.noCheck, EnuRevReq.noCheck, 
								this.constraints.startDate, this.constraints.startDate, this.constraints.endDate, completeData.certificates, completeData.crls, completeData.ocspResponses);
					}
				} else {
					x509lib.verifyCertificationPathOnGivenData(ocspSignerCert, EnuRevReq.noCheck, EnuRevReq.noCheck, 
							this.constraints.startDate, this.constraints.startDate, this.constraints.endDate, completeData.certificates, completeData.crls, completeData.ocspResponses);
				}
			} catch (Exception ex) {
				log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", ex);
				throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			}
			// budowanie ścieżek certyfikacji certyfikatu serwera OCSP i certyfikatu weryfikowanego
			CertificationPath ocspCertPath = buildCertificationPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			CertificationPath verifiedCertPath = buildCertificationPath(cert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: " +  CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			// sprawdza czy certyfikat podpisujący odpowiedź jest "zaufany" 
			if (false == isTrustedResponder(ocspCertPath, verifiedCertPath)) {
				String ocspSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspCertPath.getTargetCertificate());
				String verifiedSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				String errMsg = "Certyfikat podpisującego odpowiedź OCSP nie jest zaufany (cert ocsp: " + ocspSubject
					+ "; cert weryfikowany: " + verifiedSubject + ")";  
				log.error(errMsg);
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSubject, verifiedSubject);
			}
			
		}
		
		@Override
		iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate x509Cert) {
			UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
			iaik.x509.X509Certificate issuerCert = null;
			try {
				// The issuer is searched only in the certificates passed in.
				X509Certificate cert = certStoreManager.getIssuerCertificate(completeData.certificates, x509Cert);
				issuerCert = new iaik.x509.X509Certificate(cert.getEncoded());
			} catch (UniCertificateStoreManagerException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (PKIException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (CertificateEncodingException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (CertificateException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			}
			return issuerCert;
		}
		@Override
		CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert) throws CertificateException, PKIException {
			if (null == cert) {
				throw new IllegalArgumentException("cert is null");
			}
			UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
			try {
				// The path is built only from the certificates passed in, so a missing
				// intermediate there makes the build fail.
				CertificationPath path = certStoreManager.getCertificationPath(completeData.certificates, cert);
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
				return path;
			} catch (PKIException ex) {
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}

	}
	
	/**
	 * Obsługa domyślna.
	 * Sprawdza ważność certyfikatu podpisującego odpowiedź OCSP na chwilę bieżącą oraz buduje ścieżki
	 * certyfikacji z magazynów certyfikatów.
	 */
	private static class DefaultOcspSignerValidator extends OcspSignerValidator {

		public DefaultOcspSignerValidator(ValidationConstraints constraints, ValidationData outValidationData) {
			super(constraints, outValidationData);
			if (null == constraints) {
				throw new IllegalArgumentException("validationConstraints is null");
			}
		}
		/**
		 * The default validator does not check revocation on the signer path. The given time is
		 * kept only as the end date.
		 */
		public DefaultOcspSignerValidator(Date validationTime) {
			super(new ValidationConstraints(defaultEndCertRevReq, defaultCaRevReq, null, validationTime), null);
		}
		
		@Override
		void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate verifiedCert) throws PKIException, CertificateException {
			// sprawdzanie ważności certyfikatu wystawiającego OCSP
			try {
				// The signer certificate is checked against the current clock, not against the
				// validation time. A responder certificate that has since expired is therefore
				// rejected even for a past date.
				ocspSignerCert.checkValidity();
			} catch (CertificateNotYetValidException ex) {
				String subject = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera OCSP nie jest jeszcze ważny (cert: " + subject + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, subject);
			} catch (CertificateExpiredException ex) {
				String subject = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert);
				if (log.isDebugEnabled()) {
					log.debug("Certyfikat serwera OCSP jest przeterminowany (cert: " + subject + ")");
				}
				throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, subject);
			}
			// budowanie ścieżek certyfikacji certyfikatu serwera OCSP i certyfikatu weryfikowanego
			
			log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			CertificationPath ocspCertPath = buildCertificationPath(ocspSignerCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert));
			// Both paths must be complete. The issuer and root helpers reject incomplete paths
			// with IllegalArgumentException.
			CertificationPath verifiedCertPath = buildCertificationPath(verifiedCert);
			log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla weryfikowanego certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));
			// sprawdza czy certyfikat podpisujący odpowiedź jest "zaufany" 
			if (false == isTrustedResponder(ocspCertPath, verifiedCertPath)) {
				String ocspSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(ocspCertPath.getTargetCertificate());
				String verifiedSubject = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
				String errMsg = "Certyfikat podpisującego odpowiedź OCSP nie jest zaufany (cert ocsp: " + ocspSubject
					+ "; cert weryfikowany: " + verifiedSubject + ")";  
				log.error(errMsg);
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED, ocspSubject, verifiedSubject);
			}
		}
		
		@Override
		iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate x509Cert) {
			iaik.x509.X509Certificate issuerCert = null;
			try {
				X509Certificate cert = UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(x509Cert);
				issuerCert = new iaik.x509.X509Certificate(cert.getEncoded());
			} catch (CertificateEncodingException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (CertificateException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (UniCertificateStoreManagerException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			} catch (PKIException ex) {
				if(log.isDebugEnabled())
					log.debug("Error while finding issuer's certificate", ex);
			}
			return issuerCert;
		}
		
		@Override
		CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert) throws CertificateException, PKIException {
			if (null == cert) {
				throw new IllegalArgumentException("cert is null");
			}
			try {
				CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
				CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
				return path;
			} catch (PKIException ex) {
				log.error("Nie można zbudować ścieżki dla certyfikatu {}", CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
				throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}

		}
		
	}
	
	/**
	 * Odpowiedzialna za realizację walidacji odbywającej się wewnątrz
	 * UniOCSPImpl.evaluateBasicResponse(...) dla pozyskanej odpowiedzi OCSP
	 *
	 */
	private static abstract class OcspSignerValidator {

		protected ValidationData validationData;
		protected ValidationConstraints constraints;

		public OcspSignerValidator(ValidationConstraints constraints, ValidationData outValidationData) {
			this.constraints = constraints; 
			this.validationData = outValidationData;
		}

		/**
		 * Implementations throw when the signer is not acceptable for the checked certificate.
		 * Returning normally means the signer is accepted.
		 */
		abstract void verifySignerPath(iaik.x509.X509Certificate ocspSignerCert, iaik.x509.X509Certificate cert) throws UniOCSPException, PKIException, CertificateException;
		abstract CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert) throws UniOCSPException, CertificateException, PKIException;
		/**
		 * Returns null when no issuer is found.
		 */
		abstract iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate x509Cert);
		
		/** Sprawdza czy dwie kompletne ścieżki certyfikacji mają ten sam certyfikat główny.
		 * 
		 * @param certPath1
		 * @param certPath2
		 * @return
		 */
 		protected boolean rootsMatch(CertificationPath certPath1, CertificationPath certPath2) {
			if (null == certPath1 || null == certPath2) {
				throw new IllegalArgumentException("cerPath1 or certPath2 is null");
			}
			if ( (false == certPath1.isComplete()) || (false == certPath2.isComplete()) ) {
				throw new IllegalArgumentException("certPath1 or certPath2 is not complete");
			}
 			// Roots are compared by certificate equality, not by name.
 			return certPath1.getRootCertificate().equals(certPath2.getRootCertificate());
 		}
		
 		/** Pobiera z kompletnej ścieżki certyfikat wystawcy certyfikatu docelowego (drugi element ścieżki),
 		 * a dla ścieżki jednoelementowej jej jedyny certyfikat.
 		 * @param certPath 
 		 * @return obiekt X509Certificate
 		 */
 		protected static X509Certificate getIssuerFromPath(CertificationPath certPath) {
 			if (certPath == null) {
 				throw new IllegalArgumentException("'certPath' can't be null");
 			}
 			if (!certPath.isComplete()) {
 				throw new IllegalArgumentException("'certPath' can't be incomplete");
 			}
 			X509Certificate ret = null;
 			Vector<X509Certificate> certifications = certPath.getPath();
 			// The target certificate sits at index 0 and its issuer at index 1. A single-element
 			// path is self-issued, so it is its own issuer.
 			if (certifications.size() > 1) {
				ret = (X509Certificate) certifications.get(1);
 			} else {
 				// tylko jeden certyfikat w ścieżce
 				ret = (X509Certificate) certifications.get(0);
 			}
 			return ret;
 		}
 		
 		/**
 		 * Sprawdza, czy certyfikat podpisujący odpowiedź OCSP jest wystawcą certyfikatu weryfikowanego.
 		 * @param ocspSignerCert certyfikat podpisującego odpowiedź OCSP
 		 * @param verifiedCertPath ścieżka certyfikacji weryfikowanego certyfikatu
 		 * @return <tt>true</tt> - jeśli certyfikat podpisujący odpowiedź OCSP jest wystawcą certyfikatu weryfikowanego
 		 */
 		protected boolean isConfiguredTrustedResponder(X509Certificate ocspSignerCert, CertificationPath verifiedCertPath) {
 			if (ocspSignerCert == null) {
 				throw new IllegalArgumentException("'ocspSignerCert' can't be null");
 			}
 			if (verifiedCertPath == null) {
 				throw new IllegalArgumentException("'verifiedCertPath' can't be null");
 			}
 			log.debug("Sprawdzanie czy odp. OCSP jest podpisana przez wystawcę certyfikatu weryfikowanego (ocspSignerCert: " 
				+ CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
				+ "; verifiedCert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
			
 			// Equality with the issuer of the checked certificate is the only test made here. No
 			// configuration is read, despite the method name.
 			boolean ret = ocspSignerCert.equals(getIssuerFromPath(verifiedCertPath));
 			if (log.isDebugEnabled()) {
 				if (ret) {
 					log.debug("Odp. OCSP podpisana przez wystawcę certyfikatu weryfikowanego");
 				} else {
 					log.debug("Odp. OCSP nie jest podpisana przez wystawcę certyfikatu weryfikowanego");
 				}
 			}
 			return ret;
 		}
		
		/**
		 * Sprawdza czy wystawcy certyfikatów docelowych dwóch ścieżek certyfikacji są tym samym certyfikatem
		 * @param certPath1 pierwsza ścieżka certyfikacji
		 * @param certPath2 druga ścieżka certyfikacji
		 * @return <tt>true</tt> wystawcy są tożsami
		 */
		protected boolean issuersMatch(CertificationPath certPath1, CertificationPath certPath2) {
			// pierwsza certyfikat pośredni bądź root 
			X509Certificate issuerCert1 = getIssuerFromPath(certPath1);
			X509Certificate issuerCert2 = getIssuerFromPath(certPath2);
			boolean ret = issuerCert1.equals(issuerCert2);
			if (ret) {
				log.debug("Certyfikaty końcowe mają tych samych wystawców");
			} else {
				log.debug("Certyfikaty końcowe mają różnych wystawców");
			}
			return ret;
		}
	
		/**
		 * Sprawdza czy certyfikat podpisujący odpowiedź OCSP jest zaufany.
		 * Certyfikat z przeznaczeniem OCSP jest zaufany, jeśli
		 * <ol>
		 * <li>ma tego samego wystawcę co certyfikat weryfikowany,
		 * <li>albo ma ten sam certyfikat główny co certyfikat weryfikowany &mdash; jeśli {@code pl.pelritec.procertum.ocsp.trustIfRootEquals = true},
		 * <li>albo jest skonfigurowany jako zaufany (patrz {@link #isTrustedResponderConfigured(iaik.x509.X509Certificate, CertificationPath)}).
		 * </ol>
		 * Pozostałe certyfikaty są zaufane, jeśli są wystawcą certyfikatu weryfikowanego.
		 * @param ocspCertPath ścieżka certyfikacji certyfikatu podpisującego odpowiedź
		 * @param verifiedCertPath ścieżka certyfikacji certyfikatu weryfikowanego
		 * @return <tt>true</tt> jeśli certyfikat podpisujący OCSP jest zaufany
		 * dla certyfikatu weryfikowanego
		 * @throws CertificateException
		 * @throws PKIException
		 */
		protected boolean isTrustedResponder(CertificationPath ocspCertPath, CertificationPath verifiedCertPath) throws CertificateException, PKIException {
			log.debug("Sprawdzanie czy certyfikat podpisujący OCSP jest zaufany");
			boolean trusted = false;
			iaik.x509.X509Certificate ocspSignerCert = CertificateUtils.convert(ocspCertPath.getTargetCertificate());
			// A certificate marked for OCSP use is trusted through a shared issuer, an optional
			// shared root, or configuration. Any other signer is trusted only when it is the
			// checked certificate's issuer.
			if (CertificateUsage.isOCSP(ocspSignerCert)) {
				// certyfikat weryfikowany musi być wystawiony przez tego samego wystawcę ...
				trusted = issuersMatch(ocspCertPath, verifiedCertPath);
				
				if (!trusted) {
					// ... ewentualnie w pewnych warunkach ten sam root.
					if (BooleanUtils.toBoolean( CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.trustIfRootEquals", "false") )) 
						trusted = rootsMatch(ocspCertPath, verifiedCertPath);
					}
				
				// jeżeli certyfikat podpisujący OCSP nie spełnia powyższych warunków, to musi posiadać zaufanie skonfigurowane ...
				if (false == trusted) {
					// Configuration is consulted only after the issuer and root tests have failed.
					trusted = isTrustedResponderConfigured(ocspSignerCert, verifiedCertPath);
				}
			} else {
				// ... certyfikat bez przeznaczenia OCSP musi być wystawcą certyfikatu weryfikowanego
				trusted = isConfiguredTrustedResponder((X509Certificate) ocspSignerCert, verifiedCertPath);
				}
			if (trusted) {
				log.debug("Certyfikat podpisujący OCSP jest zaufany");
			} else {
				log.debug("Certyfikat podpisujący OCSP nie jest zaufany");
			}
			return trusted;
		}
		
		/**
		 * Sprawdza czy certyfikat podpisujący odpowiedź OCSP jest skonfigurowany jako zaufany dla wystawcy certyfikatu weryfikowanego.
		 * Wykorzystuje w tym celu konfigurację {@code pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy}; 
		 * certyfikat musi się też znajdować w magazynach.
		 * 
		 * @param ocspSignerCert certyfikat podpisujący odpowiedź OCSP
		 * @param verifiedCertPath ścieżka certyfikacji certyfikatu weryfikowanego
		 * @return <tt>true</tt> jeśli certyfikat podpisujący OCSP jest skonfigurowany jako zaufany
		 * @throws UniOCSPException
		 */
		protected boolean isTrustedResponderConfigured(iaik.x509.X509Certificate ocspSignerCert, CertificationPath verifiedCertPath) throws UniOCSPException {
			if(log.isDebugEnabled()) {
				log.debug("Sprawdzanie czy podpisujacy OCSP jest skonfigurowany jako zaufany");
			}
			boolean ret = false;
			if (ocspSignerCert == null) {
				throw new NullPointerException("'ocspSignerCert' can't be null");
			}
			if (verifiedCertPath == null) {
				throw new NullPointerException("'verifiedCertPath' can't be null");
			}
			// Null and empty paths get the same message. Both are rejected before
			// getIssuerFromPath would fail on get(0).
			if (verifiedCertPath.getPath() == null) {
				throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
			}
			if (verifiedCertPath.getPath().isEmpty()) {
				throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
			}
			if (false == verifiedCertPath.isComplete()) {
				throw new IllegalArgumentException("'verifiedCertPath' must be complete");
			}
			try {
				// The key is derived from the fingerprint of the checked certificate's issuer.
				// Each issuer therefore has its own list of trusted responders.
				String configKey = PropertiesUtil.getPropertyKeyForCertByFingerPrint("pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy", 
						CertificateUtils.convert( getIssuerFromPath(verifiedCertPath) ));			
				String value = CommonProperties.getInstance().getProperty(configKey, "");
				if(log.isDebugEnabled()) {
					log.debug("Odczytano property " + configKey + " = " + value);
				}
				// A missing or blank property means no configured responders, so the result is
				// false, not an error.
				if (StringUtils.isNotBlank(value)) {
					try {
						// A fingerprint match alone is not enough. The signer must also be present
						// in the certificate stores.
						for (Object sha1 : PropertiesUtil.parseSha1(value)) {
							if (Arrays.equals((byte[]) sha1, ocspSignerCert.getFingerprintSHA())) {
								// certyfikat musi być w magazynach
								if (UniCertificateStoreManagerFactory.getInstance().findCertificate(ocspSignerCert)) {
									ret = true;
									break;
								}
							}
						}
					} catch (PropertiesUtilException ex) {
						log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
						throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, configKey);
					} catch (PKIException ex) {
						log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
						throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, configKey);
					}
				}
			} catch (CertificateException ex) {
				// An encoding failure during issuer conversion is reported without the
				// configuration key.
				throw new UniOCSPException(ex);
			}
			if (ret) {
				log.debug("Certyfikat podpisujący OCSP jest skonfigurowany jako zaufany (podpisujący OCSP: " 
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
					+ "; cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
			} else {
				log.debug("Certyfikat podpisujący OCSP NIE jest skonfigurowany jako zaufany (podpisujący OCSP: " 
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
					+ "; cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")");
			}
			return ret;
		}
	}

	/** 
	 * Weryfikuje czasy z odpowiedzi OCSP.
	 */
	private static class OcspResponseTimeValidator {
		
		/** Sprawdza czy czasy z odpowiedzi i czasy walidacji są zgodne.
		 * 
		 * @param cert weryfikowany certyfikat
		 * @param validationTime data na którą ma być zweryfikowany certyfikat; jeśli nie podana, to czas bieżący
		 * @param cautionDate data ostrożności (nie jest tu sprawdzana)
		 * @param producedAt czas z odpowiedzi
		 * @param thisUpdate czas z odpowiedzi
		 * @param nextUpdate czas z odpowiedzi
		 * @throws UniOCSPException błąd weryfikacji czasów (czasy nieaktualne itp).
		 */
		public void validateResponseTimes(iaik.x509.X509Certificate cert, Date validationTime, Date cautionDate,
																					Date producedAt, Date thisUpdate, Date nextUpdate) throws UniOCSPException {
			Date now = new Date();
			if (null == cert) {
				throw new IllegalArgumentException("cert is null");
			}
			if (null == validationTime) {
				validationTime = now;
			}
			
			// The producedAt check runs first, then thisUpdate freshness, then nextUpdate, then
			// the future-thisUpdate check. The first failure decides the error code.
			checkProducedAtValidity(cert, producedAt);
			checkThisUpdateRecent(thisUpdate, validationTime);
			checkNextUpdate(nextUpdate, validationTime);
			checkThisUpdateNotFuture(thisUpdate, now, validationTime);
		}
	
		/**
		 * Sprawdza czy producedAt z odpowiedzi OCSP przypada po ew. dacie cautionDate.
		 * 
		 * @param cautionDate podana, to OCSP musi być zwrócony po takiej dacie
		 * @param producedAt czas z odpowiedzi
		 * @param cert weryfikowany certyfikat
		 * @throws UniOCSPException błąd weryfikacji czasów: producedAt nie przypada po cautionDate
		 */
		protected void checkProducedAtCertOrder(Date cautionDate, Date producedAt, X509Certificate cert) throws UniOCSPException {
			if (null != cautionDate) {
				// Equal times fail here as well, because only a strictly later producedAt passes.
				if (false == producedAt.after(cautionDate)) {
					throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD, producedAt.toString(), cautionDate.toString(), CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
			}
		}
		
		/**
		 * Sprawdza czy producedAt z odpowiedzi OCSP przypada w okresie ważności certyfikatu weryfikowanego.
		 * 
		 * @param cert weryfikowany certyfikat
		 * @param producedAt czas z odpowiedzi
		 * @throws UniOCSPException błąd weryfikacji czasów: czas producedAt przypada poza okresem ważności certyfikatu weryfikowanego
		 */
		protected void checkProducedAtValidity(iaik.x509.X509Certificate cert, Date producedAt) throws UniOCSPException {
			try {
				cert.checkValidity(producedAt);
				if (log.isDebugEnabled()) {
					log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
				}
			} catch (CertificateExpiredException ex) {
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			} catch (CertificateNotYetValidException ex) {
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			}
		}
		
		/**
		 * Sprawdza czy czas walidacji nie przypada później niż thisUpdate powiększony o
		 * (thisUpdateValidityMillis + clockDiffLimitMillis) milisekund.
		 * @param thisUpdate czas z odpowiedzi
		 * @param validationTime data na którą ma być zweryfikowany certyfikat
		 * @throws UniOCSPException błąd weryfikacji czasów: thisUpdate zbyt odległy od czasu walidacji
		 */
		protected void checkThisUpdateRecent(Date thisUpdate, Date validationTime) throws UniOCSPException {
			Calendar limit = Calendar.getInstance();
			limit.setTime(thisUpdate);
			// Same window as in checkResponseTimes. With the one-minute defaults, a response is
			// accepted up to two minutes after thisUpdate.
			limit.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
			if (validationTime.after(limit.getTime())) {
				if (log.isDebugEnabled()) {
					log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
				} 
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT, thisUpdate.toString(), validationTime.toString());			
			}
		}
		
		/**
		 * Sprawdza czy czas walidacji nie przypada po nextUpdate.
		 * 
		 * @param nextUpdate czas z odpowiedzi
		 * @param validationTime data na którą ma być zweryfikowany certyfikat
		 * @throws UniOCSPException błąd weryfikacji czasów: czas walidacji przypada po nextUpdate
		 */
		protected void checkNextUpdate(Date nextUpdate, Date validationTime) throws UniOCSPException {
			if (nextUpdate != null && validationTime.after(nextUpdate)) {
				if (log.isDebugEnabled()) {
					log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
				}
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, nextUpdate.toString(), validationTime.toString());
			}
		}
		
		/**
		 * Rejects a thisUpdate later than now plus clockDiffLimitMillis. validationTime is used
		 * only in the error message.
		 */
		protected void checkThisUpdateNotFuture(Date thisUpdate, Date now, Date validationTime) throws UniOCSPException {
			Calendar limitDate = Calendar.getInstance();
			limitDate.setTime(now);
			limitDate.add(Calendar.MILLISECOND, clockDiffLimitMillis);
			if (thisUpdate != null && limitDate.getTime().before(thisUpdate)) {
				if (log.isDebugEnabled()) {
					log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
				}
				throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE, thisUpdate.toString(), validationTime.toString());						
			}
		}
	}
	
	/**
	 * Ograniczenia definiowane przy walidacji certyfikatów wystawiających OCSP.
	 */
	private static class ValidationConstraints {
		/**
		 * Neither revocation level may be null, but both dates may be, and a null date means the
		 * bound is not given.
		 */
		public final EnuRevReq endCertRevReq;
		public final EnuRevReq caRevReq;
		/** Data początkowa walidacji */
		public final Date startDate;
		/** Data końcowa walidacji */
		public final Date endDate;
		public ValidationConstraints(EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date startDate, Date endDate) {
			if (null == endCertRevReq || null == caRevReq) {
				throw new IllegalArgumentException("endCertRevReq or caRevReq is null");
			}
			this.endCertRevReq = endCertRevReq;
			this.caRevReq = caRevReq;
			this.startDate = startDate;
			this.endDate = endDate;
		}
	}

	/**
	 * The three lists are parallel by index. Callers usually replace these defaults with their own
	 * lists, and those may be null.
	 */
	private static class ValidationData {
		public List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		public List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
		public List<Collection<byte[]>> ocspResponses = new ArrayList<Collection<byte[]>>();
	}
}
