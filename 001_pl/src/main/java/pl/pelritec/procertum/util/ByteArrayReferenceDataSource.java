/*
 * Holds data to be signed fully in memory, through JavaMail's ByteArrayDataSource with no content
 * type, together with how a signature refers to it: either a reference URI or a reference ID, plus
 * an optional SignatureType, a string naming elements to sign and a binary flag. Constructors take
 * either data then a reference URI, or a reference ID then data; each shorter form delegates with
 * a null SignatureType.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.util.ByteArrayDataSource;

import pl.pelritec.procertum.xades.SignatureType;

public class ByteArrayReferenceDataSource extends ByteArrayDataSource implements ReferenceDataSource {

	/**
	 * Set only by the URI constructors; the ID constructors leave it null, and likewise
	 * referenceID stays null after a URI constructor.
	 */
	private String referenceURI = null;

	private String referenceID = null;

	private SignatureType signatureType;

	private String elementsToSign;

	/**
	 * Defaults to true; only setBinary changes it.
	 */
	private boolean binary = true;

	public ByteArrayReferenceDataSource(InputStream in, String referenceURI) throws IOException {
		this(in, referenceURI, null);
	}

	public ByteArrayReferenceDataSource(InputStream in, String referenceURI, SignatureType signatureType) throws IOException {
		super(in, null);
		if (null == in) {
			throw new IllegalArgumentException("Parameter stream is null");
		}

		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}

		this.referenceURI = referenceURI;

		this.signatureType = signatureType;
	}

	public ByteArrayReferenceDataSource(byte[] bytes, String referenceURI) {
		this(bytes, referenceURI, null);
	}

	public ByteArrayReferenceDataSource(byte[] bytes, String referenceURI, SignatureType signatureType) {
		super(bytes, null);
		// Validation covers only the data and the reference argument; a null SignatureType is
		// accepted.
		if (null == bytes) {
			throw new IllegalArgumentException("Parameter buffer is null");
		}

		if (null == referenceURI) {
			throw new IllegalArgumentException("Parameter referenceURI is null");
		}

		this.referenceURI = referenceURI;

		this.signatureType = signatureType;
	}

	public ByteArrayReferenceDataSource(String refID, InputStream in) throws IOException {
		this(refID, in, null);
	}

	public ByteArrayReferenceDataSource(String refID, InputStream in, SignatureType signatureType) throws IOException {
		super(in, null);

		if (null == refID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}

		if (null == in) {
			throw new IllegalArgumentException("Parameter stream is null");
		}

		referenceID = refID;
		this.signatureType = signatureType;

	}

	public ByteArrayReferenceDataSource(String refID, byte[] bytes) {
		this(refID, bytes, null);
	}

	public ByteArrayReferenceDataSource(String refID, byte[] bytes, SignatureType signatureType) {
		super(bytes, null);
		if (null == refID) {
			throw new IllegalArgumentException("Parameter referenceID is null");
		}

		if (null == bytes) {
			throw new IllegalArgumentException("Parameter buffer is null");
		}

		referenceID = refID;
		this.signatureType = signatureType;

	}

	public ByteArrayReferenceDataSource(InputStream in) throws IOException {
		// Uses an empty string as reference ID, so the ID null check passes and referenceURI stays
		// null.
		this("", in);
	}

	public ByteArrayReferenceDataSource(byte[] bytes) throws IOException {
		this("", bytes);
	}

	/**
	 * Constant tag identifying this as the byte-array kind of ReferenceDataSource, whatever
	 * constructor was used.
	 */
	public Type getType() {
		return ReferenceDataSource.Type.ByteArrayDataSource;
	}

	public String getReferenceID() {
		return referenceID;
	}

	public String getReferenceURI() {
		return referenceURI;
	}

	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Stored without checks; stays null until set.
	 */
	public void setElementsToSign(String elementsToSign) {
		this.elementsToSign = elementsToSign;
	}

	public String getElementsToSign() {
		return elementsToSign;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public boolean isBinary() {
		return this.binary;
	}
}
