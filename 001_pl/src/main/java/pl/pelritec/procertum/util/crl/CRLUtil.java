package pl.pelritec.procertum.util.crl;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.DeltaCRLIndicator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class CRLUtil {

    private static final Logger logger = LoggerFactory.getLogger(CRLUtil.class);
    //zrzut pobranej listy CRL do pliku 
    private static String downloadedCrlFileName =  "_CrlDownloaded.crl";
    
    public static boolean isDelta(X509CRL crl) {
	return crl.getExtensionValue(DeltaCRLIndicator.oid.getID()) != null;
    }
    
    /**
     * Pobiera CRL z punktu dystrybucji.
     * @param urls lokalizacje
     * @return CRL
     * @throws java.security.cert.CRLException
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     */
    public static X509CRL download(String[] urls) throws CRLException, MalformedURLException, IOException {
	if (logger.isDebugEnabled()) {
	    logger.debug("Pobieranie CRL z lokalizacji: " + Arrays.toString(urls));
	}	
	
	DistributionPoint distributionPoint = new DistributionPoint(urls);	
	X509CRL crl = distributionPoint.loadCrl();
	
	 if(logger.isDebugEnabled()){
	     logger.debug("Pobrano CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) );
	 }

	 // The CRL is saved before it is returned, so every successfully downloaded list is stored
	 // when a save directory is set.
	 saveDownloadedCrl(crl);
	 
	return crl;
    }
    
     /**
     * Zapisuje CRL do pliku na potrzeby logowania
     * @param crl
     */
    private static void saveDownloadedCrl(X509CRL crl) {
	// The early return only happens with debug logging on; otherwise a null CRL goes on and fails
	// at getEncoded, and that exception is swallowed below.
	if(null == crl && logger.isDebugEnabled()){
	    logger.debug("crl is null");
	    return;
	}
	
	 // An empty directory value turns saving off; the file name is prefixed with the current time
	 // in milliseconds so successive downloads do not overwrite each other.
	 if(false == CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir").trim().equals("")){
	try{
	    String filePath =  FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir"), System.currentTimeMillis() + downloadedCrlFileName);
	    FileUtils.writeByteArrayToFile(new File(filePath), crl.getEncoded());
	} catch(Exception e){
	    if(logger.isDebugEnabled()){
		logger.debug("Błąd zapisu CRL do pliku na potrzeby logowania", e);
	    }
	}
	 }
    }
    
    /**
     * Sprawdza, czy lista CRL będzie aktualna w podanym dniu.
     * 
     * @param crl
     *            lista CRL
     * @param date
     *            data, null oznacza dzisiejsza
     * @return prawda, jezeli kontrola zakonczona pomyslne
     * @throws CRLException 
     *             jesli w CRL nie ma nextUpdate lub thisUpdate
     */
    public static boolean matchDate(X509CRL crl, Date date) throws CRLException {
	if (null == date) {
	    date = new Date();
	}

	// Both dates are required even though only nextUpdate is compared below.
	if (null == crl.getNextUpdate()) {
	    throw new CRLException("Brak 'nextUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}
	
	if (null == crl.getThisUpdate()) {
	    throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	// The check is strict: a date equal to nextUpdate counts as not current. thisUpdate is not
	// compared, so a date before issue still passes.
	if (date.before(crl.getNextUpdate())) {
	    return true;
	}

	return false;
    }

    /**
     * Sprawdza czy data wystawienia listy CRL jest późniejsza od daty
     * początku ważności weryfikowanego certyfikatu oraz czy jest wcześniejsza
     * od daty końca ważności weryfikowanego certyfikatu.
     * 
     * @param crl
     *            Lista, którą badamy.
     * @param certVerified
     *            Certyfikat, dla którego badana jest data wystawienia CRL.
     * @return Wynik porównania dat.
     * @throws CRLException 
     */
    public static boolean isCrlIssuedWithinCertValidity(X509CRL crl,
		    X509Certificate certVerified) throws CRLException {

	if (null == crl) {
	    throw new IllegalArgumentException(
			    "'crl' mustn't be null");
	}

	if (null == certVerified) {
	    throw new IllegalArgumentException(
			    "'certVerified' mustn't be null");
	}

	if (null == crl.getThisUpdate()) {
	    throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	// Both bounds are strict, so a CRL issued exactly at notBefore or exactly at notAfter is
	// rejected.
	if (false == crl.getThisUpdate().after(certVerified.getNotBefore())) {
	    logger.debug("Lista CRL jest wystawiona przed okresem ważności weryfikowanego certyfikatu" +
			    "( certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) +
			    "; CRL: "+  CRLInfoUtil.getIssuerAndThisUpdate(crl) +  ")");
	    return false;
	}

	if (false == crl.getThisUpdate().before(
			certVerified.getNotAfter())) {
	    logger.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu" +
		    "( certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) +
		    "; CRL: "+  CRLInfoUtil.getIssuerAndThisUpdate(crl) +  ")");
	    return false;
	}

	return true;
    }

    /**
     * Sprawdza bieżace okno czasowe, w którym listę CRL można uznać liste jako
     * "obecna" (data wstawienia nie jest z przyszłości i data wydania następnej
     * listy nie zostala przekroczona).
     * 
     * @param crl
     *            Lista, którą badamy.
     * @return Aktualność listy.
     * @throws CRLException 
     */
    public static boolean isCurrentCrl(X509CRL crl) throws CRLException {
	if (null == crl) {
	    throw new IllegalArgumentException(
			    "'crl' mustn't be null");
	}

	if (null == crl.getNextUpdate()) {
	    throw new CRLException("Brak 'nextUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}
	
	if (null == crl.getThisUpdate()) {
	    throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	Date currTime = new Date();

	// Uses the local clock. A list is current from thisUpdate through nextUpdate, both ends
	// included, which is unlike matchDate where nextUpdate is excluded.
	if (crl.getThisUpdate().after(currTime)) {
	    logger.debug("Lista CRL nie jest jeszcze ważna lub czas systemowy jest nieprawidłowy (czas bieżący: " + currTime + "; CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + ")");
	    return false;
	}

	if (currTime.after(crl.getNextUpdate())) {
	    logger.debug("Lista CRL jest przeterminowana lub czas systemowy jest nieprawidłowy (czas bieżący: " + currTime + "; CRL: " + CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + ")");
	    return false;
	}

	return true;
    }

    /**
     * Sprawdza czy data wystawienia listy CRL jest późniejsza od zadanej daty
     * granicznej.
     * 
     * @param crl
     *            Lista, którą badamy.
     * @param borderDate
     *            Data, którą badamy.
     * @return Wynik porównania dat.
     * @throws CRLException 
     */
    public static boolean isCrlIssuedAfter(X509CRL crl,
		    Date borderDate) throws CRLException {
	if (null == crl) {
	    throw new IllegalArgumentException(
			    "'crl' mustn't be null");
	}

	if (null == borderDate) {
	    throw new IllegalArgumentException(
			    "'date' mustn't be null");
	}

	if (null == crl.getThisUpdate()) {
	    throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	// Strict: thisUpdate equal to borderDate returns false.
	return crl.getThisUpdate().after(borderDate);
    }

    /**
     * Sprawdza czy data wystawienia listy CRL jest wcześniejsza od daty
     * upływu ważności weryfikowanego certyfikatu.
     * 
     * @param crl
     *            Lista, którą badamy.
     * @param certVerified
     *            Certyfikat, dla którego badana jest data wystawienia CRL.
     * @return Wynik porównania dat.
     * @throws CRLException 
     */
    public static boolean isCrlIssuedBeforeCertExpiration(iaik.x509.X509CRL crl,
		    iaik.x509.X509Certificate certVerified) throws CRLException {

	if (null == crl) {
	    throw new IllegalArgumentException(
			    "'crl' mustn't be null");
	}

	if (null == certVerified) {
	    throw new IllegalArgumentException(
			    "'certVerified' mustn't be null");
	}

	if (null == crl.getThisUpdate()) {
	    throw new CRLException("Brak 'thisUpdate' w CRL (CRL: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	// Only the upper bound is checked here, unlike isCrlIssuedWithinCertValidity, and the
	// certificate's start date is ignored.
	if (false == crl.getThisUpdate().before(
			certVerified.getNotAfter())) {
	    logger.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu" +
		    "( certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) +
		    "; CRL: "+  CRLInfoUtil.getIssuerAndThisUpdate(crl) +  ")");
	    return false;
	}

	return true;
    }
    
    /**
     * Pobiera AKI z CRL.
     * @param crl lista
     * @return AKI lub null, gdy brak rozszerzenia lub błąd jego odczytu
     */
    public static AuthorityKeyIdentifier getAki(
		    iaik.x509.X509CRL crl) {
	if (null == crl) {
	    throw new NullPointerException("'crl' can't be null");
	}

	AuthorityKeyIdentifier aki = null;
	try {
	    // Returns null when the extension is absent; a malformed extension is logged and also
	    // gives null, so callers cannot tell the two cases apart.
	    aki = (AuthorityKeyIdentifier) crl.getExtension(AuthorityKeyIdentifier.oid);
	} catch (X509ExtensionInitException e) {
	    logger.warn("Błąd podczas odczytywania rozszerzenia AKI z CRL (" + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
	}

	if (logger.isDebugEnabled()) {
	    logger.debug("Zwracam AKI z CRL (AKI:" + aki + "; crl: "
			    + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
	}

	return aki;
    }    
}
