package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents an EncryptedData CMS content object.
 * 
 * <p>
 * The EncryptedData type is identified by the cms_encryptedData ObjectID. The content held in an
 * EncryptedData instance is only accessible as plain bytes, kept in an EncryptedContentInfo.
 * </p>
 *
 * @see iaik.cms.EncryptedContentInfo
 * @see Content
 */
public class EncryptedData extends EncryptedDataStream implements Content {

	/**
	 * Create a new instance.
	 */
	protected EncryptedData() {
		// -1 means no block processing unless toASN1Object(int) is given a positive size.
		blockSize_ = -1;
	}

	/**
	 * Create a new instance from the given ASN.1 structure. The structure should be of type EncryptedData.
	 * 
	 * @param asn1Structure the ASN.1 structure to create this instance from.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public EncryptedData(ASN1Object asn1Structure) throws CMSParsingException {
		this();
		decode(asn1Structure);
	}

	/**
	 * Create a new instance from the given type and data.
	 * 
	 * @param type the type of the content.
	 * @param content the content data.
	 */
	public EncryptedData(ObjectID type, byte[] content) {
		this();
		encryptedContentInfo_ = new EncryptedContentInfo(type, content);
	}

	/**
	 * Create a new instance from the given encrypted content info.
	 * 
	 * @param content the encrypted content info.
	 */
	public EncryptedData(EncryptedContentInfo content) {
		this();
		encryptedContentInfo_ = content;
	}

	/**
	 * Create a new instance from the given input stream. The input stream should contain a DER encoded EncryptedData.
	 * 
	 * @param input contains the DER encoded EncryptedData to create this instance from.
	 * @exception IOException if an I/O error occurs while reading from input.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public EncryptedData(InputStream input) throws IOException, CMSParsingException {
		this();
		decode(input);
	}

	/**
	 * Create a new instance of content type Data from the given data.
	 * 
	 * @param encoded the data that will be stored in the EncryptedData.
	 */
	public EncryptedData(byte[] encoded) {
		this(ObjectID.cms_data, encoded);
	}

	/**
	 * ASN.1 decode this encrypted data structure from the given ASN.1 object.
	 * 
	 * @param asn1Structure the ASN.1 structure to be decoded.
	 * @exception CMSParsingException If the given ASN.1 structure could not have been parsed correctly.
	 */
	public void decode(ASN1Object asn1Structure) throws CMSParsingException {
		try {
			// The structure is re-encoded and parsed as a stream so that both decode paths share
			// the stream parser.
			decode(new ByteArrayInputStream(DerCoder.encode(asn1Structure)));
		}
		catch (Exception ex) {
			throw new CMSParsingException(ex.getMessage());
		}
	}

	/**
	 * Decode an EncryptedData object from the given input stream. The input stream should contain an ASN.1 structure of
	 * type EncryptedData.
	 * 
	 * @param input The input stream that holds the DER encoded EncryptedData structure to create this instance from.
	 * @exception IOException if an I/O error occurs while reading from input.
	 * @exception CMSParsingException If the stream does not contain a DER encoded EncryptedData structure.
	 */
	public void decode(InputStream input) throws IOException, CMSParsingException {
		if (!(input instanceof DerInputStream)) {
			input = new DerInputStream(input);
		}

		DerInputStream derIn = ((DerInputStream) input).readSequence();
		DerInputStream signedDataStream = null;

		// tag 6: OBJECT IDENTIFIER, i.e. wrapped in a ContentInfo
		if (derIn.nextTag() == 6) {
			if (!derIn.readObjectID().equals(ObjectID.cms_encryptedData)) {
				throw new CMSParsingException("Content type not EncryptedData!");
			}
			signedDataStream = derIn.readContextSpecific().readSequence();
		}
		else {
			signedDataStream = derIn;
		}

		version_ = signedDataStream.readInteger().intValue();
		encryptedContentInfo_ = new EncryptedContentInfo();
		// Decoding goes through the stream parser, which leaves the stream at the first field
		// after EncryptedContentInfo.
		encryptedContentInfo_.decode(signedDataStream);
		if (signedDataStream.nextIsContextSpecific()) {
			try {
				// unprotectedAttrs is the only optional field after encryptedContentInfo and has
				// to carry tag [1]; any other context tag is rejected.
				int tag = signedDataStream.readContextSpecific(17);
				if (tag == 1) {
					unprotectedAttrs_ = CMSAttributes.toAttributes(DerCoder.decode(signedDataStream));
				}
				else {
					throw new CMSParsingException("Invalid tag for unprotected attributes: " + tag);
				} 
			}
			catch (CodingException ex) {
				throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
			}
		}
		
		// The end-of-contents octets are read only when the provider version is at least 3.16;
		// older versions are assumed to consume them elsewhere.
		if (Utils.getIaikProviderVersion() >= 3.16) {
		  // read the end-of-contents octets
		  signedDataStream.readEOC();
		}
	}

	/**
	 * Get the (ciphertext) content.
	 * 
	 * @return The encrypted content.
	 */
	public byte[] getContent() {
		// The cast relies on encryptedContentInfo_ always being an EncryptedContentInfo, which
		// every constructor and decode here ensures.
		return ((EncryptedContentInfo) encryptedContentInfo_).getContent();
	}

	/**
	 * Get the ASN.1 encoded representation of this object.
	 * 
	 * @exception CMSException if an error occurs during encoding.
	 * @return the DER encoded object.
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
	 * This method is not supported in this class.
	 * 
	 * @param input has no effect.
	 * @exception RuntimeException if this method is invoked.
	 */
	public void setInputStream(InputStream input) {
		throw new RuntimeException("Method not supported!");
	}

	/**
	 * Convert this object to its ASN.1 representation with the given block size.
	 * 
	 * @param blockSize the block size to be used when encoding the ciphertext content or -1 for no block processing.
	 * @exception CMSException if an error occurs during encoding.
	 */
	protected ASN1Object toASN1Object(int blockSize) throws CMSException {
		if (blockSize <= 0) {
			// A size of 0 or less falls back to the instance block size, which is -1 unless it was
			// changed elsewhere.
			blockSize = blockSize_;
		}

		// The block size is passed on so that the inner content is chunked in step with this
		// sequence's length mode.
		encryptedContentInfo_.setBlockSize(blockSize);
		// enable indefinite length
		SEQUENCE sq = new SEQUENCE(blockSize > 0);

		sq.addComponent(new INTEGER(version_));
		sq.addComponent(encryptedContentInfo_.toASN1Object());

		try {
			if ((unprotectedAttrs_ != null) && (unprotectedAttrs_.length > 0)) {
				ASN1Object attrSet = ASN.createSetOf(unprotectedAttrs_);
				// implicitly tagged [1]
				sq.addComponent(new CON_SPEC(1, attrSet, true));
			}
		}
		catch (Exception ex) {
			throw new CMSException("Error encoding unprotected attributes: " + ex.getMessage());
		}

		return sq;
	}

}
