package pl.pelritec.procertum.util;

import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Klasa pomocnicza parsująca wartości z pliku konfiguracyjnego.
 *  
 */
public class PropertiesUtil {

	private static Logger logger = LoggerFactory.getLogger(PropertiesUtil.class);

	/**
	 * Zwraca klucz do pliku konfiguracyjnego z uwzględnieniem prefiksu i fingerprintu certyfikatu wystawcy.
	 * @param propertyPrefix przedrostek w pliku konfiguracyjnym
	 * @param cert certyfikat używany do wygenerowania klucza
	 * @return String, który może być używany jako klucz do pliku konfiguracyjnego z uwzględnieniem
	 * przedrostka i fingerprintu
	 * @throws PropertiesUtilException gdy nie uda się zbudować klucza do pliku konfiguracyjnego
	 */
	public static String getPropertyKeyForCertByIssuerFingerPrint(String propertyPrefix, X509Certificate cert) throws PropertiesUtilException {
		if (null == propertyPrefix) {
			throw new NullPointerException("'prefix' can't be null");
		}
		if (null == cert) {
			throw new NullPointerException("'cert' can't be null");
		}
		if ("".equals(propertyPrefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");
		}

		String resultKey = null;
		java.security.cert.X509Certificate issuerCert;
	
		try {
			issuerCert = UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(cert);
			if (null == issuerCert) {
				logger.warn("Nie można ustalić nazwy właściwości (property) w konfiguracji ponieważ nie znaleziono certyfikatu wystawcy (propertyPrefix: " + propertyPrefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				throw new PropertiesUtilException(PKIErrorCode.CERTIFICATE_NOT_FOUND, CertificateInfoUtil.getIssuerFriendlyName(cert));
			}
			
			iaik.x509.X509Certificate certX509 = CertificateUtils.convert(issuerCert);
	
			resultKey = getPropertyKeyForCertByFingerPrint(propertyPrefix, certX509);
	
		} catch (PropertiesUtilException e) {
			throw e;
		} catch (UniCertificateStoreManagerException e) {
			logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + propertyPrefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new PropertiesUtilException(e);
		} catch (PKIException e) {
			logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + propertyPrefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new PropertiesUtilException(e);
		} catch (CertificateException e) {
			logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + propertyPrefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
			throw new PropertiesUtilException(e);
		}
		
		return resultKey;
	}
	
	/**
	 * Zwraca klucz do pliku konfiguracyjnego używanego dla certyfikatu z uwzględnieniem prefiksu i fingerprintu certyfikatu
	 * @param propertyPrefix przedrostek w pliku konfiguracyjnym
	 * @param cert certyfikat używany do wygenerowania klucza
	 * @return String, który może być używany jako klucz do pliku konfiguracyjnego z uwzględnieniem
	 * przedrostka i fingerprintu
	 * @throws IllegalArgumentException gdy przedrostek jest pusty
	 */
	public static String getPropertyKeyForCertByFingerPrint(String propertyPrefix, X509Certificate cert) {
		if (null == propertyPrefix) {
			throw new NullPointerException("'prefix' can't be null");
		}
		if (null == cert) {
			throw new NullPointerException("'cert' can't be null");
		}
		if ("".equals(propertyPrefix)) {
			throw new IllegalArgumentException("'prefix' can't be empty");
		}
		
		String fingerprint = org.apache.commons.lang.StringUtils.deleteWhitespace(HexUtil.bytesToHex(cert.getFingerprintSHA()));
		String key = null; 
		
		if (null != fingerprint) {
			if (!propertyPrefix.endsWith(".")) {
				propertyPrefix += ".";
			}
			key = propertyPrefix + fingerprint;
		}
		
		return key;
	}
	
	/**
	 * Tworzy zbiór adresów URL (bez powtórzeń) ze stringa rozdzielonego znakiem |
	 * @param urlsStr
	 * @return zbiór adresów URL
	 * @throws MalformedURLException
	 */
	public static Set<URL> parseUrls(String urlsStr) throws MalformedURLException {
		if (null == urlsStr) {
			throw new NullPointerException("'urlsStr' can't be null");
		}
		
		String urlStrs[] = StringUtils.deepTrim(urlsStr.split("\\|"));
		Set<URL> retVal = new LinkedHashSet<URL>();
		for (String urlStr : urlStrs) {
			if (!org.apache.commons.lang.StringUtils.isBlank(urlStr)) {
				URL url = new URL(urlStr);
				retVal.add(url);
				logger.debug("Odczytano adres URL z konfiguracji [" + urlStr + "]");
			}
		}
		
		return retVal;
	}
	
	/**
	 * Tworzy listę tablic bajtów na podstawie stringa rozdzielonego przecinkiem
	 * @param sha1Str
	 * @return lista skrótów SHA1
	 * @throws PropertiesUtilException
	 */
	public static List<byte[]> parseSha1(String sha1Str) throws PropertiesUtilException {
		if (null == sha1Str) {
			throw new NullPointerException("'sha1Str' can't be null");
		}
		List<byte[]> retVal = new ArrayList<byte[]>();
		String compactStr = org.apache.commons.lang.StringUtils.deleteWhitespace(sha1Str);
		String oidStrs[] = compactStr.split(",");
		for (String oidStr : oidStrs) {
			if (!org.apache.commons.lang.StringUtils.isBlank(oidStr)) {
				// An odd-length entry is padded by hexToBytes, so 39 hex digits are still accepted
				// as 20 bytes. A non-hex entry throws IllegalArgumentException, not
				// PropertiesUtilException.
				byte[] sha1 = HexUtil.hexToBytes(oidStr);
				if (null == sha1 || sha1.length != 160/8) {
					throw new PropertiesUtilException(PKIErrorCode.INVALID_HASH_VALUE);
				}
				retVal.add(sha1);
				logger.debug("Odczytano skrót SHA1 z konfiguracji [" + compactStr + "]");
			}
		}
		
		return retVal;
	}

}
