package pl.pelritec.procertum.util.cert;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCSyntaxV1;
import iaik.x509.extensions.qualified.structures.QCSyntaxV2;
import iaik.x509.extensions.qualified.structures.UnknownQCStatementInfo;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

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
import pl.pelritec.procertum.util.keyidentifier.KIGenerator;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.x509.extensions.qualified.structures.SubjectSignatureTypeQCStatement;

/**
 * <p>Implementacja szeregu sprawdzeń dotyczących użycia certyfikatu.</p>
 *
 */
public class CertificateUsage {

	private static final Logger LOG = LoggerFactory.getLogger(CertificateUsage.class);

	public static final String CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING = "pl.pelritec.procertum.checkAkiBothKiAndIssuerSerial";

	/**
	 * Sprawdzenie, czy w dopasowaniu AKI ma być sprawdzana zarówno zgodność z KeyIdentifier jak i matchingiem obu
	 * elementów AuthorityCertIssuer i AuthorityCertSerialNumber, zamiast jednego z matchingow (jesli brak KeyIdentifier
	 * to tylko matching po AuthorityCertIssuer i AuthorityCertSerialNumber).
	 * @return true jeśli KI i pary Issuer-SerialNumber ma być liczone razem, a false jeśli mają być sprawdzane osobno
	 */
	private static boolean isCheckAkiBothKiAndIssuerSerialEnabled() {
		// Any value other than a BooleanUtils true string ("true", "on", "yes"), including an
		// absent one, keeps the separate matching mode.
		return BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(CHECK_AKI_BOTH_KI_AND_ISSUER_SERIAL_PROPERTY_STRING, "false").trim());
	}

	/**
	 * <p>Sprawdza czy certyfikat przeznaczony jest do podpisu znaczników podlegających szerokopojętej
	 * operacji znakowania czasem <br />
	 * [czyli obecność wmaganego rozszerzenia <code>extendedKeyUsage</code> z etykietą
	 * <code>id-kp-timeStamping</code>].</p>
	 *
	 * @param cert
	 *            [<code>iaik.x509.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli certyfikat ma nadawać się do podpisania znaczników czasu,
	 *         <b>false</b> w przeciwnym wypadku
	 */
	public static boolean isForTimeStamping (X509Certificate cert) {

		// The property is read without a default before trim, so it must be defined in
		// CommonProperties.
		if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true")) {
			return true;
		}

		try {
			// domyślnie bez ścisłej kontroli zgodności extKeyUsage z RFC3161
			if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.enableStrictRfc3161TsaCertUsageCheck", "false").trim().equals("false")) {
				if (null == getExtendedKeyUsages(cert)) {
					return false;
				}
				return Arrays.asList(getExtendedKeyUsages(cert)).contains(ExtendedKeyUsage.timeStamping);
			}

			// Strict mode requires a critical EKU with exactly one purpose, timeStamping.
			// anyExtendedKeyUsage also fails here, because it yields null.
			ObjectID[] ids = CertificateUsage.getRestrictingExtendedKeyUsages(cert);
			if (null == ids) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("'extendedKeyUsage' nie jest krytyczne lub nie jest określone - cert nie nadaje się dla TSA(cert: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				}
				return false;
			}
			if (ids.length != 1) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("'extendedKeyUsage' zawiera więcej niż jedno użycie - cert nie nadaje się dla TSA(cert: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				}
				return false;
			}
			if (!ExtendedKeyUsage.timeStamping.equals(ids[0])) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("'extendedKeyUsage' nie zawiera użycia 'id-kp-timeStamping' - cert nie nadaje się dla TSA(cert: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
				}
				return false;
			}
			LOG.info("'extendedKeyUsage' spełnia warunki dla TSA (cert: "
				+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			return true;

		} catch (CertificateException e) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("nie można odczytać 'extendedKeyUsage' - cert nie nadaje się dla TSA");
			}
			return false;
		}

	}

	/**
	 * Sprawdza czy certyfikat przeznaczony jest do podpisu odpowiedzi serwera OCSP [czyli
	 * obecność rozszerzenia <code>extendedKeyUsage</code> z etykietą
	 * <code>id-kp-OCSPSigning</code>].
	 *
	 * @param cert
	 *            [<code>iaik.x509.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli certyfikat ma nadawać się do podpisu odpowiedzi OCSP,
	 *         <b>false</b> w przeciwnym wypadku
	 */
	public static boolean isForOCSPSigning (X509Certificate cert) {

		ExtendedKeyUsage ext = null;
		try {
			ext = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
		}
		catch (X509ExtensionInitException ex) {
			LOG.error("", ex);
			return false;
		}

		// jak nie było EKU to zwracamy false
		if (null == ext) {
			LOG.debug("Brak rozszerzenia ExtendedKeyUsage w certyfikacie "
							+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}

		// teraz zerknijmy, czy mamy ID do podpisu
		boolean isForOCSPSigning = false;
		ObjectID[] purposes = ext.getKeyPurposeIDs();

		// Only the presence of ocspSigning matters. Criticality and the other purposes are
		// ignored.
		for (int i = 0; i < purposes.length; i++) {
			if (ExtendedKeyUsage.ocspSigning.equals(purposes[i])) {
				isForOCSPSigning = true;
				break;
			}
		}

		return isForOCSPSigning;

	}

	/**
	 * Sprawdza, czy certyfikat przeznaczony jest do podpisu żądań serwera DVCS
	 *
	 * @param cert
	 *            [<code>iaik.x509.X509Certificate</code>] certyfikat do sprawdzenia
	 * @return [boolean] true jeśli certyfikat ma nadawać się do podpisu DVCS, false w
	 *         przeciwnym wypadku
	 */
	public static boolean isForDVCS(X509Certificate cert) {

		ExtendedKeyUsage ext = null;
		try {
			ext = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
		}
		catch (X509ExtensionInitException ex) {
			LOG.error("", ex);
			return false;
		}

		// jak nie bylo EKU to zwracamy false
		if (null == ext) {
			LOG.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			return false;
		}

		// teraz zerknijmy, czy mamy ID do podpisu
		boolean isForDVCSSigning = false;
		ObjectID[] purposes = ext.getKeyPurposeIDs();

		// Compared against the library's own dvcsSigning identifier. Criticality is ignored.
		for (int i = 0; i < purposes.length; i++) {
			if (purposes[i].equals(pl.pelritec.procertum.ObjectID.dvcsSigning)) {
				isForDVCSSigning = true;
				break;
			}
		}

		return isForDVCSSigning;

	}

	/**
	 * <p>Sprawdza, czy certyfikat jest przeznaczony tylko do usługi niezaprzeczalności.</p>
	 *
	 * @param cert
	 *            [java.security.cert.X509Certificate] certyfikat
	 * @return boolean <b>true</b> jeśli certyfikat jest przeznaczony tylko do usługi
	 *         niezaprzeczalności, <b>false</b> w przeciwnym wypadku
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static boolean isForNonRepudiationOnly (java.security.cert.X509Certificate cert)
					throws CertificateException {

		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}

		boolean isForNonRepudiation = false;

		boolean[] ku = cert.getKeyUsage();

		// jak nie bylo KU to zwracamy false
		if (ku == null) {
			LOG.debug("Certyfikat nie jest certyfikatem kwalifikowanym, brak rozszerzenia KeyUsage"
							+ " (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			return false;
		}

		// dopuszczalna jest wyłącznie flaga nonRepudiation
		if (!ku[0] && ku[1] && !ku[2] && !ku[3] && !ku[4] && !ku[5] && !ku[6] && !ku[7] && !ku[8]) {
			isForNonRepudiation = true;
		}
		else {
			isForNonRepudiation = false;
		}

		// Jeśli dalej dalej jest true (KU przepuścił) - zbadajmy zgodność z EKU
		if (true == isForNonRepudiation) {
			isForNonRepudiation = isNonRepudiationAllowedByExtendedKeyUsage(cert);
		}

		if (!isForNonRepudiation) {
			LOG.debug("Certyfikat nie jest certyfikatem kwalifikowanym, nieprawidłowa wartość KeyUsage"
							+ " (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		return isForNonRepudiation;
	}

	/**
	 * Sprawdza, czy certyfikat posiada rozszerzenie Qualified Certificate Statements uzupełnione
	 * o deklarację zgodności z normami ETSI.
	 * Nie jest wykonywane sprawdzenie zgodności z ustawą podpisie.
	 *
	 * @param cert
	 *            [certyfikat] certyfikat do sprawdzenia
	 * @return true - certyfikat zawiera deklarację zgodności z normami ETSI
	 * @throws IllegalArgumentException
	 *             jesli <code>cert</code> jest nullem
	 */
	public static boolean isEtsiQualified(java.security.cert.X509Certificate cert) throws CertificateException {
		if (cert == null) {
			throw new IllegalArgumentException("certificate is null");
		}

		// The conversion to the IAIK class is needed to read QCStatements as a parsed extension.
		iaik.x509.X509Certificate certificate = ESSUtil.convertCertificate(cert);
		ObjectID EU_COMPLIANCE_STATEMENT_ID = new ObjectID("0.4.0.1862.1.6");
		ObjectID EU_COMPLIANCE_STATEMENT_ID_SEQUENCE_VAL1 = new ObjectID("0.4.0.1862.1.6.1");
		ObjectID EU_COMPLIANCE_STATEMENT_ID_SEQUENCE_VAL2 = new ObjectID("0.4.0.1862.1.6.2");
		SEQUENCE EU_COMPLIANCE_STATEMENT_ID_SEQUENCE1 = new SEQUENCE();
		EU_COMPLIANCE_STATEMENT_ID_SEQUENCE1.addComponent(EU_COMPLIANCE_STATEMENT_ID_SEQUENCE_VAL1);
		SEQUENCE EU_COMPLIANCE_STATEMENT_ID_SEQUENCE2 = new SEQUENCE();
		EU_COMPLIANCE_STATEMENT_ID_SEQUENCE2.addComponent(EU_COMPLIANCE_STATEMENT_ID_SEQUENCE_VAL2);

		UnknownQCStatementInfo uks1 = new UnknownQCStatementInfo(EU_COMPLIANCE_STATEMENT_ID);
		UnknownQCStatementInfo uks2 = new UnknownQCStatementInfo(EU_COMPLIANCE_STATEMENT_ID);

		uks1.decode(EU_COMPLIANCE_STATEMENT_ID_SEQUENCE1);
		uks2.decode(EU_COMPLIANCE_STATEMENT_ID_SEQUENCE2);

		try {
			QCStatements qcStatements = (QCStatements) certificate.getExtension(QCStatements.oid);
			if (qcStatements == null) {
				return false;
			} else {
				for (QCStatement st : qcStatements.getQCStatements()) {
					if (st.getStatementID().equals(EU_COMPLIANCE_STATEMENT_ID)) {
						UnknownQCStatementInfo info = (UnknownQCStatementInfo) st.getStatementInfo();
						// The two reference infos hold the statement decoded from a SEQUENCE with
						// sub-identifier 1 or 2 respectively.
						if (info.hashCode() == uks1.hashCode() || info.hashCode() == uks2.hashCode()) {
							return true;
						}
					}
				}
			}
			return false;
		} catch (X509ExtensionInitException e) {
			LOG.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}
	}


	/**
	 * <p>
	 * Czy certyfikat jest przeznaczony do operacji o charakterze podpisu niezaprzeczalnego. Warunki jakie musi
	 * spełnić klucz dla tego to:
	 * </p>
	 * <ol>
	 * <li>musi otrzymać usługę niezaprzeczalności.
	 * <li>nie moze otrzymać realizacji żadnych dodatkowych usług
	 * </li>
	 *
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli certyfikat jest przeznaczony do operacji niezaprzeczalnych,
	 *         <b>false</b> w przeciwnym wypadku
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static boolean isQualified (java.security.cert.X509Certificate cert)
					throws CertificateException {
		if (null == cert) {
			throw new IllegalArgumentException("cert is null");
		}

		// An ETSI compliance statement alone is enough. In that case the non-repudiation-only and
		// statement-whitelist checks are skipped.
		if (isEtsiQualified(cert)) {
			return true;
		}

		if (false == isForNonRepudiationOnly(cert)) {
			return false;
		}

		List<ObjectID> requiredQCStatement = new ArrayList<ObjectID>();
		requiredQCStatement.add(QCSyntaxV1.statementID);
		requiredQCStatement.add(QCSyntaxV2.statementID);
		requiredQCStatement.add(QcEuCompliance.statementID);
		requiredQCStatement.add(QcEuLimitValue.statementID);
		requiredQCStatement.add(QcEuRetentionPeriod.statementID);
		requiredQCStatement.add(new ObjectID("0.4.0.1862.1.4"));

		// Certificates whose issuer country is PL may also carry the subject signature type
		// statement.
		if (hasIssuerCountry(cert, "PL")) {
			requiredQCStatement.add(SubjectSignatureTypeQCStatement.statementID);
		}

		iaik.x509.X509Certificate certificate = ESSUtil.convertCertificate(cert);
		boolean isQualified = true;

		try {
			QCStatements qcStatements = (QCStatements) certificate.getExtension(QCStatements.oid);

			if (qcStatements != null) {

				QCStatement[] sequenceQcStatements = qcStatements.getQCStatements();

				// Every statement present must be on the list. The first unknown identifier makes
				// the certificate non-qualified. Listed statements are allowed, not required.
				for (QCStatement st : sequenceQcStatements) {

					ObjectID oid = st.getStatementID();
					boolean isKnown = false;
					for (ObjectID req : requiredQCStatement) {
						if (req.equals(oid)) {
							isKnown = true;
							break;
						}
					}

					if (isKnown == false) {
						isQualified = false;
						break;
					}
				}

				if (isQualified == false) {
					return false;
				}
				else {
					return true;
				}
			}
		}
		catch (X509ExtensionInitException e) {
			LOG.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}

		// A certificate with no QCStatements extension is still treated as qualified once it has
		// passed the non-repudiation-only check.
		return true;
	}

	/**
	 * Sprawdza czy pole <code>issuer</code> zawiera atrybut <code>country</code> o podanej
	 * wartosci
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @param country
	 *            [<code>java.lang.String</code>] "dwuliterowy kod kraju (ISO 3166)"
	 * @return boolean <b>true</b> jeśli atrybut <code>issuer/country</code> jest ustawiony zgodnie
	 *         z oczekiwaniem, <b>false</b> w przeciwnym wypadku
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	private static boolean hasIssuerCountry (java.security.cert.X509Certificate cert, String country)
					throws CertificateException {
		if (cert == null) {
			throw new IllegalArgumentException("cert is null");
		}

		if (StringUtils.isBlank(country)) {
			return false;
		}

		// pobierz z certyfikatu wartość country wystawcy

		String certCountryCode = null;
		try {
			Name iaikCertIssuer = new Name(cert.getIssuerX500Principal().getEncoded());
			List<AVA> iaikCertIssuerAvaList = PrincipalUtils.getAVAs(iaikCertIssuer);
			// If the issuer has several country attributes, the last one wins. With none,
			// certCountryCode stays null and the comparison below is false.
			for (AVA ava : iaikCertIssuerAvaList) {
				if (ava.getType().equals(ObjectID.country)) {
					certCountryCode = ava.getValue().toString();
				}
			}
		}
		catch (CodingException e) {
			LOG.error("Błąd podczas parsowania certyfikatu", e);
			throw new CertificateException(e);
		}

		if (country.equalsIgnoreCase(certCountryCode)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Sprawdza czy certyfikat przeznaczony jest do podpisywania list odwołań [wymagana obecność
	 * flagi <code>cRLSign</code> w rozszerzeniu <code>keyUsage</code>].
	 *
	 * @param cert
	 *            [<code>iaik.x509.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli flaga <code>cRLSign</code> jest zapalona lub nie ma
	 *         rozszerzenia <code>keyUsage</code>, <b>false</b> w przeciwnym wypadku
	 */
	public static boolean isForCRLSign (X509Certificate cert) {

		boolean[] ku = cert.getKeyUsage();

		// jak nie bylo KU to podpisywanie jest dozwolone
		if (ku == null) {
			return true;
		}

		if (ku[6]) {
			return true;
		}

		LOG.debug("Nieprawidłowy certyfikat podpisujący listy CRL "
				+ "(" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		return false;

	}

	/**
	 * Sprawdza czy certyfikat przeznaczony jest do podpisywania certyfikatów [wymagana obecność
	 * flagi <code>keyCertSign</code> w rozszerzeniu <code>keyUsage</code>].
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli flaga <code>keyCertSign</code> jest zapalona lub nie ma
	 *         rozszerzenia <code>keyUsage</code>, <b>false</b> w przeciwnym wypadku
	 */
	public static boolean isForKeyCertSign (java.security.cert.X509Certificate cert) {

		boolean isForKeyCertSign = false;

		boolean[] ku = cert.getKeyUsage();

		// jak nie bylo KU to podpisywanie jest dozwolone
		if (ku == null) {
			isForKeyCertSign = true;
		}
		else if (ku[5]) {
			isForKeyCertSign = true;
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Rozszerzenie 'keyUsage' " + (isForKeyCertSign ? "" : "NIE ")
							+ "pozwala na podpisywanie certyfikatów"
							+ " (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}
		return isForKeyCertSign;
	}

	/**
	 * Sprawdza czy certyfikat jest certyfikatem CA [wymagana obecność <code>basicConstraints</code>
	 * z polem <code>isCa = true</code>, chyba że zdefiniowana specjalna właściwość systemowa].
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli pole <code>isCA</code> jest zapalone, <b>false</b> w
	 *         przeciwnym wypadku
	 */
	public static boolean isCaCert (java.security.cert.X509Certificate cert) {

		// When this property is on, every certificate is treated as a CA, which also relaxes
		// canSignCerts and isRoot.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag", "false"))) {
			LOG.debug("Sprawdzanie czy certyfikat ma ustawioną flagę cA w BasicConstraints wyłączone");
			return true;
		}

		// getBasicConstraints is -1 unless the cA flag is set, so 0 or more means CA.
		boolean isCA = (cert.getBasicConstraints() >= 0);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzany certyfikat (" + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
							+ ") "
							+ (isCA ? "MA ustawioną flagę" : "NIE MA ustawionej flagi") + " cA"
							+ " w BasicConstraints na TRUE)");
		}

		return isCA;
	}

	/**
	 * <p>
	 * Sprawdza czy dany certyfikat jest kwalifikowany lub czy wszystkie certyfikaty na poziomie
	 * wystawcy mają punkty dystrybucji list o kwalifikowanym zasięgu.
	 * </p>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @throws PKIException
	 *             w razie niespełnienia wymagań jak wyżej
	 * @throws CertificateException
	 *             , IOException - ew. błędy odczytu certyfikatu, CRL Distribution Point, Authority
	 *             Key Identifier
	 * @throws UniCertificateStoreManagerException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static void checkIsInQualifiedPath (java.security.cert.X509Certificate cert)
					throws CertificateException, UniCertificateStoreManagerException, IOException,
					PKIException {
		// The qualification check runs first, so a certificate that is not non-repudiation-only
		// fails before any path is built.
		if (false == isQualified(cert)) {
			throw new PKIException(
							PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		UniCertificateStoreManager unicsm = UniCertificateStoreManagerFactory.getInstance();
		CertificationPath cp = null;

		// A PKIException while building the path is logged and leaves cp null. This is reported as
		// the qualified-distribution-point error below.
		try {
			cp = unicsm.getCertificationPath(cert);
		}
		catch (PKIException e) {
			LOG.error("", e);
		}

		if ((null == cp) || (false == cp.isQualified())) {
			throw new PKIException(
							PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT,
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
			);
		}
	}

	/**
	 * <p>Zwraca obiekt <code>ObjectID[]</code> z identyfikatorami ExtendedKeyUsage.</p>
	 *
	 * @param cert
	 * @return <code>ObjectID[]</code>
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static ObjectID[] getExtendedKeyUsages (java.security.cert.X509Certificate cert)
					throws CertificateException {

		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

		List<ObjectID> list = new ArrayList<ObjectID>();
		ExtendedKeyUsage ext = null;

		try {
			ext = (ExtendedKeyUsage) iaikCert.getExtension(ExtendedKeyUsage.oid);
		}
		catch (X509ExtensionInitException e) {
			// An unreadable EKU and a missing EKU both yield an empty array, never null.
			LOG.error("", e);
			ObjectID[] var = new ObjectID[] { };
			return list.toArray(var);
		}

		// brak EKU - zwracamy pustą tablicę
		if (null == ext) {
			LOG.debug("Brak ExtKeyUsage w certyfikacie: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
			ObjectID[] var = new ObjectID[] { };
			return list.toArray(var);
		}

		ObjectID[] purposes = ext.getKeyPurposeIDs();

		for (int i = 0; i < purposes.length; i++) {
			list.add(purposes[i]);
		}

		ObjectID[] var = new ObjectID[] { };
		return list.toArray(var);
	}

	/**
	 * <p>
	 * Zwraca opis rozszerzenia <code>extendedKeyUsage</code>.
	 * </p>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return <code>String[]</code>
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static String[] getExtendedKeyUsageStrings (java.security.cert.X509Certificate cert)
					throws CertificateException {

		return getExtendedKeyUsageStrings(cert, Locale.getDefault());

	}

	/**
	 * <p>
	 * Zwraca opis rozszerzenia <code>extendedKeyUsage</code>.
	 * </p>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @param locale
	 *            [<code>java.util.Locale</code>] ustawienia kulturowe (jeśli null przyjmowane jest
	 *            domyślne ustawienie)
	 * @return <code>String[]</code>
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static String[] getExtendedKeyUsageStrings (java.security.cert.X509Certificate cert,
																						 Locale locale)
					throws CertificateException {

		if (locale == null) {
			locale = Locale.getDefault();
		}
		ObjectID[] EKUs = getExtendedKeyUsages(cert);

		return pl.pelritec.procertum.ExtendedKeyUsage.getDescriptions(EKUs, locale);
	}

	/**
	 * <p>
	 * Zwraca opis rozszerzenia <code>keyUsage</code>.
	 * </p>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return <code>String[]</code>
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static String[] getKeyUsageStrings (java.security.cert.X509Certificate cert)
					throws CertificateException {

		return getKeyUsageStrings(cert, Locale.getDefault());
	}

	/**
	 * <p>Zwraca opis rozszerzenia <code>keyUsage</code>.</p>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @param locale
	 *            [<code>java.util.Locale</code>] ustawienia kulturowe (jeśli null przyjmowane jest
	 *            domyślne ustawienie)
	 * @return <code>String[]</code>
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static String[] getKeyUsageStrings (java.security.cert.X509Certificate cert, Locale locale)
					throws CertificateException {

		if (locale == null) {
			locale = Locale.getDefault();
		}

		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

		List<String> list = new ArrayList<String>();

		// Keys are the Polish labels. Each set flag adds its localized label in KeyUsage bit
		// order. A missing KeyUsage gives an empty array.
		ResourceBundle bundle = ResourceBundle.getBundle(
						"pl/pelritec/procertum/util/cert/Messages",
														 locale
		);

		boolean[] ku = iaikCert.getKeyUsage();

		// jak nie bylo KU to zwracamy pustą tablicę
		if (ku != null) {
			if (true == ku[0]) {
				list.add(bundle.getString("Podpis cyfrowy"));
			}
			if (true == ku[1]) {
				list.add(bundle.getString("Realizacja usług niezaprzeczalności"));
			}
			if (true == ku[2]) {
				list.add(bundle.getString("Wymiana kluczy"));
			}
			if (true == ku[3]) {
				list.add(bundle.getString("Szyfrowanie danych"));
			}
			if (true == ku[4]) {
				list.add(bundle.getString("Uzgadnianie kluczy"));
			}
			if (true == ku[5]) {
				list.add(bundle.getString("Podpisywanie certyfikatu"));
			}
			if (true == ku[6]) {
				list.add(bundle.getString("Podpisywanie list CRL"));
			}
			if (true == ku[7]) {
				list.add(bundle.getString("Tylko szyfrowanie"));
			}
			if (true == ku[8]) {
				list.add(bundle.getString("Tylko deszyfrowanie"));
			}
		}

		String[] var = new String[] { };
		return list.toArray(var);
	}

	/**
	 * <p>Sprawdza zachowanie zgodności z ograniczeniem <code>pathLenConstraint</code> dla podanej
	 * ścieżki.</p>
	 *
	 * @param certificationPath
	 *            [<code>pl.pelritec.procertum.certificatestoremanager.CertificationPath</code>]
	 *            ścieżka
	 * @return [<code>java.security.cert.X509Certificate</code><p>] certyfikat, który powoduje
	 *         przekroczenie <code>pathLenConstraint</code>
	 */
	public static java.security.cert.X509Certificate verifyPathLenConstraint (CertificationPath certificationPath) {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie zachowania zgodności ścieżki z ograniczeniem pathLenConstraint");
		}

		int breakCounter;
		int certPathLength;

		java.security.cert.X509Certificate reval = null;

		// An empty path has nothing to violate and returns null.
		if (certificationPath.getPath().isEmpty()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Ścieżka certyfikacji jest pusta");
			}
			return reval;
		}

		certPathLength = certificationPath.getPath().size();
		breakCounter = certificationPath.getPath().size() - 1;


		// The path is walked from its last element down to index 0. The counter starts at the path
		// size and loses one for each certificate that is not self-issued. A basicConstraints
		// pathLen below the counter lowers it. The walk stops at the first certificate that drives
		// the counter below -1. Example with [ee, int2, int1, root], where int1 has pathLen 0: the
		// root is self-issued and leaves 4. int1 brings it to 3 and its pathLen caps it at 0. int2
		// brings it to -1. ee brings it to -2, so ee is returned.
		Vector<java.security.cert.X509Certificate> v = certificationPath.getPath();
		while (breakCounter >= 0) {
			// sprawdzamy tez ostatni (tj. koncowy) certyfikat

			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) v.elementAt(breakCounter);

			if (isSelfIssued(cert) == false) {
				certPathLength = certPathLength - 1;
			}

			// -1 is still allowed, so the element processed right after a pathLen 0 certificate
			// passes. Only the element after that fails.
			if (certPathLength < -1) {
				reval = cert;
				if (LOG.isDebugEnabled()) {
					LOG.debug("Naruszono ograniczenie na długość ścieżki 'pathLenConstraint' w certyfikacie "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
				}
				break;
			}

			else {
				int newPathLenMaxSegCount = -1;
				// getBasicConstraints is negative for a non-CA certificate, so only a real pathLen
				// (0 or more) can lower the counter.
				newPathLenMaxSegCount = cert.getBasicConstraints();

				if ((newPathLenMaxSegCount >= 0) && (newPathLenMaxSegCount < certPathLength)) {
					certPathLength = newPathLenMaxSegCount;
				}
			}

			breakCounter--;
		}
		if ((reval == null) && LOG.isDebugEnabled()) {
			LOG.debug("'pathLenConstraint' nienaruszone w ścieżce");
		}

		return reval;
	}

	public static boolean isPathLengthConstraintObeyed (CertificationPath certificationPath) {
		return verifyPathLenConstraint(certificationPath) == null;
	}

	private static boolean isSelfIssued (java.security.cert.X509Certificate cert) {

		boolean sameIaFound = cert.getIssuerX500Principal()
						.equals(cert.getSubjectX500Principal());

		// Equal but empty issuer and subject names do not count as self-issued. Such a certificate
		// always lowers the path counter and never qualifies as a root.
		if (sameIaFound && !cert.getIssuerX500Principal().getName().equals("")) {
			return true;
		}

		return false;

	}

	/**
	 * <p>
	 * Sprawdza, czy podany certyfikat jest root-CA z następującymi zależnościami:
	 * </p>
	 * <ul>
	 * <li>
	 * podstawowy test samowystawienia: IssuerDN == SubjectDN + AKI == SKI
	 * </li>
	 * <li>
	 * obecność flagi "cA = true" w BasicConstraints (pl.pelritec.procertum.util.cert.allowCaWithoutCaFlag =
	 * false)
	 * </li>
	 * <li>
	 * obecność flagi "keyCertSign" w KeyUsage (jezeli ono jest)
	 * </li>
	 * <li>
	 * brak ograniczeń w ew. ExtendedKeyUsage (jesli go nie ma to ignorowane)
	 * </li>
	 * </ul>
	 *
	 * @param cert
	 *            [<code>java.security.cert.X509Certificate</code>] certyfikat
	 * @return boolean <b>true</b> jeśli certyfikat jest root-cert, <b>false</b> w przeciwnym wypadku
	 * @throws PKIException
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static boolean isRoot (java.security.cert.X509Certificate cert) throws CertificateException, PKIException, CodingException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie czy certyfikat jest rootem (cert: " +
								CertificateInfoUtil.getSubjectAndSerialNumberString(
												cert) +
								")"
			);
		}

		boolean isRoot = false;

		// Self-issued plus able to sign certificates. An AKI, when present, must also match the
		// certificate's own key or issuer/serial. A missing AKI is accepted.
		if (isSelfIssued(cert) && canSignCerts(cert)) {

			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);
			boolean valid = true;
			if (aki != null) {
				valid = isAkiMatched(aki, cert);
			}
			if (valid) {
				isRoot = true;
			}

		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(
							"Certyfikat " + (isRoot ? "" : "NIE ") + "jest rootem (cert:"
											+ CertificateInfoUtil
											.getSubjectAndSerialNumberString(
															cert) + ")");
		}

		return isRoot;
	}

	/**
	 * Sprawdza, czy dane id wystawcy (PK) i SKI (PK subjecta) sa zgodne - PRZYBLIZONY podstawowy test, czy para kluczy(certyfikaty) moze byc wystawca-surbjectem w strukturze CA
	 * @param aki
	 * @param cert
	 * @return
	 * @throws PKIException
	 * @throws CertificateException
	 */
	private static boolean matchesSubjectKeyIdentifier (AuthorityKeyIdentifier aki, X509Certificate cert) throws PKIException, CertificateException {

		if (aki.getKeyIdentifier() == null) {
			throw new IllegalArgumentException("'keyIdentifier' mustn't be null");
		}
		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		boolean result = false;

		SubjectKeyIdentifier ski = getSubjectKeyIdentifier(cert);


		if (null != ski) {
			result = Arrays.equals(aki.getKeyIdentifier(), ski.get());
		}
		else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("W certyfikacie wystawcy brak SKI. Próbuję dopasowac keyIdentifier z AKI do wygenerowanego SKI");
			}
			// Without an SKI, the key identifier is recomputed from the public key, first as SHA-1
			// over the encoded key TLV and then over the key value. A generation failure is logged
			// and treated as no match.
			result = matchesKeyIdentifierByHash(cert, aki.getKeyIdentifier());
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("SKI ({}) " + (result ? "" : "nie ") + "pasuje do keyIdentifier z AKI ({})"
							+ ", cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert),
							ski != null ? ski.toString() : "null", aki.toString()
			);
		}

		return result;
	}

	/**
	 * Returns true as soon as either hash form matches. Failures of both forms end in false rather
	 * than an exception.
	 */
	private static boolean matchesKeyIdentifierByHash(X509Certificate cert, byte[] keyIdentifier) {
		boolean result = false;
		try {
			result = Arrays.equals(keyIdentifier, KIGenerator.generatePkTlvSha1(cert));
			if (result) {
				return result;
			}
		} catch (NoSuchAlgorithmException e) {
			LOG.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		} catch (IOException e) {
			LOG.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}

		try {
			result = Arrays.equals(keyIdentifier, KIGenerator.generatePkValueSha1(cert));
			if (result) {
				return result;
			}
		} catch (NoSuchAlgorithmException e) {
			LOG.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		} catch (IOException e) {
			LOG.warn("Nie udało się próba wygenerowania SKI dla certyfikatu w celu sprawdzenia dopasowania AKI(cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
		}
		return result;
	}

	private static boolean matchesAuthorityCertIssuerAndSerial (GeneralNames aki, BigInteger serial, X509Certificate cert) throws PKIException, CodingException {

		if (aki == null) {
			throw new IllegalArgumentException("'authorityCertIssuer' mustn't be null");
		}
		if (serial == null) {
			throw new IllegalArgumentException("'authorityCertSerial' mustn't be null");
		}

		boolean result = false;

		GeneralName[] names = aki.getNames(GeneralName.directoryName);

        for (GeneralName name1 : names) {
            // The serial compared is the serial number of the certificate passed in, not its
            // issuer's. Names are compared as strings through PrincipalUtils. Only directoryName
            // entries of authorityCertIssuer are considered.
            if (PrincipalUtils.equals(name1.getName().toString(), cert.getIssuerX500Principal().toString())
                    && serial.equals(cert.getSerialNumber())) {
                result = true;
                break;
            }
        }

		if (LOG.isDebugEnabled()) {
			LOG.debug("authorityCertIssuer i authorityCertSerialNumber " + (result ? "" : "NIE ")
							+ "pasują do certyfikatu "
							+ "(cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
							+ "; authorityCertIssuer: " + aki
							+ "; authorityCertSerialNumber: " + serial
							+ ")"
			);
		}

		return result;
	}

	/**
	 * Sprawdza, czy AKI pasuje do podanego certyfikatu
	 * @param aki
	 * @param authorityCert
	 * @return
	 * @throws PKIException
	 * @throws CertificateException
	 * @throws CodingException
	 */
	public static boolean isAkiMatched(AuthorityKeyIdentifier aki, java.security.cert.X509Certificate authorityCert)
			throws PKIException, CertificateException, CodingException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie dopasowania AKI do certyfikatu (aki: " + aki + "; cert: "
					+ CertificateInfoUtil.getSubjectAndSerialNumberString(authorityCert) + ")");

		}

		if (null == aki) {
			throw new IllegalArgumentException("'aki' mustn't be null");
		}
		if (null == authorityCert) {
			throw new IllegalArgumentException("'authorityCert mustn't be null'");
		}

		boolean res = false;

		boolean useKeyIdentifier = (aki.getKeyIdentifier() != null);
		GeneralNames authorityCertIssuer = aki.getAuthorityCertIssuer();
		BigInteger authorityCertSerialNumber = aki.getAuthorityCertSerialNumber();
		boolean useAuthCertIssuerAndSerial = (authorityCertIssuer != null && authorityCertSerialNumber != null);

		// The AKI must carry keyIdentifier, the full issuer/serial pair, or both. A lone issuer or
		// a lone serial is rejected with INVALID_EXTENSION_VALUE_AKI rather than returning false.
		if (!(useKeyIdentifier || useAuthCertIssuerAndSerial)
				|| (authorityCertIssuer == null && authorityCertSerialNumber != null) || (authorityCertIssuer != null && authorityCertSerialNumber == null)) {
			LOG.warn("Nieprawidłowa postać rozszerzenia 'AuthorityKeyIdentifier' - brak pola 'keyIdentifier' i/lub obu pól 'authorityCertIssuer' i 'authorityCertSerialNumber' (AKI: "
					+ aki + ")");
			throw new PKIException(PKIErrorCode.INVALID_EXTENSION_VALUE_AKI, aki.toString());
		}

		// dalszym sprawdzaniom potrzebny jest iaik.x509.X509Certificate
		X509Certificate authorityCertIAIK = CertificateUtils.convert(authorityCert);

		if (useKeyIdentifier) {

			if (matchesSubjectKeyIdentifier(aki, authorityCertIAIK)) {

				// jeśli zawiera także numer seryjny i nazwę z AuthorityIssuer..
				// to trzeba też go sprawdzić
				if (isCheckAkiBothKiAndIssuerSerialEnabled() && useAuthCertIssuerAndSerial) {
					res = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer,
							authorityCertSerialNumber, authorityCertIAIK);
				} else {
					res = true;
				}

			} else {

				// to kończymy z wynikiem false, chyba że
				// pasuje para wystawca - numer seryjny
				if (useAuthCertIssuerAndSerial) {
					res = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer,
							authorityCertSerialNumber, authorityCertIAIK);
				}

			}
		} else {
			// jeśli nie zostało nic innego..
			res = matchesAuthorityCertIssuerAndSerial(authorityCertIssuer,
					authorityCertSerialNumber, authorityCertIAIK);

		}

		return res;

	}

	/**
	 * <p>Sprawdza zgodność z ograniczeniem <code>pathLenConstraint</code></p>
	 *
	 * @param certificationPath
	 * @throws PKIException
	 */
	public static void checkPathLenConstraintObedience (CertificationPath certificationPath)
					throws PKIException {
		java.security.cert.X509Certificate pathLengthConstraintViolationCert = verifyPathLenConstraint(certificationPath);
		if (null != pathLengthConstraintViolationCert) {
			throw new PKIException(
							PKIErrorCode.PATH_LEN_CONSTRAINT_VIOLATION,
							CertificateInfoUtil.getSubjectAndSerialNumberString(
											pathLengthConstraintViolationCert
							)
			);
		}
	}

	/**
	 * Sprawdza, czy certyfikat może podpisywać certyfikaty potomne
	 *
	 * Certyfikat może podpisywać certyfikaty potomne jeśli:
	 *  - jest certyfikatem CA (weryfikacja obecności flagi cA w rozszerzeniu BasicConstraints)
	 *
	 *  - posiada uprawnienia do podpisu certyfikatów "keyCertSign" (KeyUsage)
	 *
	 *    oraz
	 *
	 *  - nie zabrania tego Extended Key Usage (brak EKU lub EKU spełnia wymagania)
	 * @param cert
	 * @return
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jeśli <code>cert</code> jest nullem
	 */
	public static boolean canSignCerts (java.security.cert.X509Certificate cert) throws CertificateException, PKIException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Sprawdzanie czy certyfikat może służyć do walidacji certyfikatów (cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		// All three conditions must hold. Evaluation short-circuits at the first failure.
		boolean result = isCaCert(cert) && isForKeyCertSign(cert) && isCertSigningAllowedByExtendedKeyUsage(cert);

		if (LOG.isDebugEnabled()) {
			LOG.debug("Certyfikat " + (result ? "" : "NIE ") +
							"może służyć do walidacji certyfikatów (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		return result;
	}


	private static boolean isCertSigningAllowedByExtendedKeyUsage (java.security.cert.X509Certificate cert)
					throws CertificateException, PKIException {

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}
		iaik.x509.X509Certificate IAIKCert = CertificateUtils.convert(cert);

		boolean result = false;
		// Any restricting EKU forbids certificate signing, because the listed purposes are not
		// examined.
		ObjectID[] usages = getRestrictingExtendedKeyUsages(IAIKCert);

		if (null == usages) {
			result = true;
		}
		else {
			result = false;
		}

		if (LOG.isDebugEnabled()) {
			if (result) {
				LOG.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu do podpisywania innych certyfikatów lub może być zignorowane (cert: "
									+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			else {
				LOG.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu do podpisywania innych certyfikatów (cert: "
									+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do podpisu cyfrowego.
	 *
	 * Użycie jest dozwolone tylko wtedy, gdy EKU nie ogranicza użycia certyfikatu
	 * (brak EKU, EKU niekrytyczne lub zawierające anyExtendedKeyUsage).
	 *
	 * @param cert certyfikat do sprawdzenia
	 * @return
	 * @throws CertificateException
	 * @throws IllegalArgumentException jeżeli certyfikat jest nullem
	 */
	private static boolean isDigitalSignatureAllowedByExtendedKeyUsage (java.security.cert.X509Certificate cert)
					throws CertificateException, PKIException {

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		iaik.x509.X509Certificate IAIKCert = CertificateUtils.convert(cert);

		boolean result = false;
		// Any restricting EKU forbids digital signature, with the same rule as for certificate
		// signing.
		ObjectID[] usages = getRestrictingExtendedKeyUsages(IAIKCert);

		if (null == usages) {
			result = true;
		}
		else {
			result = false;
		}

		if (LOG.isDebugEnabled()) {
			if (result) {
				LOG.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu " +
						"do podpisu cyfrowego (digitalSignature) lub może być zignorowane (cert: " +
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			else {
				LOG.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie " +
						"certyfikatu do podpisu cyfrowego (digitalSignature) (cert: " +
						CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do szyfrowania
	 * kluczy tajnych i prywatnych.
	 *
	 * Użycie jest dozwolone tylko wtedy, gdy EKU nie ogranicza użycia certyfikatu
	 * (brak EKU, EKU niekrytyczne lub zawierające anyExtendedKeyUsage).
	 *
	 * @param cert certyfikat do sprawdzenia
	 * @return
	 * @throws CertificateException
	 * @throws IllegalArgumentException jeżeli certyfikat jest nullem
	 */
	private static boolean isKeyEnciphermentAllowedByExtendedKeyUsage (java.security.cert.X509Certificate cert)
					throws CertificateException, PKIException {

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		X509Certificate IAIKCert = CertificateUtils.convert(cert);

		boolean result = false;
		// Any restricting EKU forbids key encipherment.
		ObjectID[] usages = getRestrictingExtendedKeyUsages(IAIKCert);

		if (null == usages) {
			result = true;
		}
		else {
			result = false;
		}

		if (LOG.isDebugEnabled()) {
			if (result) {
				LOG.debug("Rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu " +
						"do szyfrowania kluczy tajnych i prywatnych (keyEncipherment) lub może być zignorowane (cert: "
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			else {
				LOG.debug("Rozszerzenie ExtendedKeyUsage NIE pozwala na użycie certyfikatu " +
						"do szyfrowania kluczy tajnych i prywatnych (keyEncipherment)" +
						" (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy rozszerzenie ExtendedKeyUsage pozwala na użycie certyfikatu do nonRepudiation
	 * (podpis kwalifikowany).
	 *
	 * Użycie jest dozwolone tylko wtedy, gdy EKU nie ogranicza użycia certyfikatu
	 * (brak EKU, EKU niekrytyczne lub zawierające anyExtendedKeyUsage).
	 *
	 * @param cert
	 * @return
	 * @throws CertificateException
	 * @throws IllegalArgumentException iliczeli <code>cert</code> jest nullem
	 */
	private static boolean isNonRepudiationAllowedByExtendedKeyUsage (java.security.cert.X509Certificate cert)
					throws CertificateException {

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		iaik.x509.X509Certificate IAIKCert = CertificateUtils.convert(cert);

		boolean result = false;
		// Any restricting EKU forbids non-repudiation, so a qualified certificate may only carry a
		// non-critical EKU or one with anyExtendedKeyUsage.
		ObjectID[] usages = getRestrictingExtendedKeyUsages(IAIKCert);

		if (null == usages) {
			result = true;
		}
		else {
			result = false;
		}

		if (LOG.isDebugEnabled()) {
			if (result) {
				LOG.debug("Rozszerzenie Extended Key Usage pozwala na użycie certyfikatu tylko do "
							+ "usługi niezaprzeczalności (nonRepudiation) lub może być zignorowane (cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
			else {
				LOG.debug("Rozszerzenie Extended Key Usage NIE pozwala na użycie certyfikatu tylko do "
							+ "usługi niezaprzeczalności (nonRepudiation)(cert: "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return result;
	}


	/**
	 * Ustala, czy dany certyfikat ogranicza typy transakcji.
	 *
	 * Jeśli nie ma, czyli
	 *  - nie ma rozszerzenia
	 *  - nie jest krytyczne
	 *  - zawiera "anyExtendedKeyUsage", nie uznajemy go istotnym i zwaraamy nulla
	 * to zwracamy null.
	 * @return lista istotnych ograniczeń wynikających z obecności rozszerzenia extendedKeyUsage
	 */
	private static ObjectID[] getRestrictingExtendedKeyUsages (X509Certificate iaikCert) throws CertificateException {

		LOG.debug("Pobranie rozszerzenia ExtendedKeyUsage certyfikatu");
		ExtendedKeyUsage ku = null;
		try {
			ku = (ExtendedKeyUsage) iaikCert.getExtension(ExtendedKeyUsage.oid);
		}
		catch (X509ExtensionInitException e) {
			throw new CertificateException(e);
		}

		// Jak nie ma EKU lub nie jest krytyczny - dowód, ze nie ogranicza typów transakcji
		if (null == ku || (!ku.isCritical())) {
			LOG.debug("Certyfikat nie zawiera rozszerzenia ExtendedKeyUsage lub nie jest ono krytyczne");
			LOG.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
			return null;
		}
		// Jak jest any - nie ogranicza
		else {
			ObjectID[] ekuIDs = ku.getKeyPurposeIDs();
			for (ObjectID id : ekuIDs) {
				if (id.equals(ExtendedKeyUsage.anyExtendedKeyUsage)) {
					LOG.debug("Rozszerzenie ExtendedKeyUsage zawiera identyfikator anyExtendedKeyUsage");
					LOG.debug("Rozszerzenie ExtendedKeyUsage nie ogranicza użycia certyfikatu");
					// anyExtendedKeyUsage anywhere in a critical EKU also lifts every restriction,
					// whatever other purposes are listed.
					ekuIDs = null;
					break;
				}
			}

			LOG.debug("Rozszerzenie ExtendedKeyUsage może ograniczac użycie certyfikatu");
			// Non-null here means a critical EKU without anyExtendedKeyUsage. The specific
			// purposes are not inspected by the *AllowedByExtendedKeyUsage helpers, which refuse
			// on any non-null result.
			return ekuIDs;
		}
	}

	public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(
					java.security.cert.X509Certificate cert)
					throws PKIException, CertificateException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Pobieranie AuthorityKeyIdentifier (cert: " +
												CertificateInfoUtil.getSubjectAndSerialNumberString(
																cert) +
												")"
			);
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		AuthorityKeyIdentifier akid = null;

		try {
			iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

			akid = (AuthorityKeyIdentifier) iaikCert.getExtension(AuthorityKeyIdentifier.oid);
		}

		catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"Nie można odczytać rozszerzenia 'AuthorityKeyIdentifier' " +
							"(cert: " +
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
							")");
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Odczytano AKI. AKI: " + akid + "; cert: " +
												CertificateInfoUtil.getSubjectAndSerialNumberString(
																cert));
		}

		return akid;
	}

	public static SubjectKeyIdentifier getSubjectKeyIdentifier (java.security.cert.X509Certificate cert) throws PKIException, CertificateException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Pobieranie SubjectKeyIdentifier (cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
		}

		if (cert == null) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		SubjectKeyIdentifier ski = null;

		try {
			iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

			ski = (SubjectKeyIdentifier) iaikCert.getExtension(SubjectKeyIdentifier.oid);
		}

		catch (X509ExtensionInitException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION,
							"Nie można odczytać rozszerzenia 'SubjectKeyIdentifier' " +
							"(cert: " +
							CertificateInfoUtil.getSubjectAndSerialNumberString(cert) +
							")");
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Odczytano SKI. SKI: " + ski + "; cert: " +
												CertificateInfoUtil.getSubjectAndSerialNumberString(
																cert));
		}

		return ski;
	}

	/**
	 * Sprawdza czy dany certyfikat jest podpisany przez podanego wystawcę
	 *
	 * @param cert
	 * @param issuerCertificate
	 * @return boolean <b>true</b> jeśli podpis pod certyfikatem weryfikuje się kluczem wystawcy
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public static boolean isSignedBy (java.security.cert.X509Certificate cert,
																		java.security.cert.X509Certificate issuerCertificate)
					throws InvalidKeyException, NoSuchProviderException,
					NoSuchAlgorithmException, CertificateException {

		boolean isSignedBy = false;
		try {
			// Only SignatureException maps to false. Key, provider and algorithm failures
			// propagate to the caller.
			cert.verify(issuerCertificate.getPublicKey());
			isSignedBy = true;
		}
		catch (SignatureException sex) {
			LOG.error("Błąd weryfikacji podpisu pod certyfikatem!", sex);
			isSignedBy = false;
		}

		return isSignedBy;
	}

	/**
	 * Sprawdza czy podany cert wystawca jest prawowitym wystawcą podanego certyfikatu <br />
	 * (czyli czy cert jest certyfikatem CA, a cert AKI z cert SKI).
	 *
	 * @param potentialIssuer
	 * @param cert
	 * @return boolean
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IllegalArgumentException
	 *             jesli <code>potentialIssuer</code> lub <code>cert</code> jest nullem
	 */
	public static boolean isLegalIssuer (java.security.cert.X509Certificate potentialIssuer,
																			 java.security.cert.X509Certificate cert)
					throws PKIException, InvalidKeyException, NoSuchProviderException,
					NoSuchAlgorithmException, CertificateException, CodingException {

		if (LOG.isDebugEnabled()) {
			LOG.debug(
							"Sprawdzanie czy certyfikat jest wystawcą drugiego certyfikatu (" +
							"potentialIssuer: " + CertificateInfoUtil.getSubjectAndSerialNumberString(
											potentialIssuer
							) +
							"; " +
							"cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(
											cert) +
							")");
		}

		if (null == potentialIssuer) {
			throw new IllegalArgumentException("'potentialIssuer' mustn't be null");
		}

		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		AuthorityKeyIdentifier aki = null;

		boolean isIssuer = false;

		LOG.debug("Cert Issuer:      {}", cert.getIssuerX500Principal());
		LOG.debug("Potential Issuer: {}", potentialIssuer.getSubjectX500Principal());

		boolean allowDifferentSubjectIssuerNames = BooleanUtils.toBoolean(
						CommonProperties.getInstance().getProperty(
										"pl.pelritec.procertum.allowDifferentSubjectIssuerNames", "false"));

		// With allowDifferentSubjectIssuerNames on, the name comparison is skipped and the key
		// identifiers and signature decide.
		if ((!PrincipalUtils.equals(cert.getIssuerX500Principal(), potentialIssuer.getSubjectX500Principal())) && !allowDifferentSubjectIssuerNames) {
			isIssuer = false;
		}
		else {

			aki = getAuthorityKeyIdentifier(cert);

			// dla certów bez AKI operuj
			if (null == aki || isAkiMatched(aki, potentialIssuer)) {

				// The signature is verified last, so the cheaper checks run before it. A
				// self-issued CA whose AKI points elsewhere is never accepted as an issuer.
				if (canSignCerts(potentialIssuer) &&
								(!isSelfSignedIntermediateCa(potentialIssuer)) &&
								isSignedBy(cert, potentialIssuer)) {
					isIssuer = true;
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("'potentialIssuer' " + (isIssuer ? "" : "NIE ") + "jest wystawcą '" + "cert'" +
								" (potentialIssuer: " + CertificateInfoUtil.getSubjectAndSerialNumberString(potentialIssuer) +
								"; " +
								"cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(
												cert) +
								")");
		}

		return isIssuer;
	}

	private static boolean isSelfSignedIntermediateCa (java.security.cert.X509Certificate cert) throws CertificateException, PKIException, CodingException {
		boolean result = false;

		if (isSelfIssued(cert) && canSignCerts(cert)) {
			AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier(cert);

			// A self-issued CA counts as an intermediate here only if it has an AKI that does not
			// match its own key. Without an AKI it is treated as a root.
			if (aki != null && !isAkiMatched(aki, cert)) {
				result = true;
			}
		}

		if (LOG.isDebugEnabled()) {
			if (result) {
				LOG.debug("Certyfikat jest samopodpisanym certyfikatem pośredniego CA (cert:"
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			} else {
				LOG.debug("Certyfikat nie jest samopodpisanym certyfikatem pośredniego CA (cert:"
						+ CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
			}
		}

		return result;
	}

	/**
	 * Sprawdza, czy ExtendedKeyUsage i KeyUsage pozwalają na użycie certyfikatu
	 * do składania podpisu niekwalifikowanego.
	 *
	 * @param cert certyfikat
	 * @return TRUE jeśli certyfikat jest przeznaczony do składania podpisów cyfrowych
	 */
	public static boolean isForDigitalSignature (java.security.cert.X509Certificate cert)
					throws CertificateException, PKIException {

		boolean isForDigitalSignature = false;
		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);


		boolean[] ku = iaikCert.getKeyUsage();

		// With the ignore-EKU switch on, a set digitalSignature flag is enough. A missing KeyUsage
		// still goes through the EKU check below.
		if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
						"pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage")) &&
						(ku != null && ku[0])) {
			return true;
		}

		// brak KU lub ustawiona flaga digitalSignature - decyduje EKU
		if (null == ku || ku[0]) {
			isForDigitalSignature =
							isDigitalSignatureAllowedByExtendedKeyUsage(cert);
		}

		// A non-repudiation-only certificate also counts as fit for signing, even when
		// digitalSignature is not set.
		if (isForDigitalSignature == false) {
			if (isForNonRepudiationOnly(cert)) {
				isForDigitalSignature = true;
			}
		}

		return isForDigitalSignature;
	}

	/**
	 * <p>
	 * Sprawdza, czy dany certyfikat ma KeyUsage uprawniający do szyfrowania
	 * kluczy tajnych i prywatnych.
	 * </p>
	 *
	 * @param cert
	 *            [X509Certificate]
	 * @return boolean <b>TRUE</b> jesli certyfikat jest przeznaczony do
	 *         operacji o charakterze szyfrowania klucza, <b>FALSE</b> w
	 *         przeciwnym razie
	 * @throws CertificateException
	 *             , PKIException
	 */
	public static boolean isForKeyEncipherment (java.security.cert.X509Certificate cert)
					throws CertificateException, PKIException {
		boolean isForKeyEncipherment = false;

		LOG.debug("Sprawdzenie czy certyfikat może byc użyty do szyfrowania kluczy prywatnych i tajnych");
		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

		LOG.debug("Pobranie pola KeyUsage certyfikatu");
		boolean[] ku = iaikCert.getKeyUsage();

		// A missing KeyUsage permits key encipherment, subject to the EKU check below.
		if (null == ku) {
			LOG.debug("Certyfikat nie zawiera pola KeyUsage");
			isForKeyEncipherment = true;
		}

		else {

			if (ku[2]) {
				LOG.debug(
								"Pole keyUsage certyfikatu pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
				isForKeyEncipherment = true;
			}
			else {
				LOG.debug(
								"Pole keyUsage certyfikatu nie pozwala na jego wykorzystanie do szyfrowania kluczy tajnych i prywatnych");
			}
		}

		// The ignore-EKU switch only helps once KeyUsage has already allowed encipherment.
		if (isForKeyEncipherment &&
						BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
														"pl.pelritec.procertum.util.cert.allowIgnoreExtendedKeyUsage"))) {
			return true;
		}

		// sprawdz EKU jak jest co
		if (isForKeyEncipherment) {
			isForKeyEncipherment = isKeyEnciphermentAllowedByExtendedKeyUsage(cert);
		}

		return isForKeyEncipherment;
	}

	/**
	 * Czy podany cert pozwala na użycie do serwera TSA
	 * sprawdzanie dotyczy dwóch rozszerzeń w certyfikacie:
	 * extendedKeyUsage i keyUsage:nonRepudiation
	 *
	 * @param cert
	 * @return
	 */
	public static boolean isTsa (java.security.cert.X509Certificate cert, boolean checkKeyUsageNr)
					throws CertificateException {

		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

		// The same switch is checked here before the EKU check runs.
		if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableTimeStampingCertUsageCheck").trim().equals("true")) {
			return true;
		}

		if (false == isForTimeStamping(iaikCert)) {
			return false;
		}

		KeyUsage keyUsage = null;
		try {
			keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
		}
		catch (X509ExtensionInitException e) {
			LOG.warn("Nie można odczytać 'keyUsage'", e);
		}

		// dozwolone wyłącznie flagi digitalSignature (1) i nonRepudiation (2)
		if ((null != keyUsage) &&
						(   (keyUsage.isSet(64)) ||
										(keyUsage.isSet(8)) ||
										(keyUsage.isSet(256)) ||
										(keyUsage.isSet(128)) ||
										(keyUsage.isSet(16)) ||
										(keyUsage.isSet(32)) ||
										(keyUsage.isSet(4)) )) {
			LOG.warn(
							"Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla TSA (cert:"
											+ CertificateInfoUtil
											.getSubjectAndSerialNumberString(
															cert) + ")");
			return false;
		}

		// dla kwalifikowanego TSA wymagana flaga nonRepudiation
		if ((true == checkKeyUsageNr) &&
						((null == keyUsage) || (!keyUsage.isSet(2)))) {
			LOG.warn(
							"Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla kwalifikowanego TSA - brak flagi 'nonRepudiation' (cert:"
											+ CertificateInfoUtil
											.getSubjectAndSerialNumberString(
															cert) + ")");
			return false;
		}

		LOG.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla "
						+
						 (checkKeyUsageNr ? "kwalifikowanego " : "niekwalifikowanego ") +
						"TSA (cert:"
											 +
											 CertificateInfoUtil.getSubjectAndSerialNumberString(
															 cert) + ")"
		);

		return true;
	}

	/**
	 * Czy podany cert pozwala na użycie do serwera OCSP
	 * sprawdzanie dotyczy dwóch rozszerzeń w certyfikacie:
	 * extendedKeyUsage i keyUsage
	 *
	 * @param cert
	 * @throws CertificateException
	 * @return
	 */
	public static boolean isOCSP (java.security.cert.X509Certificate cert)
					throws CertificateException {


		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);

		// Unlike the TSA switch, this property may be absent; the null check keeps trim from being
		// called on a missing value.
		if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableOcspSigningCertUsageCheck") != null) {
			if (CommonProperties.getInstance().getProperty("pl.pelritec.procertum.disableOcspSigningCertUsageCheck").trim().equals("true")) {
				return true;
			}
		}


		if (false == isForOCSPSigning(iaikCert)) {
			return false;
		}

		KeyUsage keyUsage = null;
		try {
			keyUsage = (KeyUsage) iaikCert.getExtension(KeyUsage.oid);
		}
		catch (X509ExtensionInitException e) {
			LOG.warn("nie można odczytać 'keyUsage'", e);
		}

		// wymagana flaga digitalSignature (1) lub nonRepudiation (2)
		if ((null != keyUsage) &&
						!(keyUsage.isSet(1) ||
										keyUsage.isSet(2))) {
			LOG.warn(
							"Rozszerzenie 'keyUsage' certyfikatu nie pozwala na użycie go dla OCSP (cert:"
											+ CertificateInfoUtil
											.getSubjectAndSerialNumberString(
															cert) + ")");
			return false;
		}

		LOG.debug("'keyUsage' i 'extendedKeyUsage' pozwala na użycie certyfikatu dla OCSP (cert:"
									+
									CertificateInfoUtil.getSubjectAndSerialNumberString(
													cert) + ")");

		return true;
	}
}
