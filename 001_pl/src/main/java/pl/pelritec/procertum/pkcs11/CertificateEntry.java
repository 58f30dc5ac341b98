package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenInfo;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Certyfikat wraz z tokenem (kartą), na którym się znajduje; dla certyfikatów spoza kart token i
 * informacje o nim są puste.
 *
 */
public class CertificateEntry {

	private static final Logger log = LoggerFactory.getLogger(CertificateEntry.class);

	private final X509Certificate certificate;
	private final Token token;
	private final TokenInfo tokenInfo;
	/** Built on first request; the path lookup asks the certificate store. */
	private CertificationPath certificationPath;

	public CertificateEntry(X509Certificate certificate, TokenInfo tokenInfo) {
		// Entry without a token: getToken returns null.
		this(certificate, null, tokenInfo);
	}

	public CertificateEntry(X509Certificate certificate, Token token, TokenInfo tokenInfo) {
		this.certificate = certificate;
		this.token = token;
		this.tokenInfo = tokenInfo;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Token getToken() {
		return token;
	}

	public TokenInfo getTokenInfo() {
		return tokenInfo;
	}

	/**
	 * @return ścieżka certyfikacji certyfikatu albo <code>null</code>, gdy nie udało się jej zbudować
	 */
	public synchronized CertificationPath getCertificationPath() {
		// Synchronized so that concurrent callers start at most one lookup at a time.
		if (certificationPath == null && certificate != null) {
			try {
				certificationPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certificate);
			} catch (Exception e) {
				log.debug("Nie udało się zbudować ścieżki certyfikacji", e);
			}
		}
		return certificationPath;
	}

	/**
	 * @return <code>true</code>, gdy certyfikat jest kwalifikowany (przeznaczony do operacji niezaprzeczalnych)
	 */
	public boolean isCertificateQualified() {
		try {
			// Any error while checking counts as not qualified.
			return certificate != null && CertificateUsage.isQualified(certificate);
		} catch (Exception e) {
			log.debug("Nie udało się sprawdzić kwalifikowalności certyfikatu", e);
			return false;
		}
	}

	/**
	 * Wpisy są równe, gdy zawierają ten sam certyfikat; token nie jest porównywany.
	 */
	@Override
	public boolean equals(Object obj) {
		// The same certificate on two tokens counts as one entry. An entry without a certificate
		// equals no other entry.
		return obj instanceof CertificateEntry && certificate != null && certificate.equals(((CertificateEntry) obj).certificate);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since only the certificate is used.
		return certificate == null ? 0 : certificate.hashCode();
	}
}
