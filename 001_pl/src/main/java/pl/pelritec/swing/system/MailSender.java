package pl.pelritec.swing.system;

import com.sun.jna.WString;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.swing.system.mappings.NativeUtils;

/**
 * Komponent umożliwiający wysłanie emaila z ewentualnymi załącznikami za pomocą domyślnej aplikacji pocztowej w Windowsie.
 * Przykład użycia:
 * <pre>
 * MailSender ms = new MailSender();
 * if (ms.isSupported())
 * 		ms.mail(new String[] { file1, file2});
 * </pre>
 */
public class MailSender {
	/** Zasób komunikatów i etykiet */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");
	private static final Logger log = LoggerFactory.getLogger(MailSender.class);
	/**
	 * Czy komponent jest obsługiwany na aktualnej platformie
	 * @return true jeśli komponent jest obsługiwany, false w przeciwnym razie
	 */
	public boolean isSupported() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Wysyła maila z załącznikami. Temat i tekst wiadomości tworzone są
	 * z tekstów zasobu oraz nazw plików załączników.
	 */
	public void mail(String[] attachments) {
		StringBuilder subject = new StringBuilder(bundle.getString("MailSender.subject")).append(" ");
		for (String file : attachments) {
			subject.append(new File(file).getName()).append(" ");
		}
		StringBuilder note = new StringBuilder(bundle.getString("MailSender.note")).append(SystemUtils.LINE_SEPARATOR);
		for (String file : attachments) {
			note.append(new File(file).getName()).append(SystemUtils.LINE_SEPARATOR);
		}
		mail(subject.toString(), note.toString(), attachments);
	}
	
	
	/**
	 * Wysyła maila z załącznikami
	 * @param subject temat maila
	 * @param note tekst maila
	 * @param attachments lista załączników - wymagane są ścieżki bezwzględne
	 */
	public void mail(String subject, String note, String[] attachments) {
		if (attachments == null) {
			attachments	= new String[0];
		}
		
		subject = StringUtils.trimToEmpty(subject);
		note	= StringUtils.trimToEmpty(note);
		
		// Runs before any native call, so one relative path rejects the whole send and nothing is
		// sent.
		checkAttachments(attachments);
		
		WString[] wAttachments = new WString[attachments.length];
		for (int i = 0; i < wAttachments.length; ++i) {
			wAttachments[i] = new WString(attachments[i]);
		}
		
		// The count passed must match the array length. A non-zero result is only logged, not
		// thrown.
		int result = NativeUtils.INSTANCE.SendEmail(new WString(subject), new WString(note), wAttachments, attachments.length);
		
		if (result != 0) {
			log.warn("Wystąpił błąd podczas wysyłania e-mail. Kod błędu {}", result);
		}
	}
	
	/**
	 * Sprawdza czy atachmenty są ścieżkami do plików z atrybutem absolutne. Jeżeli nie to rzuca wyjątek
	 * 
	 * @param attachments atachmenty do checka
	 */
	private void checkAttachments(String[] attachments) throws IllegalArgumentException {
		for (String filename : attachments) {
			File file = new File(filename);
			if (!file.isAbsolute())
				throw new IllegalArgumentException("Attachment must be absolute paths");
		}
	}
}
