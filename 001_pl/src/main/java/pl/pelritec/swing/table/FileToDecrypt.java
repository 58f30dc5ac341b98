package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;

/**
 * Klasa opisująca plik przeznaczony do odszyfrowania
 */
public class FileToDecrypt extends FileToProcess {
	/**
	 * A file that is itself the envelope; for external envelopes the cryptogram is a separate
	 * file.
	 */
	private static final Logger log = LoggerFactory.getLogger(FileToDecrypt.class);
	private boolean decrypted = false;
	private EnvelopeType envelopeContentType;
	private EnvelopeFormat envelopeFormat;
	private File cryptogramFile;
	private File decryptedFile;
	private SingleVerificationStatus status;
	private List<SignatureInfo> signatureInfo;
	private File signatureFile;

	/**
	 * Sprawdza, czy koperta zawiera dane wewnętrzne
	 * 
	 * @param envelopeFile
	 *            zaszyfrowany plik
	 * @return TRUE jeśli zaszyfrowany plik zawiera wewnętrze dane
	 * @exception FileNotFoundException
	 *                - rzucany gdy plik nie istnieje
	 * @exception IOException
	 *                - rzucany gdy wystąpi błąd I/O pliku
	 */
	public static boolean isInternal(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.getEnvelopeType(envelopeFile).isInternal();
	}

	/**
	 * Sprawdza, czy koperta odnosi się do danych zewnętrznych
	 * 
	 * @param envelopeFile
	 *            zaszyfrowany plik
	 * @return TRUE jeśli zaszyfrowany plik zawiera zewnętrze dane
	 * @exception FileNotFoundException
	 *                - rzucany gdy plik nie istnieje
	 * @exception IOException
	 *                - rzucany gdy wystąpi błąd I/O pliku
	 */
	public static boolean isExternal(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.getEnvelopeType(envelopeFile).isExternal();
	}

	/**
	 * Sprawdza czy koperta jest w formacie XML
	 * 
	 * @param envelopeFile
	 *            zaszyfrowany plik
	 * @return TRUE jeśli plik koperty jest w formacie XML
	 * @exception FileNotFoundException
	 *                - rzucany gdy plik nie istnieje
	 * @exception IOException
	 *                - rzucany gdy wystąpi błąd I/O pliku
	 */
	public static boolean isXml(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.isXmlEnvelope(envelopeFile);
	}

	/**
	 * Sprawdza czy koperta jest w formacie CMS
	 * 
	 * @param envelopeFile
	 *            zaszyfrowany plik
	 * @return TRUE jeśli plik koperty jest w formacie binarnym - CMS
	 * @exception FileNotFoundException
	 *                - rzucany gdy plik nie istnieje
	 * @exception IOException
	 *                - rzucany gdy wystąpi błąd I/O pliku
	 */
	public static boolean isBinary(File envelopeFile) throws FileNotFoundException, IOException {
		return EnvelopeUtils.isCMSEnvelope(envelopeFile);
	}

	public FileToDecrypt(File file) throws IOException, PKIException {
		this(file.getPath());
	}

	/**
	 * Tworzy obiekt na podstawie nazwy ścieżki
	 * 
	 * @param pathname
	 *            plik zaszyfrowany
	 * @exception IOException
	 *                - rzucany gdy wystąpi błąd I/O pliku
	 * @exception PKIException
	 *                - błąd biblioteki PKI
	 */
	public FileToDecrypt(String pathname) throws IOException, PKIException {
		// Status must be set before the envelope is inspected, so the row has text even if
		// detection fails.
		super(pathname);
		setStatus(bundle.getString("FileToDecrypt.toDecrypt"));
		// Must run before setCryptogramFile, because checkReadyToProcess dereferences the envelope
		// type and would throw on null.
		getCipherInfos();
		setCryptogramFile(EnvelopeUtils.getCryptogramFileForEnvelope(this));
	}

	/**
	 * Ustawia typ koperty
	 * 
	 * @param cipherType
	 *            typ koperty
	 * @see EnvelopeType
	 */
	public void setEnvelopeContentType(EnvelopeType cipherType) {
		this.envelopeContentType = cipherType;
	}

	/**
	 * Zwraca typ koperty
	 * 
	 * @return typ koperty
	 * @see EnvelopeType
	 */
	public EnvelopeType getEnvelopeContentType() {
		return this.envelopeContentType;
	}

	/**
	 * Ustawia format koperty
	 * 
	 * @param cipherDataFormat
	 *            format koperty
	 * @see EnvelopeFormat
	 */
	public void setEnvelopeFormat(EnvelopeFormat cipherDataFormat) {
		this.envelopeFormat = cipherDataFormat;
	}

	/**
	 * Zwraca format koperty
	 * 
	 * @return format koperty
	 * @see EnvelopeFormat
	 */
	public EnvelopeFormat getEnvelopeFormat() {
		return envelopeFormat;
	}

	/**
	 * Ustawia flagę, czy plik został już odszyfrowany.
	 * 
	 * @param decrypted
	 *            TRUE jeśli plik został odszyfrowany
	 */
	public void setDecrypted(boolean decrypted) {
		this.decrypted = decrypted;
	}

	/**
	 * Czy plik jest już odszyfrowany
	 * 
	 * @return TRUE jeśli plik jest odszyfrowany
	 */
	public boolean isDecrypted() {
		return decrypted;
	}

	/**
	 * Zwraca plik - kopertę szyfrowania
	 * 
	 * @return plik - koperta szyfrowania
	 */
	public File getEnvelopeFile() {
		return this;
	}

	/**
	 * Ustawia plik - szyfrogram. Jeśli instancja obiektu {@code FileToDecrypt}
	 * odnosi się do danych zewnętrznych, metoda ustawia plik szyfrogramu,
	 * którego ta koperta dotyczy. Gdy plik istnieje - poprawność plików zostaje
	 * potwierdzona.
	 * 
	 * @param cryptogramFile
	 *            plik z szyfrogramem
	 */
	public void setCryptogramFile(File cryptogramFile) {
		this.cryptogramFile = cryptogramFile;
		checkReadyToProcess();
	}

	/**
	 * Zwraca plik - szyfrogram.
	 * 
	 * @return plik z szyfrogramem
	 */
	public File getCryptogramFile() {
		return cryptogramFile;
	}

	/**
	 * Never throws: a failed detection is logged and stored as UNKNOWN, so both fields are
	 * non-null afterwards.
	 */
	private void getCipherInfos() {
		log.debug("Pobieranie informacji o szyfrze");
		if (getEnvelopeFormat() == null) {
			try {
				setEnvelopeFormat(EnvelopeUtils.getEnvelopeFormat(this));
			} catch (Exception ex) {
				log.error("Bład w trakcie sprawdzania formatu koperty", ex);
				setEnvelopeFormat(EnvelopeFormat.UNKNOWN);
			}
		}
		if (getEnvelopeContentType() == null) {
			try {
				setEnvelopeContentType(EnvelopeUtils.getEnvelopeType(this));
			} catch (Exception ex) {
				log.error("Bład w trakcie sprawdzania typu koperty", ex);
				setEnvelopeContentType(EnvelopeType.UNKNOWN);
			}
		}
	}

	/**
	 * Sprawdza czy plik gotowy do przetwarzania
	 */
	private void checkReadyToProcess() {
		// External envelopes are ready only when the cryptogram exists as a regular file; null, a
		// missing path or a directory marks the row not ready.
		if (getEnvelopeContentType().isExternal()) {
			File cryptogram = getCryptogramFile();
			// Runs on every cryptogram change, so readiness is recomputed whenever the file is
			// replaced.
			if (cryptogram != null && cryptogram.exists() && cryptogram.isFile()) {
				setReadyToProcess(true);
			} else {
				setReadyToProcess(false);
			}
		} else {
			// dla danych wewnętrznych nie ma pliku
			setReadyToProcess(true);
		}
	}

	/**
	 * Ustawia plik odszyfrowany
	 * 
	 * @param decryptedFile
	 *            plik odszyfrowany
	 */
	public void setDecryptedFile(File decryptedFile) {
		this.decryptedFile = decryptedFile;
	}

	/**
	 * Zwraca plik odszyfrowany
	 * 
	 * @return plik odszyfrowany
	 */
	public File getDecryptedFile() {
		return decryptedFile;
	}

	public void setVerificationStatus(SingleVerificationStatus status) {
		this.status = status;
	}

	public SingleVerificationStatus getVerificationStatus() {
		return status;
	}

	public void setSignatureInfos(List<SignatureInfo> signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public List<SignatureInfo> getSignatureInfos() {
		return signatureInfo;
	}

	public void setSignatureFile(File signatureFile) {
		this.signatureFile = signatureFile;
	}

	public File getSignatureFile() {
		return signatureFile;
	}
}
