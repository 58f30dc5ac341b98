package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class represents the CMS EncryptedContentInfo structure. It is used to hold the ciphertext
 * of encrypted data in memory.
 */
public class EncryptedContentInfo extends EncryptedContentInfoStream {

	/**
	 * The encrypted content.
	 */
	private byte[] content;

	/**
	 * Create a new empty instance without block size.
	 */
	protected EncryptedContentInfo() {
		// -1 means no block processing, so toASN1Object emits a definite-length SEQUENCE and one
		// OCTET STRING.
		blockSize_ = -1;
	}

	/**
	 * Create a new instance from the given ASN.1 structure. The structure should be of type EncryptedContentInfo.
	 *
	 * @param asn1Structure The ASN.1 structure of a EncryptedContentInfo to create this instance from. It should consist of a
	 *                      sequence with the ObjectID of the content type, the algorithm identifier for the
	 *                      encryption algorithm and optionally the encrypted data.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public EncryptedContentInfo(ASN1Object asn1Structure) throws CMSParsingException {
		this();
		decode(asn1Structure);
	}

	/**
	 * Create a new instance from the given type, and encryption algorithm identifier.
	 *
	 * @param contentType                the type of the (unencrypted) content.
	 * @param contentEncryptionAlgorithm the algorithm used for encrypting the content.
	 */
	public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentEncryptionAlgorithm) {
		this();
		this.contentType_ = contentType;
		this.contentEncryptionAlgorithm_ = contentEncryptionAlgorithm;
	}

	/**
	 * Create a new instance from the given type and content.
	 *
	 * @param contentType the type of the (unencrypted) content.
	 * @param content     the content; it is copied.
	 */
	public EncryptedContentInfo(ObjectID contentType, byte[] content) {
		// load defaults
		this();
		// check and store
		if (content != null) {
			// The array is cloned so that later changes to the caller's array do not alter the
			// stored content.
			this.content = (byte[]) content.clone();
		}
		this.contentType_ = contentType;
	}

	/**
	 * Create a new instance from the given input stream. The input stream should contain a DER encoded
	 * EncryptedContentInfo.
	 *
	 * @param input The input stream that holds the DER encoded EncryptedContentInfo to create this instance from.
	 * @exception IOException         If an IOException occurs while reading from the given stream.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public EncryptedContentInfo(InputStream input) throws IOException, CMSParsingException {
		// load defaults
		this();
		// and decode
		decode(input);
	}

	/**
	 * Decode an EncryptedContentInfo instance from the given ASN.1 structure. The structure should be a sequence with
	 * the ObjectID of the content type, the algorithm identifier for the encryption algorithm and
	 * optionally the encrypted data.
	 *
	 * @param asn1Structure The ASN.1 structure to be decoded.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public void decode(ASN1Object asn1Structure) throws CMSParsingException {
		if (asn1Structure == null) {
			throw new CMSParsingException("Cannot decode a null object!");
		}

		if (!asn1Structure.isA(ASN.SEQUENCE)) {
			throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid ASN.1 type " + asn1Structure.getAsnType() + ". Expected SEQUENCE!");
		}

		try {
			int componentCount = asn1Structure.countComponents();
			// EncryptedContentInfo has two mandatory fields, contentType and
			// contentEncryptionAlgorithm, plus an optional [0] encryptedContent, so only 2 or 3
			// components are valid.
			if ((componentCount < 2) || (componentCount > 3)) {
				throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid number of components (" + componentCount + ")");
			}

			// contentType
			ASN1Object component = asn1Structure.getComponentAt(0);
			if (!component.isA(ASN.ObjectID)) {
				throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentType component " + component.getAsnType() + ". Expected ObjectID!");
			}
			this.contentType_ = (ObjectID) component;

			// contentEncryption
			component = asn1Structure.getComponentAt(1);
			if (!component.isA(ASN.SEQUENCE)) {
				throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid contentEncryptionAlgorithm component " + component.getAsnType() + ". Expected ObjectID!");
			}
			this.contentEncryptionAlgorithm_ = new AlgorithmID(component);

			if (componentCount == 3) {
				component = asn1Structure.getComponentAt(2);
				if (!component.isA(ASN.CON_SPEC)) {
					throw new CMSParsingException("Error parsing EncrypedContentInfo: Invalid encryptedContent component " + component.getAsnType() + ". Expected ConSpec!");
				}
				((CON_SPEC) component).forceImplicitlyTagged(ASN.OCTET_STRING);
				// getWholeValue joins the value even when it arrives as a constructed, chunked
				// OCTET STRING.
				content = ((OCTET_STRING) component.getValue()).getWholeValue();
				// content present
				fakeLength_ = 1;
			}
			else {
				// no content present
				fakeLength_ = 2;
			}
		}
		catch (CodingException ex) {
			throw new CMSParsingException("Error parsing EncrypedContentInfo: " + ex.toString());
		}
		catch (IOException ex) {
			throw new CMSParsingException("Error parsing encrypted content: " + ex.toString());
		}
	}

	/**
	 * Decode the content from a DerInputStream.
	 *
	 * @param derIn DerInputStream to decode from.
	 * @exception IOException If the content could not have been decoded correctly.
	 */
	void decodeContent(DerInputStream derIn) throws IOException, CMSParsingException {
		// -1 from nextTag means the stream has no more components, so the optional
		// encryptedContent is absent.
		if (derIn.nextTag() != -1) { //encrypted content present?
			int tag = derIn.readContextSpecific(4);
			// Only context tag [0] is valid for encryptedContent; any other tag is treated as a
			// parse error.
			if (tag != 0) {
				throw new IOException("Error parsing encrypted content!");
			}
			//decode encrypted content
			try {
				content = ((OCTET_STRING) DerCoder.decode(derIn)).getWholeValue();
			}
			catch (CodingException ex) {
				throw new CMSParsingException("Error parsing content: " + ex.toString());
			}

			fakeLength_ = 1;
		}
		else {
			fakeLength_ = 2;
		}
	}

	/**
	 * Get the encrypted content.
	 *
	 * @return the encrypted content.
	 */
	public byte[] getContent() {
		// The internal array is returned without copying, so a caller who changes it changes the
		// stored content too.
		return content;
	}

	/**
	 * Get the ASN.1 encoded representation of this object.
	 *
	 * @return the ASN.1 encoded representation of this object.
	 * @throws CMSException if errors occur during ASN.1 encoding.
	 */
	public byte[] getEncoded() throws CMSException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), out);
			return out.toByteArray();
		}
		catch (IOException ex) {
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * Return an input stream to read the content from. If no content is set, this
	 * method will return <tt>null</tt>.
	 *
	 * @return an input stream to read the content from or <tt>null</tt> if no content is set.
	 */
	public InputStream getInputStream() {
		byte[] content = getContent();
		if (content != null) {
			return new ByteArrayInputStream(content);
		}
		return null;
	}

	/**
	 * Check whether this object holds a content.
	 *
	 * @return <tt>true</tt> if this instance holds some content, <tt>false</tt> otherwise.
	 */
	public boolean hasContent() {
		return content != null;
	}

	/**
	 * @param content The content to set; it is copied.
	 */
	public void setContent(byte[] content) {
		if (content == null) {
			this.content = null;
		}
		else {
			this.content = (byte[]) content.clone();
		}
	}

	/**
	 * Read the content from the given input stream.
	 *
	 * @param input The input stream to read the content from.
	 */
	public void setInputStream(InputStream input) {
		try {
			// available() is only a sizing hint; with 0 or less the buffer starts at 2048 bytes
			// and grows as the stream is copied to its end.
			int streamSize = input.available();
			ByteArrayOutputStream out = new ByteArrayOutputStream((streamSize > 0) ? streamSize : 2048);
			Util.copyStream(input, out, null);
			this.content = out.toByteArray();
		}
		catch (Exception ex) {
			// Any read failure is wrapped unchecked because this setter declares no checked
			// exceptions.
			throw new CMSRuntimeException("Error reading data: " + ex.toString());
		}
	}

	/**
	 * Setup this EncryptedContentInfo for cipher/decipher operations from a given algorithm ID, the content
	 * encryption key and the algorithm parameters. A content already set is processed with the cipher.
	 *
	 * @param encryptionAlgorithm       the algorithm ID of the content encryption algorithm.
	 * @param key                       the symmetric key to be used for the content encryption.
	 * @param contentEncryptionParam    the algorithm parameters for content encryption.
	 * @exception NoSuchAlgorithmException         if the given encryption algorithm is not supported.
	 * @exception InvalidKeyException              if the given key is invalid.
	 * @exception InvalidAlgorithmParameterException if the given algorithm parameters are invalid.
	 */
	public void setupCipher(AlgorithmID encryptionAlgorithm, Key key, AlgorithmParameters contentEncryptionParam) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(encryptionAlgorithm, key, contentEncryptionParam);

		// and actually encrypt if we already have the plaintext
		if ((cipher_ != null) && (content != null)) {
			try {
				// Replaces the content with its ciphertext; cipher_ has to be a
				// ByteArrayCipherEngine here, or the cast throws.
				content = ((ByteArrayCipherEngine) cipher_).cipher(content);
			}
			catch (CMSCryptoException ex) {
				// Cipher failures are reported as InvalidAlgorithmParameterException so the
				// declared exception set stays unchanged.
				throw new InvalidAlgorithmParameterException(ex.getMessage());
			}
		}
	}

	/**
	 * Setup this EncryptedContentInfo for cipher/decipher operations from a given algorithm ID, the content
	 * encryption key and the algorithm parameter specification. A content already set is processed with the cipher.
	 *
	 * @param encryptionAlgorithm       the algorithm ID of the content encryption algorithm.
	 * @param key                       the symmetric key to be used for the content encryption.
	 * @param contentEncryptionParam    the algorithm parameter specification for content encryption.
	 * @exception NoSuchAlgorithmException         if the given encryption algorithm is not supported.
	 * @exception InvalidKeyException              if the given key is invalid.
	 * @exception InvalidAlgorithmParameterException if the given algorithm parameters are invalid.
	 */
	public void setupCipher(AlgorithmID encryptionAlgorithm, Key key, AlgorithmParameterSpec contentEncryptionParam) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(encryptionAlgorithm, key, contentEncryptionParam);

		// and actually encrypt if we already have the plaintext
		if ((cipher_ != null) && (content != null)) {
			try {
				content = ((ByteArrayCipherEngine) cipher_).cipher(content);
			}
			catch (CMSCryptoException ex) {
				throw new InvalidAlgorithmParameterException(ex.getMessage());
			}
		}
	}

	/**
	 * Setup this EncryptedContentInfo for cipher/decipher operations from the given content encryption key.
	 *
	 * @param contentEncryptionKey   the symmetric key to be used for the content encryption.
	 * @param contentEncryptionParam the algorithm paramters to be used for encrypting the content.
	 * @exception NoSuchAlgorithmException         if the given encryption algorithm is not supported.
	 * @exception InvalidKeyException              if the given key is invalid.
	 * @exception InvalidAlgorithmParameterException if the given algorithm parameters are invalid.
	 */
	public void setupCipher(Key contentEncryptionKey, AlgorithmParameters contentEncryptionParam) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(contentEncryptionKey, contentEncryptionParam);
		
		// and actually encrypt if we already have the plaintext
		if (content != null) {
			try {
				content = ((ByteArrayCipherEngine) cipher_).cipher(content);
			}
			catch (CMSCryptoException ex) {
				throw new InvalidAlgorithmParameterException(ex.getMessage());
			}
		}

	}

	/**
	 * Setup this EncryptedContentInfo for cipher/decipher operations from the given content encryption key.
	 *
	 * @param contentEncryptionKey   the symmetric key to be used for the content encryption.
	 * @param contentEncryptionParam the algorithm paramters to be used for encrypting the content.
	 * @exception NoSuchAlgorithmException         if the given encryption algorithm is not supported.
	 * @exception InvalidKeyException              if the given key is invalid.
	 * @exception InvalidAlgorithmParameterException if the given algorithm parameters are invalid.
	 */
	public void setupCipher(Key contentEncryptionKey, AlgorithmParameterSpec contentEncryptionParam) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
		super.setupCipher(contentEncryptionKey, contentEncryptionParam);
		
		// and actually encrypt if we already have the plaintext
		if (cipher_ != null) {
			if (content != null) {
				try {
					content = ((ByteArrayCipherEngine) cipher_).cipher(content);
				}
				catch (CMSCryptoException ex) {
					throw new InvalidAlgorithmParameterException(ex.getMessage());
				}
			}
		}

	}

	
	/**
	 * Get the ASN.1 encoded representation of this object.
	 *
	 * @return the ASN.1 encoded representation of this object.
	 * @exception CMSException if an error occurs during encoding.
	 */
	public ASN1Object toASN1Object() throws CMSException {
		if (contentEncryptionAlgorithm_ == null) {
			throw new CMSException("contentEncryptionAlgorithm field not set!");
		}
		// A positive block size switches to indefinite-length encoding; the [0] wrapper below
		// follows the sequence's length mode so both agree.
		SEQUENCE sq = new SEQUENCE(blockSize_ > 0);
		sq.addComponent(contentType_);
		sq.addComponent(contentEncryptionAlgorithm_.toASN1Object());
		// fakeLength_ 2, set when decoding found no content, suppresses the content field even if
		// content was set later.
		if (fakeLength_ != 2) {
			// add the encrypted content, if any
			if ((content != null) && (content.length > 0)) {
				ASN1Object encryptedContent = null;
				if (blockSize_ > 0) {
					// With a block size the ciphertext is written as a constructed OCTET STRING in
					// chunks of blockSize_ bytes; for example 1000 bytes with blockSize_ 256 give
					// chunks of 256, 256, 256 and 232.
					encryptedContent = new OCTET_STRING(new ByteArrayInputStream(content), blockSize_);
				}
				else {
					encryptedContent = new OCTET_STRING(content);
				}
				ASN1Object conSpec = new CON_SPEC(0, encryptedContent, true);
				conSpec.setIndefiniteLength(sq.indefiniteLength());
				sq.addComponent(conSpec);
			}
		}
		return sq;
	}

	/**
	 * Get a string representation of this object.
	 *
	 * @return a string representation of this object.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Throws a NullPointerException if contentType_ was never set.
		sb.append("ContentType: " + contentType_.getName() + "\n");
		sb.append("ContentEncryptionAlgorithm: " + contentEncryptionAlgorithm_ + "\n");
		sb.append("Content: ");
		if (content != null) {
			sb.append(content.length + " bytes");
		}
		return sb.toString();
	}

}
