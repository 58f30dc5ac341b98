package pl.pelritec.procertum.smime;

import java.util.List;

/**
 * Interfejs dla parametrów do generacji poświadczenia S/MIME
 */
public interface SMimeGenerationParams {

	/**
	 * Zapisuje w obiekcie tekst wiadomości.
	 * @param text tekst
	 */
	public void setText(String text);

	/**
	 * Pobiera z obiektu tekst wiadomości.
	 * @return tekst
	 */
	public String getText();

	/**
	 * Zapisuje w obiekcie temat wiadomosci.
	 * @param subject temat
	 */
	public void setSubject(String subject);

	/**
	 * Pobiera z obiektu temat wiadomosci.
	 * @return subject temat
	 */
	public String getSubject();

	/**
	 * Zapisuje w obiekcie nadawcę.
	 * @param sender nadawca
	 */
	public void setSender(String sender);

	/**
	 * Pobiera z obiektu nadawcę.
	 * @return sender nadawca
	 */
	public String getSender();

	/**
	 * Zapisuje w obiekcie odbiorcę.
	 * @param recipient odbiorca
	 */
	public void setRecipient(String recipient);

	/**
	 * Pobiera z obiektu odbiorcę.
	 * @return recipient odbiorca
	 */
	public String getRecipient();

	/**
	 * Zapisuje w obiekcie listę załączników.
	 * @param attachments załączniki
	 */
	public void setAttachments(List<Attachment> attachments);

	/**
	 * Pobiera z obiektu listę załączników.
	 * @return attachments załączniki
	 */
	public List<Attachment> getAttachments();

	/**
	 * Zapisuje w obiekcie rodzaj treści wiadomości.
	 * @param contentType rodzaj treści wiadomości
	 */
	public void setContentType(String contentType);
	
	/**
	 * Pobiera z obiektu rodzaj treści wiadomości.
	 * @return contentType rodzaj treści wiadomości
	 */
	public String getContentType();
}
