package pl.pelritec.procertum.smime;

import java.util.List;
import java.util.Properties;

/**
 * Domyślna implementacja SMimeGenerationParams
 */
public class DefaultSMimeGenerationParams implements SMimeGenerationParams {

	public static final String DEFAULT_SUBJECT = "Urzędowe poświadczenie odbioru";
	public static final String DEFAULT_CONTENT_TYPE = "text/plain";
	
	
	private String text;
	private String sender;
	private String subject;
	private String recipient;
	/**
	 * Only the field initializer sets this default; no constructor takes a content type, so
	 * setContentType is the only way to change it.
	 */
	private String contentType = DEFAULT_CONTENT_TYPE;
	private List<Attachment> attachments;
	
	public DefaultSMimeGenerationParams(String text, String recipient) {
		// A null sender is allowed and is stored as is; only text and recipient are required.
		this(text, recipient, null, DEFAULT_SUBJECT);
	}

	/**
	 * Konstruktor.
	 * @param text - tekst wiadomości
	 * @param recipient - odbiorca
	 * @param sender - nadawca
	 */
	public DefaultSMimeGenerationParams(String text, String recipient, String sender) {
		this(text, recipient, sender, DEFAULT_SUBJECT);
	}
	
	/**
	 * Konstruktor.
	 * @param text - tekst wiadomości
	 * @param recipient - odbiorca
	 * @param sender - nadawca
	 * @param subject - temat wiadomości
	 */
	public DefaultSMimeGenerationParams(String text, String recipient, String sender, String subject) {
		// Text and recipient are checked only here and in the Properties constructor; the setters
		// accept null without any check.
		if ( null == text ) {
			throw new IllegalArgumentException("text is null");
		}
		this.text = text;
		
		if ( null == recipient ) {
			throw new IllegalArgumentException("recipient is null");
		}
		this.recipient = recipient;
		
		this.sender = sender;
		
		// A null subject falls back to DEFAULT_SUBJECT, while an empty string is kept as given.
		if ( null == subject ) {
			this.subject = DEFAULT_SUBJECT;
		} else {
			this.subject = subject;
		}
	}
	
	/**
	 * Konstruktor
	 * @param properties - obiekt Properties, który zawiera następujące pola:<br>
	 * 'sender' - nadawca<br>
	 * 'recipient' - adresat (wymagane)
	 * 'subject' - temat (opcjonalne, domyślnie: Urzędowe poświadczenie
	 * odbioru)
	 * 'text' - tekst (wymagane)
	 * 
	 * @throws IllegalArgumentException -  wyjątek rzucany, gdy nie zdefiniowano wartości niektórych wymaganych pól.  
	 */
	public DefaultSMimeGenerationParams(Properties properties) {
		
		// Reads the keys "text", "sender", "recipient" and "subject"; a missing text or recipient
		// throws IllegalArgumentException before any later key is read.
		this.text = properties.getProperty("text");
		if ( null == text ) {
			throw new IllegalArgumentException("text is not set");
		}
		
		this.sender = properties.getProperty("sender");
		
		this.recipient = properties.getProperty("recipient");
		if ( null == recipient ) {
			throw new IllegalArgumentException("recipient is not set");
		}
		
		// An absent "subject" key gives the default subject, matching the four-argument
		// constructor.
		this.subject = properties.getProperty("subject");
		if ( null == subject ) {
			this.subject = DEFAULT_SUBJECT;
		}
		
	}
	
	
	
	@Override
	public String getSender() {
		return sender;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	@Override
	public void setSender(String sender) {
		this.sender = sender;
	}

	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getRecipient() {
		return recipient;
	}

	@Override
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	@Override
	public List<Attachment> getAttachments() {
		// Stays null until setAttachments is called, because no constructor initializes the list.
		return attachments;
	}

	@Override
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	@Override
	public String getText() {
		return text;
	}
	
	@Override
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
