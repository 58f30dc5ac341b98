package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Narzędzie służące do sprawdzania czy podpis XAdES ma wymagane elementy
 * właściwe dla danego formatu (XAdES-BES, XAdES-T, ...). Sprawdzenie dotyczy
 * obecności odpowiednich elementów, a nie ich poprawności (mogą być puste,
 * mogą zawierać nieprawidłowe wartości).
 */
class XAdESFormatChecker {

	private static Logger logger = LoggerFactory.getLogger( XAdESFormatChecker.class );

	/** Wartość flagi oznaczającej obecność elementu SigningCertificate */
	private static final int FLAG_SIGNING_CERTIFICATE = 1 << 0;
	/** Wartość flagi oznaczającej obecność znacznika czasowego SignatureTimeStamp */
	private static final int FLAG_SIGNATURE_TIMESTAMP = 1 << 1;
	/** Wartość flagi oznaczającej obecność elementu CompleteRevocationRefs */
	private static final int FLAG_COMPLETE_REVOCATION_REFS = 1 << 2;
	/** Wartość flagi oznaczającej obecność elementu CompleteCertificateRefs */
	private static final int FLAG_COMPLETE_CERTIFICATE_REFS = 1 << 3;
	/** Wartość flagi oznaczającej obecność elementu CertificateValues */
	private static final int FLAG_CERTIFICATE_VALUES = 1 << 4;
	/** Wartość flagi oznaczającej obecność elementu RevocationValues */
	private static final int FLAG_REVOCATION_VALUES = 1 << 5;
	/** Wartość flagi oznaczającej obecność znacznika czasowego RefsOnlyTimeStamp */
	private static final int FLAG_REFS_ONLY_TIMESTAMP = 1 << 6;
	/** Wartość flagi oznaczającej obecność znacznika czasowego SigAndRefsTimeStamp */
	private static final int FLAG_SIG_AND_REFS_TIMESTAMP = 1 << 7;
	/** Wartość flagi oznaczającej obecność znacznika czasowego ArchiveTimeStamp */
	private static final int FLAG_ARCHIVE_TIMESTAMP = 1 << 8;
	
	/** Znaczenie flag dla sprawdzanego podpisu - podpis posiada dane wymagane dla poziomu <code>BES</code> */
	static final int LEVEL_BES = FLAG_SIGNING_CERTIFICATE;
	/** Znaczenie flag dla sprawdzanego podpisu - podpis posiada dane wymagane dla poziomu <code>T</code> */
	static final int LEVEL_T = LEVEL_BES | FLAG_SIGNATURE_TIMESTAMP;
    /** Znaczenie flag dla sprawdzanego podpisu - podpis posiada dane wymagane dla poziomu <code>C</code> */
	static final int LEVEL_C = LEVEL_T | FLAG_COMPLETE_CERTIFICATE_REFS
			| FLAG_COMPLETE_REVOCATION_REFS;
	/** Znaczenie flag dla sprawdzanego podpisu - poziom <code>C</code> ze znacznikiem czasowym SigAndRefsTimeStamp */
	static final int LEVEL_X_TYPE1 = LEVEL_C | FLAG_SIG_AND_REFS_TIMESTAMP;
	/** Znaczenie flag dla sprawdzanego podpisu - poziom <code>C</code> ze znacznikiem czasowym RefsOnlyTimeStamp */
	static final int LEVEL_X_TYPE2 = LEVEL_C | FLAG_REFS_ONLY_TIMESTAMP;
	/** Znaczenie flag dla sprawdzanego podpisu - poziom <code>C</code> z elementami CertificateValues i RevocationValues */
	static final int LEVEL_C_WITH_VALUES = LEVEL_C | FLAG_CERTIFICATE_VALUES
			| FLAG_REVOCATION_VALUES;
	/** Znaczenie flag dla sprawdzanego podpisu - poziom <code>X_TYPE1</code> z elementami CertificateValues i RevocationValues */
	static final int LEVEL_XL_TYPE1 = LEVEL_X_TYPE1 | FLAG_CERTIFICATE_VALUES
			| FLAG_REVOCATION_VALUES;
	/** Znaczenie flag dla sprawdzanego podpisu - poziom <code>X_TYPE2</code> z elementami CertificateValues i RevocationValues */
	static final int LEVEL_XL_TYPE2 = LEVEL_X_TYPE2 | FLAG_CERTIFICATE_VALUES
			| FLAG_REVOCATION_VALUES;
	/** Znaczenie flag dla sprawdzanego podpisu - podpis posiada dane wymagane dla poziomu <code>A</code> */
	static final int LEVEL_A = LEVEL_T | FLAG_CERTIFICATE_VALUES
			| FLAG_REVOCATION_VALUES | FLAG_ARCHIVE_TIMESTAMP;
	

	/**
	 * Określa czy podany podpis XAdES posiada wymagany minimalny zestaw
	 * elementów dla podanego formatu (w daniech podpisu są obecne atrybuty
	 * wymagane dla podanego formatu (np. XAdES-BES, XAdES-T, ...)
	 * 
	 * @param signature
	 *            dane podpisu XAdES
	 * @param signatureId
	 *            identyfikator podpisu (XML Signature ref id)
	 * @param format
	 *            sprawdzany format podpisu (XAdES-BES, XAdES-T, ...)
	 * @return <code>true<code> - jeżeli podpis spełnia
	 * 		wymagania dla podanego formatu; <code>false<code> - jeżeli podpis
	 * 		nie zawiera wszystkich wymaganych elementów
	 * @throws IllegalArgumentException
	 * 				gdy przekazano <code>null</code> dla
	 * 				wymaganego parametru
	 * @throws IOException
	 *			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'
	 * @throws PKIException
	 * 			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'; gdy wskazany parametrem 'signature' strumień
 	 *			danych nie zawiera żadnego podpisu XAdES lub zawiera
 	 *			więcej niż jeden taki podpis; gdy nie można wskazać 
 	 *			obsługiwanego algorytmu;
	 */
	public static boolean meetsFormat(
			InputStream signature, String signatureId,
		ValidationDataFormat format)
				throws PKIException, IOException {
		if( null == signature )
			throw new IllegalArgumentException( "'signature' mustn't be null" );
		if( null == signatureId )
			throw new IllegalArgumentException( "'signatureId' mustn't be null" );
		if( null == format )
			throw new IllegalArgumentException( "'format' mustn't be null" );

		// Locating the signature by id can fail with PKIException when the stream holds no
		// matching XAdES signature or more than one.
		return meetsFormat( SignatureUtil.findSignature( signature, signatureId ),
			format );
	}


	/**
	 * Określa czy podany podpis XAdES posiada wymagany minimalny zestaw
	 * elementów dla podanego formatu (w daniech podpisu są obecne atrybuty
	 * wymagane dla podanego formatu (np. XAdES-BES, XAdES-T, ...)
	 *
	 * @param signature
	 *            dane podpisu XAdES
	 * @param format
	 *            sprawdzany format podpisu (XAdES-BES, XAdES-T, ...)
	 * @return <code>true<code> - jeżeli podpis spełnia
	 * 		wymagania dla podanego formatu; <code>false<code> - jeżeli podpis
	 * 		nie zawiera wszystkich wymaganych elementów
	 */
	static boolean meetsFormat(
			XAdESSignature signature,
			ValidationDataFormat format) {

		// The guard avoids building the message and calling getId() when debug logging is off.
		if( logger.isDebugEnabled() ) {
			logger.debug( "Sprawdzenie czy wskazany podpis XAdES spełnia warunki" +
				" minimalne formatu " + format + "(signatureId: " +
				signature.getId() + ")" );
		}

		// Only the presence of elements is checked here, not whether their content is valid.
		final int flags = computeFlags( signature );
		return hasRequiredFlags( flags, format );
	}



	/**
	 * Określa czy wskazany podpis XAdES spełnia warunki podanego formatu i nie
	 * spełnia warunków żadnego formatu o wyższym poziomie dla tego podpisu
	 * XAdES
	 * (np. podpis BES = true (brak timestampu SignatureTimestamp), ale podpis
	 * T = false (przetestowano metodą: {@link #meetsFormat(InputStream, String, ValidationDataFormat)},
	 * a nie T = true <i>[albo A = true, C = true, itd. (można ogólnie: wyższy 
	 * poziom = true (podpis spełnia warunki formatu))]</i>
	 *
	 * @param signature podpis XADES, którego format chcemy wybrać
	 * @param signatureId identyfikator podpisu (XML Signature ref id)
	 * @param format format, co do którego określamy czy dany podpis go spełnia 
	 * @return <code>true</code> - jeśli przekazany parametrem format jest
	 * najwyższym formatem, jaki dla tego podpisu można zaliczyć;
	 * <code>false</code> - w przeciwnym wypadku
	 * @throws IllegalArgumentException
	 * 				gdy przekazano 'null' dla wymaganego parametru;
	 * @throws IOException
	 *			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'
	 * @throws PKIException
	 * 			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'; gdy wskazany parametrem 'signature' strumień
 	 *			danych nie zawiera żadnego podpisu XAdES lub zawiera
 	 *			więcej niż jeden taki podpis; gdy nie można wskazać 
 	 *			obsługiwanego algorytmu;
	 */
	public static boolean isHighestFormat( InputStream signature,
			String signatureId, ValidationDataFormat format)
				throws PKIException, IOException {
		if( null == signature  )
			throw new IllegalArgumentException("'signature' mustn't be null");
		if( null == signatureId  )
			throw new IllegalArgumentException("'signatureId' mustn't be null");
		if( null == format )
			throw new IllegalArgumentException("'format' mustn't be null");

		return isHighestFormat( SignatureUtil.findSignature( signature, signatureId ),
			format );
	}


	/**
	 * Określa czy wskazany podpis XAdES spełnia warunki podanego formatu i nie
	 * spełnia warunków żadnego formatu o wyższym poziomie dla tego podpisu
	 * XAdES
	 * (np. podpis BES = true (brak timestampu SignatureTimestamp), ale podpis
	 * T = false (przetestowano metodą: {@link #meetsFormat(InputStream, String, ValidationDataFormat)},
	 * a nie T = true <i>[albo A = true, C = true, itd. (można ogólnie: wyższy 
	 * poziom = true (podpis spełnia warunki formatu))]</i>
	 *
	 * @param signature podpis XADES, którego format chcemy wybrać
	 * @param format format, co do którego określamy czy dany podpis go spełnia 
	 * @return <code>true</code> - jeśli przekazany parametrem format jest
	 * najwyższym formatem, jaki dla tego podpisu można zaliczyć;
	 * <code>false</code> - w przeciwnym wypadku
	 */
	static boolean isHighestFormat( XAdESSignature signature,
			ValidationDataFormat format) {

		if( logger.isDebugEnabled() ) {
			logger.debug( "Sprawdzenie czy format '" + format + "' jest najwyższy," +
				" do jakiego można zaliczyć podany podpis XAdES (signatureId: " +
				signature.getId() + ")" );
		}

		// These are the same flags meetsFormat would compute, so a true result here implies
		// meetsFormat(signature, format) is true.
		final int flags = computeFlags( signature );
		return isHighestFormat( flags, format );
	}



	/**
	 * Ustala flagi znaczące dla sprawdzanego podpisu.
	 * @param signature podpis
	 * @return flagi znaczące dla sprawdzanego podpisu w kolejnych bitach
	 */
	@SuppressWarnings("rawtypes")
	private static int computeFlags( XAdESSignature signature ) {
		assert null != signature;

		// Bits 0..8 follow the FLAG_* constants. For example, a signature with SigningCertificate,
		// SignatureTimeStamp and both Complete*Refs gives 1|2|4|8 = 15, which equals LEVEL_C.
		int flags = 0;

		// sprawdzenie obecności elementu SigningCertificate
		if( null != SignatureUtil.getSignedPropertyValue( signature,
			ObjectID.signingCertificate ) )
			flags = FLAG_SIGNING_CERTIFICATE;

		// sprawdzenie obecności wymaganych danych (unsigned objects)
		for( Object object : SignatureUtil.getUnsignedSignaturePropertyObjects( signature ) ) {
			if( object instanceof SignatureTimeStamp )
				flags |= FLAG_SIGNATURE_TIMESTAMP;

			else if( object instanceof CompleteCertificateRefs )
				flags |= FLAG_COMPLETE_CERTIFICATE_REFS;

			else if( object instanceof CompleteRevocationRefs )
				flags |= FLAG_COMPLETE_REVOCATION_REFS;

			else if( object instanceof CertificateValues )
				flags |= FLAG_CERTIFICATE_VALUES;

			else if( object instanceof RevocationValues )
				flags |= FLAG_REVOCATION_VALUES;

			else if( object instanceof RefsOnlyTimeStamp )
				flags |= FLAG_REFS_ONLY_TIMESTAMP;

			else if( object instanceof SigAndRefsTimeStamp )
				flags |= FLAG_SIG_AND_REFS_TIMESTAMP;

			else if( object instanceof ArchiveTimeStamp )
				flags |= FLAG_ARCHIVE_TIMESTAMP;
		}
		// Flags are logged as a decimal number. For example, 307 means the bits of LEVEL_A:
		// 1|2|16|32|256.
		if( logger.isDebugEnabled() )
				logger.debug( "Flagi dla sprawdzanego podpisu: " + flags );

		return flags;
	}



	/**
	 * Sprawdza czy podpis, dla którego obliczono wartość flag (przekazane
	 * parametrem 'flags') spełnia warunki wskazanego przez parametr 'format'
	 * formatu podpisu XAdES (mają zostać zwrócone wartości dla wszystkich
	 * obecnych w podpisie atrybutów wymaganych dla podanego formatu podpisu).
	 * @param flags wartość flag (w kolejnych zapalonych bitach) obliczona dla
	 *              badanego podpisu
	 * @param format format
	 * @return <code>true<code> - jeżeli podpis spełnia warunki podanego formatu;
	 *         <code>false<code> - w przeciwnym wypadku
	 */
	private static boolean hasRequiredFlags( int flags,
			ValidationDataFormat format) {
		// This is a subset test: every bit of the format code must be present in flags, and extra
		// bits are ignored. With LEVEL_T = 3 and flags = 1 (BES only), 1 & 3 = 1 != 3, so the
		// result is false. With flags = 15, 15 & 3 = 3, so T is met.
		boolean result = ( format.getCode() & flags ) == format.getCode();

		if( logger.isDebugEnabled() )
			logger.debug( "Podpis " + (result ? 
					"spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ")
					+ "(wymagane flagi: " + format.getCode() + ")" );
		return result;
	}


	/**
	 * Sprawdza, czy podpis, dla którego obliczono wartość flag (przekazane
	 * parametrem 'flags') spełnia warunki wskazanego przez parametr 'format' 
	 * formatu podpisu XAdES, ale nie spełnia warunków żadnego formatu o wyższym
	 * poziomie<br>
	 * (np. flags z LEVEL_BES, a pytane o warunki formatu XAdES-T -> false)
	 *
	 * @param flags wartość flag (w kolejnych zapalonych bitach) obliczona dla
	 *              badanego podpisu
	 * @param format format, co do którego określamy czy dany podpis go spełnia 
	 * @return <code>true</code> - jeśli przekazany parametrem format jest
	 * najwyższym formatem, jaki dla tego podpisu można zaliczyć;
	 * <code>false</code> - w przeciwnym wypadku
	 */
	private static boolean isHighestFormat( int flags,
			ValidationDataFormat format) {
		// A format the signature does not meet can never be the highest one.
		if( !hasRequiredFlags( flags, format ) )
			return false;

		// Only a strictly greater level disqualifies. Formats sharing a level (for example two X
		// variants) can both be "highest" for the same flags, which is why getFormats returns a
		// set.
		int level = format.getLevel();
		// This relies on getLevel ordering formats by strength; the order of values() does not
		// matter because every format is checked.
		for( ValidationDataFormat _format : ValidationDataFormat.values() ) {
			if( _format.getLevel() > level 
					&& hasRequiredFlags( flags, _format ) )
				return false;
		}
		return true;
	}



	/**
	 * Określa formaty podpisu (XAdES-BES, XAdES-T, ...), którym badany podpis
	 * odpowiada. Wynikiem jest zbiór obiektów <code>ValidationDataFormat</code>
	 * reprezentujących formaty, których warunki podpis spełnia i dla których
	 * podpis nie spełnia warunków żadnego formatu o wyższym poziomie.
	 *
	 * @param signature
	 *            dane podpisu XAdES
	 * @param signatureId
	 *            identyfikator podpisu (XML Signature refId)
	 * @return zbiór obiektów reprezentujących formaty podpisu, do jakiego
	 * 		może zostać zaliczony wskazany podpis
	 * @throws IOException
	 *			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'
	 * @throws PKIException
	 * 			gdy wystąpi błąd podczas parsowania zawartości
	 *			'signature'; gdy wskazany parametrem 'signature' strumień
 	 *			danych nie zawiera żadnego podpisu XAdES lub zawiera
 	 *			więcej niż jeden taki podpis; gdy do weryfikacji części
 	 *			podpisu nie można wskazać obsługiwanego algorytmu (reprezentowany
 	 * 			wartością <code>UNSUPPORTED_ALGORITHM</code>);
	 */
	public static Set<ValidationDataFormat> getFormats(
		InputStream signature, String signatureId)
			throws PKIException, IOException {
		// Unlike meetsFormat and isHighestFormat, this method does not check its arguments for
		// null here; they go straight to findSignature.
		return getFormats( SignatureUtil.findSignature( signature, signatureId ) );
	}

	/**
	 * Określa formaty podpisu (XAdES-BES, XAdES-T, ...), którym badany podpis
	 * odpowiada. Wynikiem jest zbiór obiektów <code>ValidationDataFormat</code>
	 * reprezentujących formaty, których warunki podpis spełnia i dla których
	 * podpis nie spełnia warunków żadnego formatu o wyższym poziomie.
	 *
	 * @param signature dane podpisu XAdES
	 * @return zbiór obiektów reprezentujących formaty podpisu, do jakiego
	 * 		może zostać zaliczony wskazany podpis
	 */
	static Set<ValidationDataFormat> getFormats(
			XAdESSignature signature) {
		// Flags are computed once and reused for every format instead of reparsing the signature.
		final int flags = computeFlags( signature );

		// pętla po całym zbiorze formatów i sprawdzenie, czy dany format jest najwyższym spełnianym przez podpis
		Set<ValidationDataFormat> result =
			new HashSet<ValidationDataFormat>( 2 );
		// Every format is tested against the same flags. A format is added only if no higher-level
		// format is also met.
		for( ValidationDataFormat format : ValidationDataFormat.values() ) {
			if( isHighestFormat( flags, format ) )
				result.add( format );
		}
		return result;
	}
}
