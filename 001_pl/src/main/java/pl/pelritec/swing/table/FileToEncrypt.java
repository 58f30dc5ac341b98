package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;

/**
 * Klasa opisująca plik przeznaczony do zaszyfrowania
 */
public class FileToEncrypt extends FileToProcess {
	/**
	 * Computes a SHA-1 digest of the whole file at construction, so creating one reads the entire
	 * file.
	 */
	private static final Logger log = LoggerFactory.getLogger(FileToEncrypt.class);
	private byte[] sha1Hash;
	private List<X509Certificate> recipientsCertificates;
	private EnvelopeFormat cipherDataFormat;
	private EnvelopeType cipherType;
	private File envelopeFile;
	private File cryptogramFile;
	private boolean encrypted;
	private List<SignatureInfo> signatureInfo;
	private File signatureFile;

	/**
	 * Konstruktor
	 * 
	 * @exception FileNotFoundException
	 *                - plik nie znaleziony
	 * @exception IOException
	 *                - błędy operacji wejścia/wyjścia
	 * @exception PKIException
	 *                - błąd biblioteki PKI
	 * @param pathname
	 *            nazwa ścieżki
	 */
	public FileToEncrypt(String pathname)
			throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException {
		super(pathname);
		setStatus(bundle.getString("FileToEncrypt.toEncrypt"));
		log.debug("Liczenie skrótu z pliku: " + pathname + "...");
		// The stream is handed to Digest and not closed here.
		byte[] sha1Hash = Digest.digest(new FileInputStream(pathname), "SHA1");
		log.debug("Liczenie skrótu z pliku: " + pathname + " zakończone");
		this.sha1Hash = sha1Hash;
	}

	/**
	 * Konstruktor
	 * 
	 * @param f
	 *            plik
	 * @exception FileNotFoundException
	 *                - plik nie znaleziony
	 * @exception IOException
	 *                - błędy operacji wejścia/wyjścia
	 * @exception PKIException
	 *                - błąd biblioteki PKI
	 */
	public FileToEncrypt(File f)
			throws FileNotFoundException, IOException, PKIException, NoSuchAlgorithmException {
		this(f.getPath());
	}

	/**
	 * Zwraca listę certyfikatów odbiorców
	 * 
	 * @return certyfikaty odbiorców
	 */
	public List<X509Certificate> getRecipientsCertificates() {
		return recipientsCertificates;
	}

	/**
	 * Ustawia certyfikaty odbiorcy
	 * 
	 * @param recipientsCertificates
	 *            certyfikaty odbiorcy
	 */
	public void setRecipientsCertificates(List<X509Certificate> recipientsCertificates) {
		this.recipientsCertificates = recipientsCertificates;
	}

	public byte[] getSha1Hash() {
		return sha1Hash;
	}

	public void setSha1Hash(byte[] sha1Hash) {
		this.sha1Hash = sha1Hash;
	}

	public File getEnvelopeFile() {
		return envelopeFile;
	}

	public void setEnvelopeFile(File envelopeFile) {
		this.envelopeFile = envelopeFile;
	}

	public File getCryptogramFile() {
		return cryptogramFile;
	}

	public void setCryptogramFile(File cryptogramFile) {
		this.cryptogramFile = cryptogramFile;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	/**
	 * Ustawia format koperty
	 * 
	 * @param cryptogramDataFormat
	 *            format koperty
	 * @see EnvelopeFormat
	 */
	public void setEnvelopeFormat(EnvelopeFormat cryptogramDataFormat) {
		this.cipherDataFormat = cryptogramDataFormat;
	}

	/**
	 * Zwraca format koperty
	 * 
	 * @return format koperty
	 * @see EnvelopeFormat
	 */
	public EnvelopeFormat getEnvelopeFormat() {
		return cipherDataFormat;
	}

	/**
	 * Ustawia typ koperty
	 * 
	 * @param cipherType
	 *            typ koperty
	 * @see EnvelopeType
	 */
	public void setEnvelopeType(EnvelopeType cipherType) {
		this.cipherType = cipherType;
	}

	/**
	 * Zwraca typ koperty
	 * 
	 * @return typ koperty
	 * @see EnvelopeType
	 */
	public EnvelopeType getEnvelopeType() {
		return cipherType;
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
