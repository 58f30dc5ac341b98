package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.impl.TSPTimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.OctetStreamData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

class UniTimeStampProcessor extends TSPTimeStampProcessor {

	private static final Logger log = LoggerFactory.getLogger(UniTimeStampProcessor.class);

	private UniTST tst = null;
	private XMLSignaturePolicy policy = null;
	private boolean qualified = false;
	private BaseProperties properties = null;
	/**
	 * Holds the error from the most recent timeStamp call; it is reset at the start of each call.
	 */
	private TimeStampTokenException failure = null;

	/**
	 * Konstruktor
	 * 
	 * Daje mozliwosc okreslenia usow z ktorego nalezy pobierac znacznik czasu oraz sprawdzania zgodnosci otrzymanego znacznika
	 * z polityka
	 * 
	 * @param tst
	 *            instancja do komunikacji z systemem znakowania
	 * @param policy
	 *            polityka z ktora zgodnosc nalezy sprawdzic
	 * @param qualified
	 *            flaga qualified tls polityki
	 * @param properties
	 *            konfiguarcja dostawcy
	 * @throws PKIException
	 */
	public UniTimeStampProcessor(UniTST tst, XMLSignaturePolicy policy, boolean qualified, BaseProperties properties)
			throws PKIException {
		super();

		this.tst = tst;
		this.policy = policy;
		this.qualified = qualified;
		this.properties = properties;
	}

	/**
	 * Zwraca blad ostatniego pobierania znacznika czasu lub null
	 */
	public Throwable getFailure() {
		return failure;
	}

	@Override
	public TimeStampToken timeStamp(OctetStreamData data) {
		try {
			TimeStampToken result = null;
			// Cleared first so getFailure reflects only this call.
			failure = null;

			log.debug("Pobieranie znacznika czasu z serwera");

			// Pobieranie adresu TSA z mozliwoscia nadpisania przez urzytkownika 
			String tsaURL = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress","http://time.example");
			tst.setTSAURL(tsaURL);
			// Pobieranie znacznika okreslonymi metodami
			iaik.tsp.TimeStampToken myAcquireTST = null;
			X509Certificate clideCert = null;
			PrivateKey clideKey = null;
			clideCert = (X509Certificate) properties.get("pl.pelritec.procertum.tst.clide.certificate");
			clideKey = (PrivateKey) properties.get("pl.pelritec.procertum.tst.clide.privateKey");
			
			// Client certificate and key must be set together for an authenticated request, or
			// both left out for an anonymous one; setting only one is an error.
			if (clideCert != null && clideKey != null) {
				myAcquireTST = new iaik.tsp.TimeStampToken(tst.getTimeStampTokenAuth(data.getOctetStream(), clideCert,
						clideKey));
			} else if (clideCert == null && clideKey == null) {
				myAcquireTST = new iaik.tsp.TimeStampToken(tst.getTimeStamp(data.getOctetStream()));
			} else {
				throw new IllegalArgumentException(
						"Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			}

			log.debug("Pobranie znacznika czasu zakończone");

			result = new SignedTimeStampToken(myAcquireTST);

			//Jeżeli jest polityka to sprawdzenie zgodnosci znacznika z polityka
			if (null != policy) {
				log.debug("Weryfikacja zgodności znacznika czasu z polityką");

				// The TSA certificate is checked according to the qualified field.
				XAdESPolicyChecker.checkTrustTrees(policy, result.getTSACertificate(), qualified);

				log.debug("Znacznik czasu jest zgodny z polityką");
			}

			return result;
		} catch (Throwable e) {
			log.error("Błąd podczas pobierania znacznika czasu lub weryfikacji jego zgodności z polityka", e);

			if (e instanceof TimeStampTokenException) {
				failure = (TimeStampTokenException) e;
			} else {
				failure = new TimeStampTokenException(e);
			}

			return null;
		}
	}
}
