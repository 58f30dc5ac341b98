package pl.pelritec.procertum.smime;

import iaik.smime.SignedContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Interfejs usługi PKI SMimeService zawierającej operacje wykonywane 
 * na poświadczeniach S/MIME.
 */
public interface UniSMime {

	/**
	 * Generuje z parametrów poświadczenie S/MIME podpisane przez nadawcę.
	 * @param params parametry
	 * @param signingCert certyfikat nadawcy
	 * @param key klucz podpisu nadawcy
	 * @param output zapis
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws MessagingException
	 * @throws IOException
	 */
	public void generateSMime(SMimeGenerationParams params, X509Certificate signingCert, 
			PrivateKey key, OutputStream output) throws NoSuchAlgorithmException, 
			CertificateException, MessagingException, IOException;
	
	/**
	 * Generuje z parametrów poświadczenie S/MIME podpisane przez nadawcę i odbiorców.
	 * @param params parametry
	 * @param signingCert certyfikat nadawcy
	 * @param key klucz podpisu nadawcy
	 * @param receipientCerts certyfikaty odbiorców
	 * @param output zapis
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws MessagingException 
	 * @throws IOException
	 */
	public void generateSMime(SMimeGenerationParams params, X509Certificate signingCert, 
			PrivateKey key, List<X509Certificate> receipientCerts, OutputStream output) 
			throws NoSuchAlgorithmException, MessagingException, CertificateException, IOException;
	
	/**
	 * Generuje z parametrów poświadczenie S/MIME.
	 * @param params parametry
	 * @param signingCert certyfikat nadawcy
	 * @param key klucz podpisu nadawcy
	 * @param output zapis
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws MessagingException 
	 * @throws IOException
	 */
	public void generate(SMimeGenerationParams params, X509Certificate signingCert, 
			PrivateKey key, OutputStream output) throws NoSuchAlgorithmException, 
			CertificateException, MessagingException, IOException;
	/**
	 * Generuje z parametrów wiadomość MIME.
	 * @param params parametry
	 * @param output zapis
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws MessagingException 
	 * @throws IOException
	 */
	public void generateMime(SMimeGenerationParams params, OutputStream output) throws NoSuchAlgorithmException, CertificateException, MessagingException, IOException;
	
	/**
	 * Podpisuje wiadomość MIME.
	 * 
	 * @param input wejście, definiuje wiadomość MIME
	 * @param signingCert podpisujący certyfikat
	 * @param key klucz prywatny
	 * @param output wyjście (wiadomość po operacji)
	 */
	public void generateSMimeFromMime(InputStream input, X509Certificate signingCert, 
			PrivateKey key, OutputStream output) throws NoSuchAlgorithmException,
			CertificateException, IOException, MessagingException, PKIException;
	/**
	 * Podpisuje wiadomość MIME.
	 * 
	 * @param input wejście, definiuje wiadomość MIME
	 * 
	 * @param signingCert podpisujący certyfikat
	 * @param key klucz prywatny
	 * @param receiptCerts certyfikaty odbiorców
	 * @param output wyjście (wiadomość po operacji)
	 */
	public void generateSMimeFromMime(InputStream input, X509Certificate signingCert, 
			PrivateKey key, List<X509Certificate> receiptCerts, OutputStream output) throws NoSuchAlgorithmException,
			CertificateException, IOException, MessagingException, PKIException;
	
	/**
	 * Podpisuje wiadomość MIME.
	 * 
	 * @param input plik z wiadomością MIME
	 * @param signingCert podpisujący certyfikat
	 * @param key klucz prywatny
	 * @param output wyjście (wiadomość po operacji)
	 */
	public void generateSMimeFromMime(File input, X509Certificate signingCert, 
			PrivateKey key, OutputStream output) throws NoSuchAlgorithmException,
			CertificateException, IOException, MessagingException, PKIException;
	/**
	 * Podpisuje wiadomość MIME.
	 * 
	 * @param input plik z wiadomością MIME
	 * @param signingCert podpisujący certyfikat
	 * @param key klucz prywatny
	 * @param receiptCerts certyfikat odbiorców
	 * @param output wyjście (wiadomość po operacji)
	 */
	public void generateSMimeFromMime(File input, X509Certificate signingCert, 
			PrivateKey key, List<X509Certificate> receiptCerts, OutputStream output) throws NoSuchAlgorithmException,
			CertificateException, IOException, MessagingException, PKIException;
	
	/**
	 * Pobiera z poświadczenia informacje.
	 * @param input strumień poświadczenia.
	 * @return informacja o poświadczeniu
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	public SMimeInfo getSMimeInfo(InputStream input) throws MessagingException, IOException;
	
	/**
	 * Pobiera z poświadczenia informacje.
	 * @param f plik poświadczenia.
	 * @return informacja o poświadczeniu
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	public SMimeInfo getSMimeInfo(File f) throws MessagingException, IOException;
	
	/**
	 * Weryfikuje poświadczenie S/MIME.
	 * @param input strumień poświadczenia.
	 * @throws MessagingException 
	 * @throws IOException 
	 */
	public void verifySMime(InputStream input) throws MessagingException, IOException;
	
	/**
	 * Dodaje do MimeMessage podpis.
	 * @param message {@link MimeMessage}
	 * @param pk   {@link PrivateKey}
	 * @param cert {@link X509Certificate}
	 * @throws MessagingException
	 * @throws CertificateEncodingException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws PKIException
	 */
	public SignedContent signContent(MimeMessage message, PrivateKey pk, X509Certificate cert) throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException, PKIException;
	
}
