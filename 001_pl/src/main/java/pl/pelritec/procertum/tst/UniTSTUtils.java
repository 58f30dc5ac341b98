/*
 * Finds the certificate that signed a time-stamp token and confirms that the certificate store
 * accepts it. The certificate embedded in the token is used first; when it is absent, the store is
 * searched by the signer identifier from the token's SignerInfo. The chosen certificate is then
 * passed to the store's path building, whose outcome decides trust, and it is returned only if
 * both steps succeed.
 */
package pl.pelritec.procertum.tst;

import iaik.tsp.TimeStampToken;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;

public class UniTSTUtils {

	private static final Logger logger = LoggerFactory.getLogger(UniTSTUtils.class);

	/**
	 * Metoda pobierająca i sprawdzająca corector certyfikatu podpisującego
	 * znacznik czasu.
	 * 
	 * @param timeStamp
	 * @return X509Certificate certyfikat podpisujący znacznik czasu
	 * @throws UniTSTException
	 * @throws UniCertificateStoreManagerException
	 * @throws PKIException
	 */
	public static X509Certificate getSigningCertificate(TimeStampToken timeStamp) throws UniTSTException, UniCertificateStoreManagerException,
			PKIException {
		X509Certificate signingCertificate = null;

		// pobranie certyfikatu do weryfikacji
		UniCertificateStoreManager certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();

		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu");

		logger.debug("Pobieranie certyfikatu zawartego w znaczniku czasu");
		// pobranie certyfikatu ze znacznika
		signingCertificate = timeStamp.getSigningCertificate();

		// Fallback branch: a token without an embedded certificate still names its signer, so the
		// store lookup can recover it.
		if (null == signingCertificate) {
			logger.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			logger.debug("Szukamy w magazynie certyfikatów certyfkatu identyfikowanego przez pole SignerIdentifier pola SignerInfo znacznika czasu");

			// niemamy certyfikatu w wiadomosci, musimy go znalezc ws magazynie
			signingCertificate = certificateStoreManager.getCertificate(timeStamp.getSignerInfo().getSignerIdentifier());

			if (null != signingCertificate) {
				logger.debug("Znaleziono certyfikat w magazynie certyfikatów");
			} else {
				logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów");
				// Neither the token nor the store supplied a certificate, so there is nothing to
				// check trust against.
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND);
			}

		} else {

			logger.debug("Znacznik czasu zawiera certyfikat podpisujący");

			// Encoding runs only with debug logging on, and an encoding failure is logged and
			// swallowed so it never stops the lookup.
			if (logger.isDebugEnabled()) {
				try {
					logger.debug("Certyfikat: " + Base64.encode(signingCertificate.getEncoded()));
				} catch (Exception ex) {
					logger.debug("Błąd podczas kodowania certyfikatu TSA", ex);
				}
			}
		}

		// pytamy magtazyn certyfikatow czy ten certyfikat jest uznawany (czy
		// jest zaufany)
		logger.debug("Sprawdzenie czy certyfikat podpisujący jest zaufany");
		try {
			// The returned path is discarded; the call is made for its exceptions, so returning
			// normally is what marks the certificate as trusted.
			certificateStoreManager.getCertificationPath(signingCertificate);
			logger.debug("Certyfikat podpisujący jest zaufany");

		} catch (UniCertificateStoreManagerException ex) {
			// Only a not-found error becomes the time-stamp not-trusted error; any other store
			// error is rethrown unchanged below.
			if (ex.getErrorCode() == PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND) {
				logger.debug("Certyfikat podpisujący nie jest zaufany");
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED);
			}
			throw ex;
		}

		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu zakończone powodzeniem");

		return signingCertificate;
	}

}
