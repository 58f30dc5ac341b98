package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The AuthEnvelopedData content type.
 *
 *
 *
 * @see RecipientInfo
 * @see AuthEnvelopedDataStream
 */
public class AuthEnvelopedData extends AuthEnvelopedDataStream implements Content {

	/**
	 * Protected constructor.
	 */
	protected AuthEnvelopedData() {
		// A blockSize of -1 marks that no block size is known yet; every constructor chains here,
		// so all instances start from this state.
		blockSize=-1;
	}

	/**
	 * Constructor with input data.
	 *
	 * @param asn1EnvelopedData the input data
	 * @throws CMSParsingException if parsing the input data fails
	 */
	public AuthEnvelopedData (ASN1Object asn1EnvelopedData) throws CMSParsingException{
		this(asn1EnvelopedData, null);
	}

	/**
	 * Constructor with input data and used security provider.
	 *
	 * @param asn1EnvelopedData the input data
	 * @param provider the security provider
	 * @throws CMSParsingException if parsing the input data fails
	 */
	public AuthEnvelopedData (ASN1Object asn1EnvelopedData, SecurityProvider provider) throws CMSParsingException{
		this();
		securityProvider=provider;
		// The provider is assigned before decoding so that any EncryptedContentInfo built while
		// parsing picks it up.
		decode(asn1EnvelopedData);
	}

	/**
	 * Create a enveloped data from the given data. Uses default security provider.
	 * @param contentType the type of the content
	 * @param content the content
	 * @param contentAlgorithm the encryption algorithm
	 * @param keyType type of content encryption key
	 */
	public AuthEnvelopedData (ObjectID contentType, byte [] content, AlgorithmID contentAlgorithm, int keyType){
		this(contentType, content, contentAlgorithm, keyType, null);
	}

	/**
	 * Create a enveloped data from the given data. Uses default security provider.
	 * @param contentType the type of the content
	 * @param content the content
	 * @param contentAlgorithm the encryption algorithm
	 */
	public AuthEnvelopedData (ObjectID contentType, byte [] content, AlgorithmID contentAlgorithm){
		this(contentType, content, contentAlgorithm, -1);
	}

	/**
	 * Create a enveloped data from the given data.
	 * @param contentType the type of the content
	 * @param content the content
	 * @param contentAlgorithm the encryption algorithm
	 * @param provider the security provider to use or null for default security provider
	 * @param keyType type of content encryption key
	 */
	public AuthEnvelopedData (ObjectID contentType, byte [] content, AlgorithmID contentAlgorithm, int keyType,
			SecurityProvider provider){
		this();
		securityProvider=provider;
		this.keyType = keyType;
		this.contentEncryptionAlgorithm=contentAlgorithm;

		// The content is held in memory, so its length is known up front and recorded as
		// inputLength below.
		encryptedContentInfo = new EncryptedContentInfo(contentType, content);
		encryptedContentInfo.setSecurityProvider(securityProvider);
		// Authenticated encryption must be switched on before any encryption happens, or the
		// content would be encrypted without a MAC.
		encryptedContentInfo.setAuthenticatedEncryption(true);
		inputLength = content.length;
	}

	/**
	 * Constructor with the specified input stream.
	 *
	 * @param inputStream the input stream
	 * @throws CMSParsingException if the stream cannot be parsed
	 * @throws IOException if there is some other kind of malformed data
	 */
	public AuthEnvelopedData (InputStream inputStream) throws CMSParsingException, IOException{
		this(inputStream, null);
	}

	/**
	 * Constructor with the specified input stream and used security provider.
	 *
	 * @param input the input stream of data
	 * @param provider the security provider to use
	 * @throws CMSParsingException if the stream cannot be parsed
	 * @throws IOException if there is some other kind of malformed data
	 */
	public AuthEnvelopedData (InputStream input, SecurityProvider provider) throws CMSParsingException, IOException {
		this();
		this.securityProvider = provider;
		decode(input);
	}

	  /**
	   * Uses default security provider.
	   * @param data the data
	   * @param contentEncryptionAlgorithm the encryption algorithm
	   */
	  public AuthEnvelopedData (byte[] data, AlgorithmID contentEncryptionAlgorithm) {
	    this(ObjectID.cms_data, data, contentEncryptionAlgorithm);
	  }

	  /**
	   * Uses default security provider.
	   * @param data the data
	   * @param contentEncryptionAlgorithm the encryption algorithm
	   * @param keyType type of content encryption key
	   */
	  public AuthEnvelopedData (byte[] data, AlgorithmID contentEncryptionAlgorithm, int keyType) {
	    this(ObjectID.cms_data, data, contentEncryptionAlgorithm, keyType);
	  }

	  /**
	   * Use this constructor to create an AuthEnvelopedData
	   * with previously encrypted sensitive data.
	   * @param recipientInfos the array of recipient infos
	   * @param encryptedContentInfo the encrypted content info
	   */
	  public AuthEnvelopedData(RecipientInfo [] recipientInfos, EncryptedContentInfo encryptedContentInfo) {
	    this();
	    setRecipientInfos(recipientInfos);
	    this.encryptedContentInfo = encryptedContentInfo;
	    // Content encrypted earlier is still flagged as authenticated, so encoding writes the
	    // AuthEnvelopedData form; the algorithm is read back from it.
	    this.encryptedContentInfo.setAuthenticatedEncryption(true);
	    contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
	  }

	/**
	 * Decode the ASN1 object.
	 *
	 * @param asn1Object the ASN1Object to decode
	 * @throws CMSParsingException if parsing the ASN1 structure fails
	 */
	public void decode(ASN1Object asn1Object) throws CMSParsingException {
		try{
			// The object is re-encoded to DER and parsed through the stream decoder, so both input
			// forms share one parsing path; IO errors surface as CMSParsingException.
			decode(new ByteArrayInputStream(iaik.asn1.DerCoder.encode(asn1Object)));
		}catch(IOException ioe){
			throw new CMSParsingException(ioe.getMessage());
		}
	}

	/**
	 * Get the data object.
	 *
	 * @return the data object
	 */
	public byte[] getContent() {
		// The cast assumes encryptedContentInfo holds the non-stream EncryptedContentInfo, which
		// every constructor and parseContentInfo here create.
		return ((EncryptedContentInfo)encryptedContentInfo).getContent();
	}

	/**
	 * Get encoded representation of this AuthEnvelopedData object.
	 * @return the ASN.1 encoded bytes of this object
	 * @exception CMSException if ASN.1 encoding fails.
	 */
	public byte[] getEncoded() throws CMSException {
		try{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DerCoder.encodeTo(this.toASN1Object(), baos);
		return baos.toByteArray();
		}catch(IOException ioe){
			throw new CMSException(ioe.getMessage());
		}
	}

    /**
     * Parse the remaining content.
     *
     * @param der The DerInputStream to parse data from
     * @throws java.io.IOException if there is some kind of malformed data
     * @throws iaik.cms.CMSParsingException if there is some kind of malformed data
     */
    void parseContentInfo (DerInputStream der) throws IOException, CMSParsingException {
    	// A fresh EncryptedContentInfo gets the provider and the authenticated flag before decode,
    	// since decoding may set up the cipher.
    	encryptedContentInfo = new EncryptedContentInfo();
    	encryptedContentInfo.setSecurityProvider(securityProvider);
    	encryptedContentInfo.setAuthenticatedEncryption(true);
    	encryptedContentInfo.decode(der);
    	// The end of the encrypted content is signalled before reading the algorithm, so whatever
    	// follows in the stream can be parsed.
    	notifyEOF();
    	contentEncryptionAlgorithm=encryptedContentInfo.getContentEncryptionAlgorithm();
    }

	/**
     * Sets the input stream, from which the data get encrypted.
     *
     * @param input The inputstream.
     */
    public void setInputStream (InputStream input) {
    	// Only instances whose EncryptedContentInfo was set by a constructor or decode can take a
    	// content stream.
    	if (encryptedContentInfo == null) {
    		throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    	}
    	encryptedContentInfo.setInputStream(input);
    }

    // only positive key types are supported
    boolean isSupported(int keyType) {
    	// Zero and negative values, including the default -1, count as unsupported.
    	return keyType > 0;
    }
}
