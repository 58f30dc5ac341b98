package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Classifies a CAdES signature or countersignature by which attributes it carries, using a bit per
 * attribute type; no cryptographic validity is checked.
 */
class ValidationFormatChecker {
	private static Logger logger = LoggerFactory.getLogger(ValidationFormatChecker.class);

	private static final int SIGNING_CERTIFICATE_FLAG = 1;

	private static final int TIMESTAMP_TOKEN_FLAG = 2;

	private static final int REVOCATION_REFS_FLAG = 4;

	private static final int CERTIFICATE_REFS_FLAG = 8;

	private static final int CERT_VALUES_FLAG = 16;

	private static final int REVOCATION_VALUES_FLAG = 32;

	private static final int CERT_CRL_TIMESTAMP_FLAG = 64;

	private static final int ESC_TIMESTAMP_FLAG = 128;

	private static final int ARCHIVE_TIMESTAMP_FLAG = 256;

	private static final int MESSAGE_DIGEST_FLAG = 512;

	private static final int CONTENT_TYPE_FLAG = 1024;

	/**
	 * Format masks are unions of attribute bits; a signature satisfies a format when it has every
	 * bit in its mask, e.g. BES_FLAGS = 1 | 512 = 513.
	 */
	static final int BES_FLAGS = SIGNING_CERTIFICATE_FLAG | MESSAGE_DIGEST_FLAG;

	static final int T_FLAGS = BES_FLAGS | TIMESTAMP_TOKEN_FLAG;

	static final int C_FLAGS = T_FLAGS | CERTIFICATE_REFS_FLAG | REVOCATION_REFS_FLAG;

	static final int X_FLAGS = C_FLAGS | CERT_VALUES_FLAG | REVOCATION_VALUES_FLAG;

	/**
	 * XL_FLAGS and A_FLAGS extend C_FLAGS, not X_FLAGS, so they do not require cert or revocation
	 * values.
	 */
	static final int XL_FLAGS = C_FLAGS | ESC_TIMESTAMP_FLAG;

	static final int A_FLAGS = C_FLAGS | CERT_CRL_TIMESTAMP_FLAG;

	static final int XL_ARCHIVE_FLAGS = X_FLAGS | ESC_TIMESTAMP_FLAG;

	static final int XL_TIMESTAMP_FLAGS = X_FLAGS | CERT_CRL_TIMESTAMP_FLAG;

	/**
	 * FULL_FLAGS skips the reference bits, so a signature with values and an archive timestamp but
	 * no refs still qualifies.
	 */
	static final int FULL_FLAGS = BES_FLAGS | TIMESTAMP_TOKEN_FLAG | CERT_VALUES_FLAG | REVOCATION_VALUES_FLAG
			| ARCHIVE_TIMESTAMP_FLAG;

	/**
	 * Sprawdza czy podpis (o podanym id) posiada wymagania aby móc go uznac za podpis o
	 * podanym formacie.
	 * <p>
	 * Metoda nie sprawdza czy podpis spelnia format wnioskowany. Sprawdza jedynie czy
	 * podpis zawiera wymagane atrybuty aby podpis mozna bylo uznac za podpis o podanym w
	 * parametrze formacie
	 * </p>
	 * 
	 * @param signature
	 *            obiekt InputStream zawierajacy sprawdzany podpis w postaci DER
	 * @param signatureId
	 *            id podpisu, ktory ma zostac sprawdzony
	 * @param format
	 *            format podpisu, ktory ma zostac sprawdzony
	 * 
	 * @return czy podany podpis ma atrybuty wymagane by miec podany format
	 * 
	 * @throws PKIException
	 *             W przypadku bledow
	 * @throws IOException
	 *             W przypadky przeskoczenia granicy pomyslnego odczytu z signature
	 * 
	 * @see ValidationDataFormat#getLevel()
	 */
	public static boolean satisfiesFormat(InputStream signature, int signatureId, ValidationDataFormat format)
			throws PKIException, IOException {
		if (null == format) {
			throw new IllegalArgumentException("'format' mustn't be null");
		}

		// The stream is parsed and the signature with this id may be the main signature or a
		// countersignature.
		Object sig = findSignature(signature, signatureId);
		return satisfiesFormat(sig, format);
	}

	static boolean satisfiesFormat(Object sig, ValidationDataFormat format) throws UniETSIException {
		if (sig instanceof SignerInfo) {
			return satisfiesFormat((SignerInfo) sig, format);
		} else if (sig instanceof CounterSignature) {
			return satisfiesFormat((CounterSignature) sig, format);
		} else {
			throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
		}
	}

	/**
	 * Sprawdza czy podany podpis posiada wymagania aby móc go uznac za podpis o podanym
	 * formacie.
	 * <p>
	 * Metoda nie sprawdza czy podpis spelnia format wnioskowany. Sprawdza jedynie czy
	 * podpis zawiera wymagane atrybuty aby podpis mozna bylo uznac za podpis o podanym w
	 * parametrze formacie.
	 * </p>
	 * 
	 * @param sig
	 *            obiekt podpisu, ktory ma byc sprawdzony
	 * @param format
	 *            format, do ktorego spelniania ma byc wyliczenie
	 * 
	 * @return czy podany podpis ma atrybuty wymagane by miec podany format
	 * 
	 * @throws UniETSIException
	 *             W przypadku bledu.
	 */
	static boolean satisfiesFormat(iaik.cms.SignerInfo sig, ValidationDataFormat format) throws UniETSIException {
		if (logger.isDebugEnabled()) {
			logger.debug("Sprawdzenie czy wskazany podpis CAdES spełnia warunki minimalne formatu " + format);
		}
		// contentType is a signed attribute every signer must carry; without it the signer is
		// reported as not signed rather than as failing a format. Flags are computed twice here.
		if (hasContentType(computeFlags(sig))) {
			return hasRequiredFlags(computeFlags(sig), format);
		} else {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
	}

	static boolean satisfiesFormat(iaik.cms.attributes.CounterSignature counterSignature,
			ValidationDataFormat format) throws UniETSIException {
		if (logger.isDebugEnabled()) {
			logger.debug("Sprawdzenie czy wskazana kontrasygnata CAdES spełnia warunki minimalne formatu " + format);
		}
		// Countersignatures skip the contentType check, since they do not carry that attribute.
		return hasRequiredFlags(computeFlags(counterSignature), format);
	}

	private static boolean hasRequiredFlags(int checkedFlags, ValidationDataFormat format) {
		// Subset test: extra bits never fail a format. Example: flags 515 (BES + timestamp)
		// against T_FLAGS 515 gives 515 == 515, true.
		boolean satisfies = (format.getCode() & checkedFlags) == format.getCode();
		if (logger.isDebugEnabled()) {
			logger.debug("Podpis " + (satisfies ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ")
					+ "(wymagane flagi: " + format.getCode() + ", checkedFlags: " + checkedFlags + ")");
		}
		return satisfies;
	}

	/**
	 * Sprawdza czy podpis (o podanym id) posiada wymagania brak konieczności istnieni
	 * wyższego formatu do ktorego spełnieniu mogłyby pretendować podpis. Ponadto sprawdza
	 * czy podpis spełnia podany format.
	 * </p>
	 * <p>
	 * Metoda nie sprawdza i nie jest w stanie sprawdzić "poprawności" podpisu. Sprawdza
	 * jedynie czy podpis nie zawiera atrybutów, które pozwalają zliczyć go do wyższego
	 * formatu niż ten podany w parametrze metody.
	 * </p>
	 * 
	 * @param signature
	 *            obiekt InputStream zawierajacy sprawdzany podpis w postaci DER
	 * @param signatureId
	 *            id podpisu, ktory ma zostac sprawdzony
	 * @param format
	 *            format, do ktorego spelniania ma byc wyliczenie
	 * 
	 * @return czy podpis spelnia zadany format
	 * 
	 * @throws PKIException
	 *             W przypadkach bledow
	 * @throws IOException
	 *             W przypadkach braku mozliwosci odczytania podpisu
	 * 
	 * @see ValidationDataFormat#getLevel()
	 */
	public static boolean isHighestFormat(InputStream signature, int signatureId, ValidationDataFormat format)
			throws PKIException, IOException {
		if (null == format) {
			throw new IllegalArgumentException("'format' mustn't be null");
		}

		Object sig = findSignature(signature, signatureId);
		return isHighestFormat(sig, format);
	}

	static boolean isHighestFormat(Object sig, ValidationDataFormat format) throws UniETSIException {
		if (sig instanceof SignerInfo) {
			return isHighestFormat((SignerInfo) sig, format);
		} else if (sig instanceof CounterSignature) {
			return isHighestFormat((CounterSignature) sig, format);
		} else {
			throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
		}
	}

	/**
	 * Sprawdza czy podany podpis posiada wymagania aby móc go uznac za podpis o podanym
	 * formacie. Ponadto sprawdza czy podpis nie zawiera atrybutów, ktore pozwolilyby go
	 * zliczyc do podpisow o formatach wyzszych niz podany
	 * <p>
	 * Metoda nie sprawdza i nie jest w stanie sprawdzić "poprawności" podpisu. Sprawdza
	 * jedynie czy podpis nie zawiera atrybutów, które pozwalają zliczyć go do wyższego
	 * formatu niż ten podany w parametrze metody
	 * </p>
	 * 
	 * @param sig
	 *            obiekt podpisu, ktory ma byc sprawdzony
	 * @param format
	 *            format, do ktorego spelniania ma byc wyliczenie
	 * 
	 * @return czy podpis jest zaliczany do formatu podanego w parametrze
	 * 
	 * @throws UniETSIException
	 *             W przypadku bledu.
	 * 
	 * @see ValidationDataFormat#getLevel()
	 */
	static boolean isHighestFormat(iaik.cms.SignerInfo sig, ValidationDataFormat format) throws UniETSIException {
		if (logger.isDebugEnabled()) {
			logger.debug("Sprawdzenie czy format '" + format
					+ "' jest najwyższy, do jakiego można zaliczyć podany podpis CAdES");
		}
		int flags = computeFlags(sig);
		if (hasContentType(flags)) {
			return isHighestFormat(flags, format);
		} else {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

	}

	static boolean isHighestFormat(CounterSignature counterSignature, ValidationDataFormat format) {
		return isHighestFormat(computeFlags(counterSignature), format);
	}

	/**
	 * A format is the highest when the signature meets it and meets no format with a greater
	 * level; an unmet format returns false at once.
	 */
	private static boolean isHighestFormat(int flags, ValidationDataFormat format) {
		if (!hasRequiredFlags(flags, format)) {
			return false;
		}

		// w teorii wystarczy sprawdzic tylko formaty o wyzszym levelu zgodnosci ale mogly by
		// pojawic sie formaty wyzsze (np niepubliczne)
		int formatLevel = format.getLevel();
		// Every enum value is scanned, not only those ordered after this one, so formats of any
		// position in the enum are compared by level.
		for (ValidationDataFormat checkedFormat : ValidationDataFormat.values()) {
			if (checkedFormat.getLevel() > formatLevel) {
				// If formats share a level, neither blocks the other, so more than one format can
				// be reported as highest.
				if (hasRequiredFlags(flags, checkedFormat)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only SignerInfo and CounterSignature are accepted; any other object, or null when assertions
	 * are off, ends in IllegalArgumentException.
	 */
	private static int computeFlags(Object sig) {
		assert sig != null;
		Attribute[] signedAttributes;
		Attribute[] unsignedAttributes;
		if (sig instanceof iaik.cms.SignerInfo) {
			iaik.cms.SignerInfo si = (iaik.cms.SignerInfo) sig;
			signedAttributes = si.getSignedAttributes();
			unsignedAttributes = si.getUnsignedAttributes();
		} else if (sig instanceof iaik.cms.attributes.CounterSignature) {
			iaik.cms.attributes.CounterSignature cs = (iaik.cms.attributes.CounterSignature) sig;
			signedAttributes = cs.getSignedAttributes();
			unsignedAttributes = cs.getUnsignedAttributes();
		} else {
			throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
		}
		return collectFlags(signedAttributes, unsignedAttributes);
	}

	/**
	 * Signed attributes contribute only signingCertificate, contentType and messageDigest bits;
	 * unsigned ones contribute timestamp and ETSI validation bits. Unknown types are ignored, and
	 * duplicates set the same bit once.
	 */
	private static int collectFlags(Attribute[] signedAttributes, Attribute[] unsignedAttributes) {
		int flags = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("Określanie jakie elementy zawarte są w podpisie:");
		}
		// A signer with no attributes of either kind yields flags 0 rather than failing.
		if (signedAttributes == null) {
			signedAttributes = new Attribute[] {};
		}
		for (Attribute attr : signedAttributes) {
			if (attr.getType().equals(ObjectID.signingCertificate)) {
				flags |= SIGNING_CERTIFICATE_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("signingCertificate (" + SIGNING_CERTIFICATE_FLAG + ")");
				}
			} else if (attr.getType().equals(ObjectID.contentType)) {
				flags |= CONTENT_TYPE_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("contentType (" + CONTENT_TYPE_FLAG + ")");
				}
			} else if (attr.getType().equals(ObjectID.messageDigest)) {
				flags |= MESSAGE_DIGEST_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("messageDigest (" + MESSAGE_DIGEST_FLAG + ")");
				}
			}
		}
		if (unsignedAttributes == null) {
			unsignedAttributes = new Attribute[] {};
		}
		for (Attribute attr : unsignedAttributes) {
			if (attr.getType().equals(ObjectID.timeStampToken)) {
				flags |= TIMESTAMP_TOKEN_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("timeStampToken (" + TIMESTAMP_TOKEN_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs)) {
				flags |= CERTIFICATE_REFS_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_certificaterefs (" + CERTIFICATE_REFS_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs)) {
				flags |= REVOCATION_REFS_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_revocationRefs (" + REVOCATION_REFS_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues)) {
				flags |= CERT_VALUES_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_certValues (" + CERT_VALUES_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues)) {
				flags |= REVOCATION_VALUES_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_revocationValues (" + REVOCATION_VALUES_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp)) {
				flags |= CERT_CRL_TIMESTAMP_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_certCRLTimestamp (" + CERT_CRL_TIMESTAMP_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp)) {
				flags |= ESC_TIMESTAMP_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_escTimeStamp (" + ESC_TIMESTAMP_FLAG + ")");
				}
			} else if (attr.getType().equals(pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp)) {
				flags |= ARCHIVE_TIMESTAMP_FLAG;
				if (logger.isDebugEnabled()) {
					logger.debug("id_aa_ets_archiveTimestamp (" + ARCHIVE_TIMESTAMP_FLAG + ")");
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Flagi dla sprawdzanego podpisu: " + flags);
		}
		return flags;
	}

	/**
	 * Liczy zbior zgodnych z podpisem formatow.
	 * 
	 * <p>
	 * Wykorzystuje metodę {@link #isHighestFormat(SignerInfo, ValidationDataFormat)}.
	 * Metoda nie sprawdza i nie jest w stanie sprawdzić "poprawności" podpisu. Sprawdza
	 * jedynie czy podpis ma zawiera odpowiednie elementy pozwalające zliczyć go do
	 * odpowiedniego formatu.
	 * </p>
	 * 
	 * @param signature
	 *            obiekt InpuStream zawierajacy strumien bajtow podpisu
	 * @param signatureId
	 *            id podpisu do sprawdzenia
	 * 
	 * @return zbior formatow uzyskanych dla podanego podpisu
	 * 
	 * @throws PKIException
	 *             W przypadku bledow
	 * @throws IOException
	 *             W przypadku przeskoczenia granicy pomyslnego odczytu
	 */
	public static Set<ValidationDataFormat> getFormats(InputStream signature, int signatureId)
			throws PKIException, IOException {
		Object sig = findSignature(signature, signatureId);
		return getFormats(sig);
	}

	static Set<ValidationDataFormat> getFormats(Object sig) throws PKIException {
		if (sig instanceof SignerInfo) {
			return getFormats((SignerInfo) sig);
		} else if (sig instanceof CounterSignature) {
			return getFormats((CounterSignature) sig);
		} else {
			throw new IllegalArgumentException("'sig' must be either SignerInfo or CounterSignature");
		}

	}

	/**
	 * Liczy zbior zgodnych z podpisem formatow.
	 * 
	 * <p>
	 * Wykorzystuje metodę {@link #isHighestFormat(SignerInfo, ValidationDataFormat)}.
	 * Metoda nie sprawdza i nie jest w stanie sprawdzić "poprawności" podpisu. Sprawdza
	 * jedynie czy podpis ma zawiera odpowiednie elementy pozwalające zliczyć go do
	 * odpowiedniego formatu.
	 * </p>
	 * 
	 * @param sig
	 *            SignerInfo zawierająca podpisy, które mają zostać sprawdzone
	 * 
	 * @return zbior formatow uzyskanych dla podanego podpisu
	 * 
	 * @throws PKIException
	 *             W przypadku bledow
	 */
	static Set<ValidationDataFormat> getFormats(iaik.cms.SignerInfo sig) throws PKIException {
		int flags = computeFlags(sig);
		if (hasContentType(flags)) {
			return getFormats(flags);
		} else {
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}

	}

	private static Set<ValidationDataFormat> getFormats(int flags) {
		// Usually one format is highest, hence the small initial capacity; the set may be empty
		// when not even BES is met.
		Set<ValidationDataFormat> result = new HashSet<ValidationDataFormat>(2);
		ValidationDataFormat[] values = ValidationDataFormat.values();
		for (ValidationDataFormat format : values) {
			if (isHighestFormat(flags, format)) {
				result.add(format);
			}
		}
		return result;
	}

	static Set<ValidationDataFormat> getFormats(CounterSignature signature) {
		return getFormats(computeFlags(signature));
	}

	private static boolean hasContentType(int flags) {
		return (flags & CONTENT_TYPE_FLAG) != 0;
	}

	private static Object findSignature(InputStream signature, int signatureId) throws UniETSIException, IOException {
		if (null == signature) {
			throw new IllegalArgumentException("'signature' mustn't be null");
		}

		// Ids are zero or positive; a negative id is rejected before the signature is parsed.
		if (signatureId < 0) {
			throw new IllegalArgumentException("'signatureId' mustn't less than zero");
		}

		SignedDataStream signedDataStream = UniETSIUtils.inputStream2SignedDataStream(signature, null);
		// A missing id is reported as not found, with the id as the error detail.
		Object sig = UniETSIUtils.searchForSignById(signedDataStream, signatureId);
		if (null == sig) {
			logger.warn("Nie znaleziono wskazanego podpisu o podanym ID (id: " + signatureId);
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, "" + signatureId);
		}
		return sig;
	}

}
