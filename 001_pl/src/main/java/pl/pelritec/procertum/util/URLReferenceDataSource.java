/*
 * Wraps a URL as the data source of a signature reference, carrying a reference URI or a reference
 * ID depending on the constructor used, plus an optional SignatureType. Elements-to-sign and a
 * binary flag can be set afterwards. The static supportsProtocol checks decide whether a scheme is
 * ftp, http or https.
 */
package pl.pelritec.procertum.util;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;

import javax.activation.URLDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class URLReferenceDataSource extends URLDataSource implements ReferenceDataSource {

	/**
	 * Must stay in ascending order because supportsProtocol uses Arrays.binarySearch; matching is
	 * case-sensitive, so "HTTP" is rejected.
	 */
	private static final String[] supportedProtocols = new String[] {"ftp", "http", "https"};
	
	public static boolean supportsProtocol(String protocol) {
		return Arrays.binarySearch(supportedProtocols, protocol) >= 0;
	}
	
	public static boolean supportsProtocol(URI uri) {
		// A relative URI has no scheme and is reported unsupported instead of being searched.
		if(null == uri.getScheme()) {
			return false;
		}
		return Arrays.binarySearch(supportedProtocols, uri.getScheme()) >= 0;
	}

	/**
	 * Set only by the id-based constructors; the URI-based ones leave it null, and referenceURI
	 * stays null in the reverse case.
	 */
	private String referenceID;
	
	private String referenceURI;
	
	private SignatureType signatureType;
	
	private String elementsToSign;
	
	private boolean binary;
	
	public URLReferenceDataSource(URL url, String referenceURI)
	{
		this(url, referenceURI, null);
	}
	
	public URLReferenceDataSource(URL url, String referenceURI, SignatureType signatureType)
	{
		super(url);
		// The null check comes after super(url) because the superclass call has to be the first
		// statement.
		if(null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		if(null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}
		this.referenceURI = referenceURI;
		this.signatureType = signatureType;
	}
	
	public URLReferenceDataSource(String id, URL url)
	{
		this(id, url, null);
	}
	
	public URLReferenceDataSource(String id, URL url, SignatureType signatureType) {
		super(url);
		if(null == id) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}
		if(null == url) {
			throw new IllegalArgumentException("Parameter url is null");
		}
		this.referenceID = id;
		this.signatureType = signatureType;
	}

	public Type getType() {
		return ReferenceDataSource.Type.URLDataSource;
	}
	
	public String getReferenceURI() {
		return this.referenceURI;
	}

	public String getReferenceID() {
		return this.referenceID;
	}

	public SignatureType getSignatureType() {
		return this.signatureType;
	}

	public void setElementsToSign(String elementsToSign) {
		this.elementsToSign = elementsToSign;
	}

	public String getElementsToSign() {
		return this.elementsToSign;
	}

	public void setBinary(boolean isBinary) {
		this.binary = isBinary;
	}

	public boolean isBinary() {
		return this.binary;
	}
}
