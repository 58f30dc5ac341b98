package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Enum wyliczający formaty danych weryfikacyjnych. Używany w metodach weryfikacji.
 */
public enum ValidationDataFormat{
	/**
	 * postać podstawowa<br><b>CMS + SigningCertificateV2 + SignaturePolicyIdentifier</b>
	 * <li> złożony podpis płaski zawierający atrybut SigningCertificateV2 oraz SignaturePolicyIdentifier.</li>
	 */
	ES (1, 513),

	/**
	 * postać uzupełniona o czas otrzymania<br><b>CMS + SigningCertificateV2 + SignaturePolicyIdentifier + SignatureTimeStampToken</b>
	 * <li> złożony podpis płaski, uzupełniony o niepodpisaną kwalifikowaną wartość czasu otrzymania</li>
	 */
	ES_T (2,515),

	/**
	 * Postać uzupełniona o bloki weryfikacji<br><b>CMS + SigningCertificateV2 + SignaturePolicyIdentifier + SignatureTimeStampToken + CompleteCertificateRefs + CompleteRevocationRefs</b>
	 * <li> złożony podpis płaski, posiadający atrybuty uzupełniające ES-T o referencje do certyfikatów
	 * oraz referencje do informacji o statusie certyfikatów (OCSP lub CRL)</li>
	 */
	ES_C (3, 527),

	/**
	 * Przyrostowa wartość uzupełniająca ES-C
	 * <li>Odpowiada rozszerzeniu ES-C o sygnaturę czasową obejmującą podpis ze znacznikiem czasu
	 * oraz atrybuty uzupełniające ES-C</li>
	 */
	ES_X_TYPE_1 (4, 655),

	/**
	 * Przyrostowa wartość uzupełniająca ES-C
	 * <li>Odpowiada rozszerzeniu ES-C o sygnaturę czasową zabezpieczającą atrybuty uzupełniające ES-C</li>
	 */
	ES_X_TYPE_2(4, 591),

	/**
	 * Postać rozszerzona o wartości weryfikacyjne <br><b>CMS + SigningCertificateV2 + SignaturePolicyIdentifier + SignatureTimeStampToken + CompleteCertificateRefs + CompleteRevocationRefs + CertificateValues+ CRLValues</b>
	 * <li>złożony podpis płaski, posiadający atrybuty ES-C uzupełnione o wartości certyfikatów
	 * oraz wartości statusu certyfikatów</li>
	 */
	ES_X_LONG (5, 575),

	/**
	 * Przyrostowa wartość uzupełniająca ES-X-Long
	 * <li>odpowiada rozszerzeniu ES-X-Long o atrybuty ES-X typu 1</li>
	 */
	ES_X_LONG_TYPE_1(5, 703),

	/**
	 * Przyrostowa wartość uzupełniająca ES-X-Long
	 * <li>odpowiada rozszerzeniu ES-X-Long o atrybuty ES-X typu 2</li>
	 */
	ES_X_LONG_TYPE_2(5, 639),

	/**
	 * postać uzupełniona o wszystkie elementy ES-X-Long oraz o sygnaturę czasową wewnątrz atrybutu
	 * niepodpisanego ArchiveTimestamp. Służy zabezpieczeniu podpisu w kolejnym cyklu kryptograficznym.
	 */
	ES_A(6, 819);

	/**
	 * The level orders the formats from ES (1) to ES_A (6).
	 */
	private int level = 0;
	private int code;
	
	private ValidationDataFormat(int level, int code) {
		this.level = level;
		this.code = code;
	}
	
	public int getLevel(){
		return level;
	}

	/**
	 * The code is visible only within this package.
	 */
	int getCode() {
		return code;
	}

	/**
	 * Weryfikuje czy plik spełnia minimalny wymagany format
	 * @param fileWithSignatureStream plik z podpisem
	 * @param signerIndex indeks podpisu do weryfikacji
	 * @return <code>true</code> jeśli spełnia minimalny wymagany format, <code>false</code> dla przeciwnego wypadku
	 */
	public boolean isAtLeast(InputStream fileWithSignatureStream, int signerIndex) throws IOException, PKIException{
		return ValidationFormatChecker.satisfiesFormat(fileWithSignatureStream, signerIndex, this);
	}
	/**
	 * Same check as isAtLeast, but on an already parsed signer.
	 */
	boolean isAtLeast2(Object signer) throws PKIException {
		return ValidationFormatChecker.satisfiesFormat(signer, this);
	}
	
	/**
	 * Weryfikuje czy plik spełnia maksymalny wymagany format.
	 * @param fileWithSignatureStream plik z podpisem
	 * @param signerIndex indeks podpisu do weryfikacji
	 */
	public boolean isAtMost(InputStream fileWithSignatureStream, int signerIndex) throws IOException, PKIException {
		return ValidationFormatChecker.isHighestFormat(fileWithSignatureStream, signerIndex, this);
	}
	/**
	 * The signerInfo argument is an already parsed signer, not a file stream.
	 */
	public boolean isAtMost(Object signerInfo) throws PKIException {
		return ValidationFormatChecker.isHighestFormat(signerInfo, this);
	}

	public static Set<ValidationDataFormat> getFormats(InputStream fileWithSignatureStream, int signerIndex) throws IOException, PKIException {
		return ValidationFormatChecker.getFormats(fileWithSignatureStream, signerIndex);
	}
	static Set<ValidationDataFormat> getFormats2(Object signer) throws PKIException {
		return ValidationFormatChecker.getFormats(signer);
	}
	
	/**
	 * Accepts only a signature with exactly one signer and no countersignatures; anything else
	 * throws IllegalArgumentException.
	 */
	public static Set<ValidationDataFormat> getFormatsOfSingleSignature(InputStream singleSignatureStream) throws IOException, PKIException{
		SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(singleSignatureStream, null);
		SignerInfo[] signerInfos = sds.getSignerInfos();
		if(signerInfos.length != 1)
			throw new IllegalArgumentException("Funkcja przyjmuje tylko pojedyńczy podpis");
		SignerInfo signerInfo = signerInfos[0];
		if(null != signerInfo.getUnsignedAttribute(ObjectID.countersignature))
			throw new IllegalArgumentException("Przekazany podpis nie może mić kontrasygnat");
		
		return getFormats2(signerInfo);
	}

}
