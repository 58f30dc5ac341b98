/*
 * Holds the verification outcome for one certificate as three linked flags plus an optional error
 * text, and turns them into a single message through toString. The flag setters keep the flags
 * coupled. toString reads them in a fixed order: success first, then incomplete, then negative. So
 * the text depends on which setter ran last. Labels come from the shared Bundle resource.
 */
package pl.pelritec.swing.table;

import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class SingleVerificationStatus {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * A new status starts as incomplete, neither successful nor negative.
	 */
	private boolean verifiedSuccessfully = false;
	private boolean verifiedNegatively   = false;
	private boolean verifiedIncomplete   = true;
	private String errorMessage;



	private X509Certificate certificate;


	/**
	 * @param certificate certyfikat, nie może być null
	 */
	public SingleVerificationStatus(final X509Certificate certificate) {
		// Only the constructor rejects a null certificate; setCertificate stores whatever it is
		// given.
		if( certificate == null)
			throw new IllegalArgumentException("certificate can't be null");

		this.certificate = certificate;
	}





	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(final String message) {
		// The message must not be null, because it is trimmed before being stored.
		this.errorMessage = message.trim();
	}

	public boolean isVerifiedSuccessfully() {
		return this.verifiedSuccessfully;
	}

	/**
	 * Each of the three setters rewrites the other two flags, so the last setter called wins.
	 */
	public void setVerifiedSuccessfully(final boolean verifiedSuccessfully) {
		this.verifiedSuccessfully = verifiedSuccessfully;
		// Clearing success sets both incomplete and negative to true, and toString then reports
		// incomplete, since it checks that flag before the negative one.
		this.verifiedIncomplete = !this.verifiedSuccessfully;
		this.verifiedNegatively = !this.verifiedSuccessfully;
	}

	public boolean isVerifiedNegatively() {
		return this.verifiedNegatively;
	}

	public void setVerifiedNegatively(final boolean verifiedNegatively) {
		this.verifiedNegatively = verifiedNegatively;
		this.verifiedIncomplete = !this.verifiedNegatively;
		this.verifiedSuccessfully = false;
	}

	public boolean isVerifiedIncomplete() {
		return this.verifiedIncomplete;
	}

	public void setVerifiedIncomplete(final boolean verifiedIncomplete) {
		this.verifiedIncomplete = verifiedIncomplete;
		this.verifiedNegatively = !this.verifiedIncomplete;
		this.verifiedSuccessfully = false;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public void setCertificate(final X509Certificate certificate) {
		this.certificate = certificate;
	}





	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		//użytkownik
		sb.append( bundle.getString("Certyfikat") + ": " + CertificateInfoUtil.getSubjectFriendlyName(this.certificate));

		//wynik weryfikacji
		sb.append( " - ");
		// Example: after setVerifiedNegatively(true), success and incomplete are both false, so
		// the negative label is appended.
		if(this.isVerifiedSuccessfully())
			sb.append( bundle.getString("pozytywnie zweryfikowany" ));
		else if(this.isVerifiedIncomplete())
			sb.append( bundle.getString("niekompletnie zweryfikowany"));
		else
			sb.append( bundle.getString("negatywnie zweryfikowany"));

		//komunikat błędów jeśli istnieje
		if( !StringUtils.isBlank(this.errorMessage))
			sb.append("\n\n").append( this.getErrorMessage());

		return sb.toString();
	}

}
