/*
 * Carries details read from a signed MIME message: signer certificates, sender and recipient
 * addresses, and subject, with plain getters and setters that store references as given.
 */
package pl.pelritec.procertum.smime;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;

/**
 * Klasa z informacja o podpisanej wiadomosci mime.
 */
public class SMimeInfo {
	
	/**
	 * Starts as an empty list, so getSigners never returns null unless setSigners is given null.
	 */
	private List<X509Certificate> signers = new ArrayList<X509Certificate>();
	private Address[] from;
	private Address[] recipients;
	private String subject;
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public Address[] getRecipients() {
		return recipients;
	}
	
	public void setRecipients(Address[] recipients) {
		this.recipients = recipients;
	}
	
	public Address[] getFrom() {
		return from;
	}
	
	public void setFrom(Address[] from) {
		this.from = from;
	}
	
	public List<X509Certificate> getSigners() {
		return signers;
	}
	
	public void setSigners(List<X509Certificate> signers) {
		this.signers = signers;
	}
}
