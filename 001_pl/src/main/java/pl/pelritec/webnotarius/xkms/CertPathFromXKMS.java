/*
 * Holds the result of an XKMS certificate validation: the certificate chain returned by the
 * service, and whether XKMS judged the certificate qualified (quality QCP or QCPPLUS).
 */
package pl.pelritec.webnotarius.xkms;

import java.security.cert.X509Certificate;
import java.util.List;

public class CertPathFromXKMS {
	private List<X509Certificate> certs;
	private boolean isQualified;

	public CertPathFromXKMS(boolean isQualified, List<X509Certificate> certs) {
		this.isQualified = isQualified;
		this.certs = certs;
	}

	public List<X509Certificate> getCerts() {
		return certs;
	}

	public void setCerts(List<X509Certificate> certs) {
		this.certs = certs;
	}

	public boolean isIsQualified() {
		return isQualified;
	}

	public void setIsQualified(boolean isQualified) {
		this.isQualified = isQualified;
	}
}
