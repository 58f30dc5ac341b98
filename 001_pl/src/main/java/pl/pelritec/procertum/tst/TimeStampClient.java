/*
 * Gets RFC 3161 time-stamp tokens from a TSA server over HTTP and verifies tokens against data or
 * a digest. Each request path reduces its input to a digest, builds a TimeStampReq with a random
 * nonce, sends it, and runs the response through checkResponse and verifyToken before returning
 * the token or the whole response. The auth variants wrap the request in a CMS SignedData signed
 * with a caller's certificate and key, then POST it through HttpTransport. The instance fields
 * tsaUrl and tsaPolicyId are shared by all calls. The server URL is filled lazily from
 * CommonProperties if setTSAURL was not called first, and the policy OID is added to every request
 * built while it is set.
 */
package pl.pelritec.procertum.tst;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.tsp.MessageImprint;
import iaik.tsp.PKIFailureInfo;
import iaik.tsp.PKIFreeText;
import iaik.tsp.PKIStatus;
import iaik.tsp.PKIStatusInfo;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.transport.HttpTransport;

/**
 * Klasa odpowiadająca za pobieranie i weryfikację znaczników czasu.
 */
class TimeStampClient implements UniTST {
	
	private static final Logger LOG = LoggerFactory.getLogger(TimeStampClient.class);
	/**
	 * Media type sent only with the CMS-signed requests in getTimeStampResponseFromHashAuth; the
	 * unsigned path lets TspHttpClient build its own HTTP request.
	 */
	private static final String TIMESTAMP_QUERY_CONTENT_TYPE = "application/timestamp-query";
	private static final boolean DEBUG_MODE = false;
	
	// Adres serwera znacznika czasu.
	private URL tsaUrl      = null;
	// Identyfikator polityki.
	private ObjectID tsaPolicyId = null;
	
    @Override
    public byte[] getTimeStamp(InputStream is) throws 
		UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
    	
    	// A null stream is a caller error and fails fast, before any property is read or any
    	// network call is made.
    	if(null == is) {
    		throw new IllegalArgumentException("is is null");
    	}
    	
    	byte[] hash = null;
    	
        try {
        	// The digest name comes from configuration and defaults to SHA256. Whatever algorithm
        	// is named, its digest length must be 16, 20, 32 or 64 bytes, or checkHashLength
        	// rejects it further down.
        	String algorithm = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256");
        	hash = Digest.digest(is, algorithm);
        } catch(NoSuchAlgorithmException sae) {
            LOG.error("Błąd podczas pobierania znacznika czasu", sae);
            // Rethrown unchanged, so callers see the same NoSuchAlgorithmException that they
            // declared.
            throw sae;
        }

        // All of the network work, the response checks and the token extraction happen in
        // getTimeStampFromHash.
        return getTimeStampFromHash(hash);
    }
    
    /**
     * Metoda zwraca procertumowy znacznik czasu dla podanych danych.
     *
     * @param data dane, dla których ma zostać wygenerowany znacznik czasu
     * @return zakodowany <code>TimeStampToken</code>
     * @throws UniTSTException
     * @throws PKIException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    @Override
    public byte[] getTimeStamp(byte[] data) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
        if (null == data) {
            throw new IllegalArgumentException("data is null");
        }

        byte[] hash = null;
        AlgorithmID algorithm = null;

        try {
        	// The same property as the stream variant is used here, but it is resolved as an iaik
        	// AlgorithmID so that MessageImprint can compute the hash.
        	algorithm = AlgorithmID.getAlgorithmID(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256"));

           	// If the configured name does not resolve to an algorithm, the code falls back to
           	// SHA-256. A 32-byte digest then maps back to sha256 in createTimeStampRequest.
           	if (algorithm == null) {
        		algorithm = AlgorithmID.sha256;
        	}
        	LOG.debug("Obliczanie skrótu " + algorithm.getName() + " z danych");
        	hash = MessageImprint.calculateHash(data, algorithm);
        } catch(NoSuchAlgorithmException sae) {
            LOG.error("Błąd podczas pobierania znacznika czasu", sae);
            throw sae;
        }

        return getTimeStampFromHash(hash);
    }


  /**
   * Metoda zwraca procertumowy znacznik czasu dla podanych danych.
   * <p/>
   *
   * @param is dane, dla których ma zostać wygenerowany znacznik czasu
   * @param cert certyfikat
   * @param key klucz
   * @return <code>TimeStampToken</code>.
   * @throws IOException
   * @throws PKIException
   */
  @Override
  public byte[] getTimeStampTokenAuth(InputStream is, X509Certificate cert, PrivateKey key) throws IOException, PKIException {
    byte[] hash = null;

    if (null == is) {
      throw new IllegalArgumentException("is is null");
    }

    try {
      // Always SHA-256, whatever the configuration says, so the 32-byte result always passes
      // checkHashLength.
      hash = Digest.digest(is, "SHA256");
    } catch (NoSuchAlgorithmException sae) {
      LOG.error("Błąd podczas pobierania znacznika czasu", sae);
      // Unlike getTimeStamp, the algorithm failure is wrapped in a UniTSTException, because this
      // method's signature does not declare NoSuchAlgorithmException.
      throw new UniTSTException(sae);
    }

    // The returned bytes are only the token; the full response is decoded and discarded in
    // getTimeStampTokenFromHashAuth.
    return getTimeStampTokenFromHashAuth(hash, cert, key);
  }

  /**
   * Metoda podpisuje żądanie utworzenia znacznika czasu certyfikatem klienta i zwraca odpowiedź
   * @param hash skrót danych dla których jest tworzony znacznik czasu
   * @param cert certyfikat klucza podpisującego
   * @param key klucz prywatny
   * @return odpowiedz serwera tsa
   * @throws IOException
   * @throws PKIException
   */
  @Override
  public byte[] getTimeStampResponseFromHashAuth(byte[] hash, X509Certificate cert, PrivateKey key) throws IOException, PKIException {
    // The digest length is validated before the URL is resolved or any request is built, so a bad
    // hash never reaches the network.
    checkHashLength(hash);

    // The server address is resolved lazily only on the first request that finds no URL set. Once
    // it is set, later calls reuse it, so configuration changes after that point are ignored.
    if (null == tsaUrl) {
      try {
    	  String serverUrl = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
    	  // Only an exact empty string switches to the built-in default server here;
    	  // getTimeStampFromHash uses StringUtils.isBlank instead.
    	  if(serverUrl.equals(""))
    		  serverUrl = "http://time.certum.pl";
    	  
        tsaUrl = new URL(serverUrl);
      } catch (MalformedURLException mue) {
        // A malformed configured URL is only logged, and tsaUrl then stays null for the rest of
        // this call.
        LOG.error("Błąd podczas ustawiania adresu serwera znacznika czasu", mue);
      }
    }

    TimeStampReq requestTST = null;

    try {
      // The request carries a fresh nonce, and checkResponse later compares that nonce with the
      // one in the response.
      requestTST = createTimeStampRequest(hash);
    } catch (Exception e) {
      LOG.error("Błąd podczas generowania żądania TimeStampReq", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
    }

    byte[] newRequest = null;
    try {
    	// The unsigned request is kept in requestTST, because checkResponse needs its nonce after
    	// the signed bytes are sent.
    	newRequest = createSignedRequest(requestTST, cert, key);
    } catch (Exception e) {
      LOG.error("Błąd podczas podpisywania żądania TimeStampReq", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
    }

    // The signed CMS bytes, not the bare TimeStampReq, form the POST body.
    byte[] response = HttpTransport.doPOST(newRequest, tsaUrl,
            TIMESTAMP_QUERY_CONTENT_TYPE);

    TimeStampResp respTST = null;

    try {
      respTST = new TimeStampResp(response);
    } catch (CodingException ce) {
      LOG.error("Błąd podczas dekodowania obiektu TimeStampResp", ce);
      throw new UniTSTException(ce, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
    }

    // The response is checked against the original digest, so the signed request and the returned
    // token must refer to the same hash.
    checkResponse(requestTST, hash, respTST);

    // Returns the whole re-encoded TimeStampResp, status included, not just the token.
    return respTST.getEncoded();
  }
  
  /**
   * Metoda podpisuje żądanie utworzenia znacznika czasu certyfikatem klienta
   * @param req żądanie utworzenia znacznika czasu 
   * @param cert certyfikat klucza podpisującego
   * @param key klucz prywatny
   * @return podpisane żądanie
   * @throws IOException
   * @throws UniTSTException
   */
  @Override
  public byte[] signTimeStampRequest(byte[] req, X509Certificate cert, PrivateKey key) throws IOException, UniTSTException {
	    TimeStampReq requestTST = null;
	
	    try {
	    	// The caller supplies an already encoded request; a decoding failure is wrapped
	    	// without a specific error code.
	    	requestTST = new TimeStampReq(req);
	    } catch (CodingException ce) {
	      LOG.error("Błąd podczas dekodowania obiektu TimeStampReq", ce);
	      throw new UniTSTException(ce);
	    }
	
	    byte[] newRequest = null;
	    try {
	    	// This path only signs and returns; nothing is sent and no response is checked.
	    	newRequest = createSignedRequest(requestTST, cert, key);
	    } catch (Exception e) {
	      LOG.error("Błąd podczas podpisywania żądania TimeStampReq", e);
	      throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
	    }
	    
	    return newRequest;
	  }



  private byte[] createSignedRequest(TimeStampReq timeStampReq, X509Certificate cert, PrivateKey key)
          throws CertificateEncodingException, CertificateException,
          NoSuchAlgorithmException, CMSException,
          IOException, CodingException {
    // The DER encoding of the time-stamp request becomes the content of the SignedData, so the
    // signature covers exactly those bytes.
    SignedData signedData = new SignedData(timeStampReq.getEncoded(), 1);
    // The JCA certificate is re-parsed from its encoding into the iaik certificate type that
    // SignedData expects, and it is embedded so the receiver can verify without a local copy.
    signedData.setCertificates(new iaik.x509.X509Certificate[]{new iaik.x509.X509Certificate(cert.getEncoded())});
    // The signer is identified by the certificate's issuer and serial number, and the signature
    // uses a SHA-1 digest with the given private key.
    SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(new iaik.x509.X509Certificate(cert.getEncoded())), AlgorithmID.sha1, key);
    // The content-type and signing-time signed attributes are both added before addSignerInfo, so
    // they fall under the signature.
    CMSContentType contentType = new CMSContentType(ObjectID.cms_data);
    signerInfo.addSignedAttribute(new Attribute(contentType));
    try {
      signerInfo.addSignedAttribute(new Attribute(new SigningTime()));
    } catch (CodingException e) {
      // The coding failure is turned into a CMSException with the original error as its cause, so
      // it matches the method's declared exceptions.
      CMSException ce = new CMSException("Error coding SigningTime attribute");
      ce.initCause(e);
      throw ce;
    }
    signedData.addSignerInfo(signerInfo);

    // Wraps the SignedData in a ContentInfo so that the output is a complete CMS message, not a
    // bare SignedData.
    ContentInfoStream cis = new ContentInfoStream(signedData);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    cis.writeTo(baos);
    return baos.toByteArray();
  }

  private boolean containsClideDomain(String url) {
    if (url.contains(".clide.")) {
      return true;
    }
    return false;
  }

  @Override
  public byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate cert,
                                              PrivateKey key) throws IOException, PKIException {

    TimeStampResp respTST;
    // By the time this returns, the response has already passed checkResponse, so decoding it
    // again here is expected to succeed.
    byte[] response = getTimeStampResponseFromHashAuth(hash, cert, key);

    try {
       respTST = new TimeStampResp(response);
      // Any failure while decoding or extracting the token maps to the same decoding error code.
      return respTST.getTimeStampToken().getEncoded();
    } catch (Exception ce) {
      LOG.error("Błąd podczas dekodowania TimeStampResponse/TimeStampToken", ce);
      throw new UniTSTException(ce,
              PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN,
              "Błąd podczas dekodowania obiektu TimeStampToken");
    }
  }

  /**
   * Metoda zwraca procertumowy znacznik czasu dla podanego skrótu.
   * <p/>
   * <p/>
   *
   * @param doResumé skrót dokumentu, dla którego ma być stworzony znacznik czasu
   * @return <code>TimeStampToken</code>.
   * @throws IOException
   * @throws UniTSTException
   * @throws PKIException
   */
  @Override
  public byte[] getTimeStampFromHash(byte[] doResumé) throws UniTSTException, PKIException, IOException {
    // Rejects null and unsupported lengths before any network work. For example, a 48-byte digest
    // fails here with INVALID_HASH_VALUE.
    checkHashLength(doResumé);
    TimeStampReq requestTST;

    if (null == tsaUrl) {
      try {
    	  String serverUrl = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
    	  // isBlank treats a null, empty or whitespace-only property the same way and falls back
    	  // to the default server.
    	  if(StringUtils.isBlank(serverUrl))
    		  serverUrl = "http://time.certum.pl";
        tsaUrl = new URL(serverUrl);
      } catch (MalformedURLException mue) {
        LOG.error("Błąd podczas ustawiania adresu serwera znacznika czasu", mue);
      }
    }

    try {
      // createTimeStampRequest only throws PKIException, which is re-raised as UniTSTException
      // with the request-creation code.
      requestTST = createTimeStampRequest(doResumé);
    } catch (PKIException e) {
      LOG.error("Błąd podczas generowania żądania TimeStampReq", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_CREATING_TIME_STAMP_REQUEST);
    }

    TimeStampResp respTST;

    try {
      // The request goes out through TspHttpClient, and an HTTP error body is still decoded as a
      // TimeStampResp.
      respTST = sendRequest2(requestTST, tsaUrl);
    } catch (MalformedURLException urlex) {
      LOG.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", urlex);
      throw urlex;
    } catch (SocketException ioe) {
      LOG.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", ioe);
      throw new SocketException("Błąd podczas połączenia z serwerem: " + tsaUrl + ".\n" + ioe.getMessage());
    } catch (IOException ioe) {
      LOG.error("Błąd podczas wysyłania żądania do serwera znacznika czasu", ioe);
      throw ioe;
    } catch (CodingException e) {
      LOG.error("Błąd podczas dekodowania obiektu TimeStampResp", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP);
    }

    //sprawdzenie poprawności odpowiedzi
    checkResponse(requestTST, doResumé, respTST);

    try {
      // Reached only when checkResponse passed, which means the status was GRANTED and the token
      // was verified.
      return respTST.getTimeStampToken().getEncoded();
    } catch (CMSException ce) {
      LOG.error("Błąd podczas dekodowania TimeStampToken", ce);
      throw new UniTSTException(ce,
              PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN,
              "Błąd podczas dekodowania obiektu TimeStampToken");
    }
  }

    /**
     * Metoda sprawdza czy nie wystąpił błąd w wiadomości z TST.
     * <p/>
     * <p/>
     *
     * @param timeStampReq żądanie TST
     * @param doSign       skrót dokumentu, dla którego ma być stworzony znacznik czasu
     * @param respTST      respons otrzymany z serwera
     * @throws PKIException
     * @throws IOException
     */
    private void checkResponse(TimeStampReq timeStampReq, byte[] doSign, TimeStampResp respTST) throws PKIException, IOException {

        // The status info is read from every response, whether it holds a token or not.
        PKIStatusInfo status = respTST.getPKIStatusInfo();

        // Only status GRANTED is accepted; any other value, including granted-with-mods, goes to
        // the rejection branch. A request without a nonce skips the nonce comparison. Otherwise
        // the nonce inside the token's TSTInfo must equal the request's nonce exactly.
        if (status.getPKIStatus().getStatus() == PKIStatus.GRANTED) {

            // Sprawdzenie czy wartość pola nonce w żądaniu jest równa wartości pola
            // nonce w odpowiedzi.
            if (timeStampReq.getNonce() != null && false == timeStampReq.getNonce().equals(respTST.getTimeStampToken().getTSTInfo().getNonce())) {
                String message = "Wartość pola nonce różni się między żądaniem a odpowiedzią";
                LOG.error(message);
                throw new UniTSTException(PKIErrorCode.UNI_TST_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
            }

            TimeStampToken timeStampToken = respTST.getTimeStampToken();

            try {
                // doSign is the digest that was sent. verifyToken compares it with the token's
                // message imprint, then checks the signer certificate.
                verifyToken(timeStampToken, doSign);
            } catch (Exception e) {
                LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
                // Every verification failure, whatever its type, is collapsed into one error code
                // that keeps the original message.
                throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, e.getMessage());
            }
        } else {
            // Rejection branch: it always ends in an exception, and the failure-info bits decide
            // which error code is used.
            LOG.error("Błąd podczas pobierania znacznika czasu: " + status.getPKIStatus());
            //komunikat o statusie
            String pkiStatus = describeStatus(status.getPKIStatus());
            //tekst informacji o statusie
            String pkiFreeText = describeFreeText(status.getPKIFreeText());

            //komunikaty o błędach
            PKIFailureInfo failInfo = status.getPKIFailureInfo();
            String infoBits = null;
            if (failInfo != null) {
                //zapisujemy tylko bity nie ich opis
                infoBits = failInfo.getFailureInfo();
                LOG.error("Błąd podczas pobierania znacznika czasu, pkiFreeText={}, failureInfo={}", StringUtils.trim(pkiFreeText), infoBits);
                // Each test is an exact string match, so only a value with exactly one bit set
                // maps to a specific code. For example, "000001" has its 1 at index 5, which is
                // badDataFormat.
                if (infoBits.equals("1")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_ALG, pkiFreeText + infoBits);
                }
                if (infoBits.equals("001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_REQUEST, pkiFreeText + infoBits);
                }
                if (infoBits.equals("000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_BAD_DATA_FORMAT, pkiFreeText + infoBits);
                }
                // Index 14 is timeNotAvailable; the next three tests are indexes 15 to 17, and the
                // last test is index 25.
                if (infoBits.equals("000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_TIME_NOT_AVAILABLE, pkiFreeText + infoBits);
                }
                if (infoBits.equals("0000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_POLICY, pkiFreeText + infoBits);
                }
                if (infoBits.equals("00000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNACCEPTED_EXTENSION, pkiFreeText + infoBits);
                }
                if (infoBits.equals("000000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_ADD_INFO_NOT_AVAILABLE, pkiFreeText + infoBits);
                }
                if (infoBits.equals("00000000000000000000000001")) {
                    throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_SYSTEM_FAILURE, pkiFreeText + infoBits);
                }
                // Any other bit pattern, including several bits set at once or a known bit
                // followed by extra zeros, falls through to the unknown-value code.
                throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_REJECTED_UNKNOWN_PKI_FAILURE_INFO_VALUE, pkiFreeText + infoBits);
            } else { //zwracam informacje o statusie
                // Without failure info, the error carries the readable status description and the
                // free text instead of any bits.
                throw new UniTSTException(PKIErrorCode.UNI_TST_REQUEST_NOT_GRANTED, pkiStatus, pkiFreeText);
            }

        }
    }


    /**
     * Metoda opisująca status
     * <p/>
     * <p/>
     *
     * @param status - status
     * @return An interpretation of the PKI Status
     */
    private String describeStatus(PKIStatus status) {
        // A status value that matches none of the cases leaves the empty string.
        String ret = "";

        switch (status.getStatus()) {
            case PKIStatus.GRANTED:
                ret = "granted, when the PKIStatus contains the value " +
                        "zero a Time Stamp Token, as requested, is present";
                break;
            case PKIStatus.GRANTED_WITH_MODS:
                ret = "granted with mods, when the PKIStatus contains the value one a Time Stamp Token, with modifications, is present";
                break;
            case PKIStatus.REJECTION:
                ret = "rejection";
                break;
            case PKIStatus.WAITING:
                ret = "waiting";
                break;
            case PKIStatus.REVOCATION_WARNING:
                ret = "revocationWarning, this message contains a warning that " +
                        "a revocation is imminent";
                break;
            case PKIStatus.REVOCATION_NOTIFICATION:
                ret = "revocationNotification, notification that a revocation " +
                        "has occurred";
                break;
        }

        return ret;
    }


    /**
     * Metoda weryfikująca znacznik czasu
     * <p/>
     * <p/>
     *
     * @param timeStampToken znacznik czasu
     * @param hash skrót danych, dla których ma zostać sprawdzony znacznik czasu
     * @throws IOException
     * @throws PKIException
     */
    private void verifyToken(TimeStampToken timeStampToken, byte[] hash) throws UniTSTException, PKIException, KeyStoreException, NoSuchAlgorithmException, IOException, CodingException, InvalidKeyException, NoSuchProviderException, CertificateException {
    	X509Certificate certificateX509 = null;
    	
    	// A null hash skips the imprint comparison. That is how verifyTimeStamp(byte[]) checks
    	// only the signature and the certificate.
    	if(hash != null) {
    		// Sprawdzenie czy przesłane dane, dla których został utworzony znacznik czasu 
    		// są zgodne danymi w MessageImprint.
    		LOG.debug("Sprawdzanie czy znacznik podpisał przekazane do weryfikacji dane");
    		// A byte-for-byte comparison, so the digest must come from the same algorithm as the
    		// one in the token's MessageImprint.
    		if(false == Arrays.equals(hash,
    			timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage())) {
    			throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS);
    		}
    	}
    	
        // Pobranie certyfikatu podpisującego z tokena.
    	certificateX509 = UniTSTUtils.getSigningCertificate(timeStampToken);
    	// Without an embedded signer certificate, the fallback is to look one up by the issuer and
    	// serial number from the token's ESSCertID.
    	if(null == certificateX509) {
    		// Token nie zawiera certyfikatu podpisującego - szukanie certyfikatu
    		// po ESSIssuerSerial w magazynach certyfikatów.
    		LOG.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
    		ESSCertID essCertID = timeStampToken.getCertID();
    		
    		LOG.debug("Próba pobrania ze znacznika czasu informacji o certyfikacie");
    		ESSIssuerSerial essIssuerSerial = null;
    		
    		// The lookup needs both the ESSCertID and its IssuerSerial; if either is missing, the
    		// method only logs and certificateX509 stays null.
    		if(null != essCertID && null != (essIssuerSerial = essCertID.getIssuerSerial())) {
    			BigInteger serialNumberBI = essIssuerSerial.getSerialNumber();
    			X500Principal issuerX500Principal = null;
    			
    			GeneralNames generalNames = essIssuerSerial.getIssuer();
    			Enumeration enumeration = null;
    			
    			if(null != generalNames && 
    				 null != (enumeration = generalNames.getNames())) {
    				
    				// Only directoryName entries are used, and if there are several, the last one
    				// wins.
    				while(enumeration.hasMoreElements()) {
    					GeneralName generalName = (GeneralName) enumeration.nextElement();
    					if(generalName.getType() == GeneralName.directoryName) {
    						issuerX500Principal = new X500Principal(
    							((Name)generalName.getName()).toString());
    					}
    				}	
    				
    				// The store is searched only when both the serial number and a directory-name
    				// issuer are known.
    				if(null != serialNumberBI && null != issuerX500Principal) {
    					LOG.debug("Znacznik czasu zawiera kompletne pole IssuerSerial");
    					UniCertificateStoreManager storeMgr = UniCertificateStoreManagerFactory.getInstance();
    					LOG.debug("Szukanie certyfikatu w magazynach certyfikatów");
    					certificateX509 = storeMgr.getCertificate(issuerX500Principal, serialNumberBI);
    					if(null == certificateX509) {
    						LOG.debug("Certyfikat nie został znaleziony");
    					} else {
    						LOG.debug("Certyfikat został znaleziony");
    					}
    				}
    			} else {
    				LOG.debug("Znacznik czasu nie zawiera pola Issuer lub pole Issuer nie zawiera wymaganych informacji o wystawcy certyfikatu");
    			}
    		} else {
    			LOG.debug("Znacznik czasu nie zawiera pola IssuerSerial");
    		}
    	}
    	// A certificate found either in the token or in the stores goes through the same checks,
    	// in this order: validity, key usage, signature, store membership, then critical
    	// extensions.
    	if (null != certificateX509) {
            String certString = "";
            try {
                // Validity is checked against the current time, not the time inside the token, so
                // a token whose TSA certificate has since expired fails here.
                certificateX509.checkValidity();
            } catch (CertificateNotYetValidException e) {
                certString = CertificateInfoUtil.getSubjectAndSerialNumberString(certificateX509);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Certyfikat serwera TSA nie jest jeszcze ważny (cert: " + certString + ")");
                }
                throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certString);
            } catch (CertificateExpiredException e) {
                certString = CertificateInfoUtil.getSubjectAndSerialNumberString(certificateX509);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Certyfikat serwera TSA jest przeterminowany (cert: " + certString + ")");
                }
                throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, certString);
            }
            // Pobranie menedżera magazynów certyfikatów.
            UniCertificateStoreManager storeMgr = UniCertificateStoreManagerFactory.getInstance();

            // Sprawdzenie, czy certyfikat służy do znakowania czasem.
            if(false == CertificateUsage.isForTimeStamping(CertificateUtils.convert(certificateX509))) {
            	// The signer certificate must be marked for time stamping before its signature is
            	// trusted.
            	throw new UniTSTException(PKIErrorCode.UNI_TST_WRONG_RESPONSE_SIGNER_CERTIFICATE_KEY_USAGE);
            }

            // Weryfikacja podpisu znacznika czasu.
            try {
            	// The signature is verified only after the key-usage check. A signature mismatch
            	// is reported with the library's own message.
            	timeStampToken.verifyTimeStampToken(certificateX509);
            } catch (TspVerificationException te) {
                throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, te.getMessage());
            }

            // Even with a valid signature, the TSA certificate itself must already be in the
            // certificate stores. Otherwise verification fails, and the certificate's Base64 form
            // is logged at debug level.
            boolean isTSACertificateInStore = false;

            // Sprawdzenie, czy certyfikat TSA jest w magazynie.
            isTSACertificateInStore = storeMgr.findCertificate(certificateX509);

            // Certyfikat nie został odnaleziony.
            if (isTSACertificateInStore == false) {
                LOG.error("Nie znaleziono certyfikatu podpisującego odpowiedź TST w magazynie");
                LOG.debug("Certyfikat TSA:\n{}", Base64.encode(certificateX509.getEncoded()));
                throw new UniTSTException(PKIErrorCode.UNI_TST_RESPONSE_SIGNER_NOT_FOUND_IN_KEYSTORE,
                	CertificateInfoUtil.getSubjectAndSerialNumberString(certificateX509));
            }

            // Sprawdzenie listy certyfikatów tworzących ścieżkę certyfikację szukanie nieobsługiwanych rozszerzeń krytycznych
            CertificationPath path = storeMgr.getCertificationPath(certificateX509);
            // A certification path is built for the TSA certificate, and every certificate in it
            // is checked for critical extensions that are not supported.
            try {
                CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(path.getPath());
            } catch(PKIException pkie) {
                LOG.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA " ,pkie);
                throw pkie;
            } catch(CertificateException ce) {
                LOG.info("Błąd podczas sprawdzania nieobsługiwanych rozszerzeń krytycznych certyfikatów ze ścieżki certyfikacji TSA " ,ce);
                throw ce;
            }

            LOG.info("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego TST: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certificateX509));


        }
        // nie udało się ustalić certyfikatu TSA
        else {
            // When no signer certificate could be found by either route, the token is rejected
            // rather than accepted without a certificate.
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie są obsługiwane");
        }

    }
	
    /**
	 * Metoda weryfikuje znacznik czasu dla danych odczytanych ze strumienia.
	 * 
	 * @param tsaToken               zakodowany znacznik czasu
	 * @param is                     dane objęte znacznikiem czasu
	 */
	@Override
	public void verifyTimeStamp(byte[] tsaToken, InputStream is) 
				throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
		
		if(null == tsaToken) {
			throw new IllegalArgumentException("tsaToken is null");
		}
		if(null == is) {
			throw new IllegalArgumentException("is is null");
		}
		
		TimeStampToken timeStampToken = null;

	    try {
	    	// First the bytes are tried as a bare TimeStampToken. If that fails, they are decoded
	    	// as generic ASN.1 and element 1 is taken, which in a TimeStampResp SEQUENCE of status
	    	// and token is the token.
	    	timeStampToken = new TimeStampToken(tsaToken);
	    } catch (Exception ce) {
	      // Próba odczytania tokena z drugiego elementu struktury ASN.1
	      try {
	        ASN1Object asnOb = new ASN1(tsaToken).toASN1Object();
	        timeStampToken = new TimeStampToken(asnOb.getComponentAt(1));
	      } catch (Exception ce1r) {
	        // If both attempts fail, the first error is logged and the second one is dropped.
	        LOG.error("Błąd podczas dekodowania obiektu TimeStampToken", ce);
	        throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
	      }
	    }
		
		byte[] hash = null;
		if(is != null) {
			// The data is hashed with the algorithm named in the token's own MessageImprint, so
			// the comparison in verifyToken uses matching digests whatever the configuration says.
			hash = Digest.digest(is, timeStampToken.getTSTInfo().getMessageImprint().getHashAlgorithm());
		}
		
		// The original bytes are passed on and parsed again there; only the hash computed here is
		// reused.
		verifyTimeStampHash(tsaToken, hash);
	}


  @Override
  public void verifyTimeStamp(byte[] tsaToken) throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
    if (null == tsaToken) {
      throw new IllegalArgumentException("tsaToken is null");
    }
    // Passing a null hash means verifyToken skips the data comparison and checks only the token's
    // signature and certificate.
    verifyTimeStampHash(tsaToken, null);
  }

  @Override
  public void verifyTimeStamp(byte[] tsaToken, byte[] data)
          throws UniTSTException, PKIException, IOException, NoSuchAlgorithmException {
    if (null == tsaToken) {
      throw new IllegalArgumentException("tsaToken is null");
    }
    if (null == data) {
      throw new IllegalArgumentException("data is null");
    }
    // The byte array is wrapped in a stream so it takes the same path as streamed data, with the
    // hash algorithm taken from the token.
    verifyTimeStamp(tsaToken, new ByteArrayInputStream(data));
  }

	/**
	 * Metoda weryfikuje znacznik czasu dla podanego skrótu danych.
	 * 
	 * @param tsaToken               zakodowany znacznik czasu
	 * @param hash                   skrót danych lub <code>null</code>
	 */
  @Override
  public void verifyTimeStampHash(byte[] tsaToken, byte[] hash) throws UniTSTException, PKIException,
          IOException {
    if (null == tsaToken) {
      throw new IllegalArgumentException("tsaToken is null");
    }

    TimeStampToken timeStampToken = null;

    try {
      // Uses the same two-step parsing as verifyTimeStamp, so a full TimeStampResp is accepted as
      // well as a bare token.
      timeStampToken = new TimeStampToken(tsaToken);
    } catch (Exception ce) {
      // Próba odczytania tokena z drugiego elementu struktury ASN.1
      try {
        ASN1Object asnOb = new ASN1(tsaToken).toASN1Object();
        timeStampToken = new TimeStampToken(asnOb.getComponentAt(1));
      } catch (Exception ce1r) {
        LOG.error("Błąd podczas dekodowania obiektu TimeStampToken", ce);
        throw new UniTSTException(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN);
      }
    }

    try {
      // UniTSTException and PKIException pass through unchanged; every checked exception listed
      // below is wrapped with the one generic verify-error code.
      verifyToken(timeStampToken, hash);
    } catch (KeyStoreException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (CertificateEncodingException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (CodingException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (InvalidKeyException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (NoSuchProviderException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    } catch (CertificateException e) {
      LOG.error("Błąd podczas weryfikacji znacznika czasu", e);
      throw new UniTSTException(e, PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR);
    }


  }
	
    /** 
	 * Metoda ustawiająca serwer generujący znaczniki czasu.
	 * @param server serwer
	 */
	@Override
	public void setTSAURL(String server) throws MalformedURLException, PKIException {
	    // The URL constructor rejects strings it cannot parse, and the checks below then restrict
	    // the scheme and require a host.
	    tsaUrl = new URL(server);
		// The scheme comparison ignores case, so "HTTP" and "https" are both accepted, while "ftp"
		// is rejected with UNSUPPORTED_PROTOCOL.
		if(false == tsaUrl.getProtocol().equalsIgnoreCase("https") &&
		   false == tsaUrl.getProtocol().equalsIgnoreCase("http")) {
			throw new PKIException(PKIErrorCode.UNSUPPORTED_PROTOCOL, tsaUrl.getProtocol());
		}
		if (tsaUrl.getHost().equals("")) {
	    	throw new MalformedURLException("empty host");
		}

		LOG.info("Ustawienie adresu serwera znacznika czasu na '" + tsaUrl.toString() + "'");
	}

	@Override
	public String getTSAURL() {
		// Before any set or lazy initialisation, the getter returns an empty string, not null.
		if(null != tsaUrl) {
			return tsaUrl.toString();
		} else {
			return "";
		}
	}


  @Override
  public String getTSAPolicyID() {
    // Returns the dotted OID string, or an empty string when no policy is set.
    if (null != this.tsaPolicyId) {
      return this.tsaPolicyId.getID();
    } else {
      return "";
    }
  }

  @Override
  public void setTSAPolicyID(String tsaPolicyIdString) throws PKIException {
    // A null or empty string clears the policy, so requests built afterwards carry no policy ID.
    if (null != tsaPolicyIdString && !tsaPolicyIdString.equals("")) {
      // The format is checked before construction, so a malformed OID leaves the previous policy
      // in place.
      if (false == pl.pelritec.procertum.ObjectID.isOID(tsaPolicyIdString)) {
        throw new PKIException(PKIErrorCode.MALFORMED_OID, tsaPolicyIdString);
      }
      this.tsaPolicyId = new ObjectID(tsaPolicyIdString);
    } else {
      this.tsaPolicyId = null;
    }
  }

    /**
     * Metoda tworzy żądanie znacznika czasu.
     * <p/>
     * <p/>
     *
     * @param hash skrót danych wejściowych
     * @return obiekt żądania TimeStampReq
     */
	private TimeStampReq createTimeStampRequest(byte[] hash) throws PKIException {
		LOG.debug("Tworzenie obiektu TimeStampReq");
		
		AlgorithmID hashAlgorithm = null;

		// Dobór algorytmu skrótu na podstawie długości skrótu.
        if(hash.length == 16) hashAlgorithm = AlgorithmID.md5;
        else {
        if(hash.length == 20) hashAlgorithm = AlgorithmID.sha1;
        else {
		if(hash.length == 32) hashAlgorithm = AlgorithmID.sha256;
		else {
		if(hash.length == 64) {
			hashAlgorithm = AlgorithmID.sha512;
		} else {
			// Any other length, such as 48 bytes, is rejected because no algorithm is mapped to
			// it.
			throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
		}}}}

		// Utworzenie żądania
		TimeStampReq timeStampReq = new TimeStampReq();
		timeStampReq.setMessageImprint(new MessageImprint(hashAlgorithm, hash));
     
        // The TSA is asked to include its certificate, which lets verifyToken find the signer in
        // the token without searching the stores.
        timeStampReq.setCertReq(true);
        // Each request gets a fresh random nonce from 0 to 2^64 - 1. checkResponse compares it
        // with the response's nonce to tie the answer to this request.
        timeStampReq.setNonce(new BigInteger(64, new SecureRandom()));

        // The policy is added only when setTSAPolicyID has set one; otherwise the TSA applies its
        // own policy.
        if (tsaPolicyId != null) timeStampReq.setTSAPolicyID(tsaPolicyId);


		return timeStampReq;
	}
	

	/**
	 * Sprawdzenie poprawności długości przekazanego hash-a.
	 * @throws PKIException
	 */
	private void checkHashLength(byte[] hash) throws PKIException {
		if(null == hash) {
			throw new IllegalArgumentException("hash is null");
		}
		
    	// These are the only lengths that createTimeStampRequest can map to an algorithm, so the
    	// two lists must change together.
    	if(hash.length != 16 && 
    	   hash.length != 20 &&
    	   hash.length != 32 &&
    	   hash.length != 64) {
    		throw new PKIException(PKIErrorCode.INVALID_HASH_VALUE);
     	} 
	}
	

	/**
	 * Metoda opisuje <code>PKIFreeText</code>
	 * tekstowa reprezentacja <code> PKIFreeText</code> 
	 *
	 * @param freeText tekstowy kawałek
	 * @return tekstowa reprezentacja <code> PKIFreeText</code> 
	 */
	private String describeFreeText(PKIFreeText freeText) {
		// A missing free text yields an empty string, so the error messages built from it never
		// contain "null".
		if (null == freeText) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		// Each string is followed by the platform line separator, which leaves a trailing
		// separator that the log call trims.
		for (int i = 0; i < freeText.getSize(); i++) {
			result.append(freeText.getStringAt(i)).append(System.getProperty("line.separator")); 
		}
		return result.toString();
	}


  private TimeStampResp sendRequest2(TimeStampReq requestTST, URL url) throws
              MalformedURLException, CodingException, IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Wysyłanie żądania pod adres: " + url.toString());
    }


      // A new client is created for each call; nothing is pooled or cached between requests.
      TspHttpClient client = new TspHttpClient(url);
      TspHttpResponse httpResp = client.sendRequest(requestTST);

      TimeStampResp respTST = null;
      if (httpResp.isErrorResponse()) {
        LOG.error("Błąd podczas pobierania znacznika czasu: (code=" +
                httpResp.getHttpCode() + ", errorMessage=" + httpResp.getErrorMsg());
        // An HTTP error body is turned back into bytes with ISO-8859-1, which maps each character
        // 0 to 255 to a single byte, and is then decoded as a TimeStampResp.
        respTST = new TimeStampResp(httpResp.getErrorMsg().getBytes("ISO-8859-1"));
      } else {
        respTST = httpResp.getTimeStampResp();
      }

      // Responses are saved to disk only when the configured directory property is non-blank after
      // trimming.
      if (false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir").trim().equals("")) {
        try {
          String path = FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir"),
                          System.currentTimeMillis() + "_TimeStampResp.tsr");
          FileUtils.writeByteArrayToFile(new File(path), respTST.getEncoded());
        } catch (Exception ex) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Błąd zapisu odpowiedzi TST do pliku na potrzeby logowania", ex);
          }
        }
      }

      return respTST;

  }


}
