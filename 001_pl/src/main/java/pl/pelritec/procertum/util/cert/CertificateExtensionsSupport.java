/*
 * Decides whether X.509 certificates carry critical extensions this library cannot handle; handled
 * means key usage, extended key usage, certificate policies, QC statements and basic constraints.
 * A class initializer reads a boolean switch from CommonProperties once. When the switch is off,
 * each public check returns false or returns without throwing. Checks flow from a collection to
 * each certificate, from a certificate to each critical OID, and from an OID to the parsed IAIK
 * extension, where criticality and the supported list decide.
 */
package pl.pelritec.procertum.util.cert;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.qualified.QCStatements;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;

public class CertificateExtensionsSupport {

	private static final Logger logger = LoggerFactory.getLogger(CertificateExtensionsSupport.class);

	/**
	 * Set once by the static initializer from the settings and true by default.
	 */
	private static boolean checkingEnabled;

	static {
		CommonProperties props = CommonProperties.getInstance();
		// True is both the initial value and the default passed to getProperty, so a missing key
		// or a read error leaves checking enabled.
		Boolean fallbackValue = Boolean.valueOf(true);
		boolean value = fallbackValue.booleanValue();

		// For example,
		// "pl.pelritec.procertum.util.cert.CertificateExtensionsSupport.unsupportedCriticalExtensionsCheckingEnabled".
		String key = CertificateExtensionsSupport.class.getPackage().getName()
				+ '.'
				+ CertificateExtensionsSupport.class.getSimpleName()
				+ '.'
				+ "unsupportedCriticalExtensionsCheckingEnabled";

		try {
			// Boolean.valueOf gives true only for "true" in any letter case, so other text such as
			// "yes" or "1" turns checking off.
			value = Boolean.valueOf(
					props.getProperty(key, fallbackValue.toString()))
					.booleanValue();
		} catch (Exception e) {
			logger.warn("Błąd w czasie odczytu '" + key + "' z pliku ustawień",
					e);
		}

		checkingEnabled = value;
		if (logger.isDebugEnabled()) {
			logger.debug(key + " = " + checkingEnabled);
		}
	}

	/**
	 * Every public check consults this switch before doing any work.
	 */
	public static synchronized boolean isUnsupportedCriticalExtensionsCheckingEnabled() {
		logger
				.debug("Sprawdzam 'unsupportedCriticalExtensionsCheckingEnabled': "
						+ checkingEnabled);
		return checkingEnabled;
	}

	/**
	 * OIDs of the critical extensions treated as supported; any critical extension whose OID is
	 * not listed makes a certificate fail.
	 */
	private static final String[] supportedExtensionOIDs = new String[] {
			KeyUsage.oid.getID(), ExtendedKeyUsage.oid.getID(),
			CertificatePolicies.oid.getID(), QCStatements.oid.getID(),
			BasicConstraints.oid.getID() };

	/**
	 * Scans the OIDs the JDK certificate reports as critical and stops at the first one that
	 * isUnsupportedCriticalExtension rejects.
	 */
	public static boolean hasUnsupportedCriticalExtension(
			X509Certificate cert) throws CertificateException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ")");
		}
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			}
			return false;
		}

		boolean isUnsupportedCriticalExtension = false;
		Set<?> criticalExtOIDs = cert.getCriticalExtensionOIDs();
		// The JDK returns null when the certificate has no extensions, which yields false here.
		if (criticalExtOIDs != null) {
			for (Iterator<?> it = criticalExtOIDs.iterator(); it.hasNext();) {
				String oid = (String) it.next();
				if ((isUnsupportedCriticalExtension(cert, oid) == true)) {
					isUnsupportedCriticalExtension = true;
					break;
				}
			}
		}
		return isUnsupportedCriticalExtension;
	}

	/**
	 * Throwing counterpart of hasUnsupportedCriticalExtension: instead of returning true it raises
	 * PKIException with CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION and the subject and serial
	 * number text.
	 */
	public static void checkUnsupportedCriticalExceptions(X509Certificate cert)
			throws CertificateException, PKIException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("Sprawdzanie czy w certyfikacie występują nieobsługiwane rozszerzenia krytyczne (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ")");
		}
		if (null == cert) {
			throw new IllegalArgumentException("'cert' mustn't be null");
		}

		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			}
			return;
		}

		if (hasUnsupportedCriticalExtension(cert)) {
			throw new PKIException(
					PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION,
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
		}

		return;
	}

	/**
	 * Validates the whole collection before checking any certificate, then checks them in
	 * iteration order, so the first offending certificate's exception ends the loop and later ones
	 * go unchecked.
	 */
	public static void checkUnsupportedCriticalExtensions(
			Collection<X509Certificate> certs) throws CertificateException,
			PKIException {
		if (certs == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("'certs' is null");
			}
			throw new IllegalArgumentException("'certs' is null");
		}

		// Null elements are rejected up front, so the loop below never passes null to the
		// per-certificate check.
		if (certs.contains(null)) {
			throw new IllegalArgumentException(
					"'certs' collection mustn't contain null");
		}

		if (logger.isDebugEnabled()) {
			logger
					.debug("Sprawdzanie czy w certyfikatach (" + certs.size()
							+ ") występują nieobsługiwane rozszerzenia krytyczne");
		}

		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone.");
			}
			return;
		}

		for (Iterator<X509Certificate> it = certs.iterator(); it.hasNext();) {
			X509Certificate cert = it.next();
			checkUnsupportedCriticalExceptions(cert);
		}

	}

	/**
	 * Judges one OID of one certificate; the certificate is converted to IAIK form so that the
	 * extension can be parsed.
	 */
	public static boolean isUnsupportedCriticalExtension(X509Certificate cert,
			String oid) throws CertificateException {
		if (cert == null || oid == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("'cert' or 'oid' is null");
			}
			throw new IllegalArgumentException("'cert' or 'oid' is null");
		}

		if (logger.isDebugEnabled()) {
			logger
					.debug("Sprawdzanie czy biblioteka obsługuje podane rozszerzenie krytyczne (cert: "
							+ CertificateInfoUtil
									.getSubjectAndSerialNumberString(cert)
							+ ", oid: " + oid + ")");
		}

		if (false == isUnsupportedCriticalExtensionsCheckingEnabled()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Sprawdzanie nieobsługiwanych rozszerzeń krytycznych wyłączone. Zwracam 'false'");
			}
			return false;
		}

		iaik.x509.X509Certificate iaikCert = CertificateUtils.convert(cert);
		ObjectID oidObject = new ObjectID(oid);

		V3Extension ext = null;

		try {
			// Parsing happens here, so a malformed extension surfaces as
			// X509ExtensionInitException rather than as a null result.
			ext = (V3Extension) iaikCert.getExtension(oidObject);
		} catch (X509ExtensionInitException e) {
			if (logger.isDebugEnabled()) {
				logger
						.debug(
								"Nie można odczytać rozszerzenia z certyfikatu(cert: "
										+ CertificateInfoUtil
												.getSubjectAndSerialNumberString(cert)
										+ "; oid: " + oid + ")", e);
			}
			// an extension that cannot be parsed counts as unsupported only when it is critical
			if (e.isCriticalExtension()) {
				return true;
			} else {
				return false;
			}
		}

		// An OID the certificate does not contain is not counted as unsupported.
		if (ext == null) {
			return false;
		}

		return isCriticalAndUnsupported(ext);
	}

	/**
	 * Returns true only for a critical extension whose OID is absent from supportedExtensionOIDs;
	 * a critical basic constraints extension gives false, while a critical extension with any
	 * unlisted OID gives true.
	 */
	private static boolean isCriticalAndUnsupported(V3Extension ext) {
		assert ext != null : "'ext' mustn't be null";
		// Starts as true and is cleared by either exemption: the extension is not critical, or its
		// OID is listed as supported.
		boolean isUnsuppertedCriticalExtension = true;

		if (!ext.isCritical()) {
			isUnsuppertedCriticalExtension = false;
		} else {
			// Matching uses the exact dotted OID string from ObjectID.getID.
			if (Arrays.asList(supportedExtensionOIDs).contains(
					ext.getObjectID().getID()))
				isUnsuppertedCriticalExtension = false;
		}

		return isUnsuppertedCriticalExtension;

	}

}
