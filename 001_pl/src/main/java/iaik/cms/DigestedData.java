package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Class <code>DigestedData</code> represents SMIME/CMS Digested-data content
 * type.
 * 
 * <pre>
 * DigestedData ::= SEQUENCE {
 *     version CMSVersion,
 *     digestAlgorithm DigestAlgorithmIdentifier,
 *     encapContentInfo EncapsulatedContentInfo,
 *     digest Digest
 * }
 * </pre>
 * 
 * When creating and using a DigestedData object within the CMS processing, note
 * that this object stores the expected digest of the referenced content. If
 * this DigestedData object is created from parsing some DER encoded object, its
 * contained digest will be stored in the internal digest.
 * 
 * 
 */
public class DigestedData extends DigestedDataStream
  implements
    Content {

  /**
   * The encapsulated content.
   */
  private byte[] content;

  /**
   * Creates an empty <code>DigestedData</code> object.
   */
  protected DigestedData() {
    // -1 means no block size was chosen, so toASN1Object falls back to a non-chunked encoding
    // unless the caller passes a positive size.
    super();
    this.blockSize_ = -1;
  }

  /**
   * Creates a <code>DigestedData</code> object from a given ASN.1 structure.
   * 
   * @param contentInfo
   *          the ASN.1 structure representing this Digested-data content.
   * 
   * @exception CMSParsingException
   *              if the given ASN.1 structure is not well formatted.
   */
  public DigestedData(final ASN1Object contentInfo)
    throws CMSParsingException {
    this(contentInfo, null);
  }

  /**
   * Creates a <code>DigestedData</code> object from a given ASN.1 structure.
   * 
   * @param contentInfo
   *          the ASN.1 structure representing this Digested-data content.
   * @param provider
   *          the security provider to be used for computing or verifying the
   *          digest of this data object
   * 
   * @exception CMSParsingException
   *              if the given ASN.1 structure is not well formatted.
   */
  public DigestedData(final ASN1Object contentInfo, final SecurityProvider provider)
    throws CMSParsingException {
    this();
    this.securityProvider_ = provider;
    decode(contentInfo);
  }

  /**
   * Creates a DigestedData object with the given values for explicit mode.
   * 
   * @param contentType
   *          the content type of this DigestedData object.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param contentDigest
   *          the digest value of the content to verify this DigestedData
   *          object.
   */
  public DigestedData(final ObjectID contentType,
                      final AlgorithmID digestAlgorithm,
                      final byte[] contentDigest) {
    this();
    // This constructor always uses explicit mode: the content is not carried, and the given digest
    // becomes the value encoded as the digest field.
    this.mode_ = 2;
    this.contentType_ = contentType;
    this.encapContentInfo_ = new EncapsulatedContentInfo(contentType);
    this.digestAlgorithm_ = digestAlgorithm;
    this.digest = contentDigest;
    // Any content type other than plain data raises the version to 2; for plain data the inherited
    // default version is kept.
    if (!this.contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 2;
    }
  }

  /**
   * Creates a DigestedData object with the given values for the specified mode.
   * 
   * @param contentType
   *          the content type of this CMS object.
   * @param content
   *          the content to be digested.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param mode
   *          if implicit mode (1), then the content will be included in the
   *          encapsulated content info; otherwise, if explicit mode (2) is
   *          chosen, it is not.
   * 
   * @exception CMSException
   *              if computing the digest fails.
   * @exception NullPointerException
   *              if the given digest algorithm is null.
   * @exception IllegalArgumentException
   *              if an invalid mode is specified.
   */
  public DigestedData(final ObjectID contentType,
                      final byte[] content,
                      final AlgorithmID digestAlgorithm,
                      final int mode)
    throws CMSException {
    this(contentType, content, digestAlgorithm, mode, null);
  }

  /**
   * Creates a DigestedData object with the given values for the specified mode.
   * 
   * @param contentType
   *          the content type of this CMS object.
   * @param content
   *          the content to be digested.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param mode
   *          if implicit mode (1), then the content will be included in the
   *          encapsulated content info; otherwise, if explicit mode (2) is
   *          chosen, it is not.
   * @param provider
   *          the security provider to be used for computing or verifying the
   *          digest of this data object
   * 
   * @exception CMSException
   *              if computing the digest fails.
   * @exception NullPointerException
   *              if the given digest algorithm is null.
   * @exception IllegalArgumentException
   *              if an invalid mode is specified.
   */
  public DigestedData(final ObjectID contentType,
                      final byte[] content,
                      final AlgorithmID digestAlgorithm,
                      final int mode,
                      final SecurityProvider provider)
    throws CMSException {
    this();
    // The algorithm is checked before anything else, because it is cloned and used for hashing
    // further down.
    if (digestAlgorithm == null) {
      throw new NullPointerException("No digestAlgorithm specified!");
    }

    // Only 1 (implicit) and 2 (explicit) are valid; the check runs before any field is set, so a
    // rejected call leaves nothing half built.
    if ((mode != 1) && (mode != 2)) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode +
                                         "! Expected " +
                                         1 + " (implicit) or " +
                                         2 + " (explicit)");
    }
    this.securityProvider_ = provider;
    this.contentType_ = contentType;
    this.mode_ = mode;
    this.content = content;
    if (!this.contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 2;
    }

    if (this.mode_ == 1) {
      // In implicit mode the encapsulated content info carries the content; in explicit mode it
      // holds only the content type.
      this.encapContentInfo_ = new EncapsulatedContentInfo(content, this.contentType_);
    }
    else {
      this.encapContentInfo_ = new EncapsulatedContentInfo(this.contentType_);
    }
    // The algorithm is cloned so later changes to the caller's object do not alter what gets
    // encoded.
    this.digestAlgorithm_ = (AlgorithmID)digestAlgorithm.clone();

    // compute digest.
    try {
      // With false the computed hash is stored as the digest that gets encoded; a null content
      // makes this fail with a CMSException.
      setupMessageDigest(this.digestAlgorithm_, false);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Creates a <code>DigestedData</code> object by parsing the input stream.
   * 
   * @param inStream
   *          the input stream with the DER encoded DigestedData object.
   * 
   * @exception IOException
   *              if reading of data from the stream fails.
   * @exception CMSParsingException
   *              if the given input stream does not conform to ASN.1 syntax of
   *              a SMIME/CMS digested-data content type.
   */
  public DigestedData(final InputStream inStream)
    throws IOException,
      CMSParsingException {
    this(inStream, null);
  }

  /**
   * Creates a <code>DigestedData</code> object by parsing the input stream.
   * 
   * @param inStream
   *          the input stream with the DER encoded DigestedData object.
   * @param provider
   *          the security provider to be used for computing or verifying the
   *          digest of this data object
   * 
   * @exception IOException
   *              if reading of data from the stream fails.
   * @exception CMSParsingException
   *              if the given input stream does not conform to ASN.1 syntax of
   *              a SMIME/CMS digested-data content type.
   */
  public DigestedData(final InputStream inStream, final SecurityProvider provider)
    throws IOException,
      CMSParsingException {
    this();
    this.securityProvider_ = provider;
    decode(inStream);
  }

  /**
   * Creates a DigestedData object with the given content and digests.
   * 
   * @param content
   *          the content of this CMS object.
   * @param digestAlgorithm
   *          the digest algorithm.
   * 
   * @exception NoSuchAlgorithmException
   *              if the content cannot be digested by the given digest
   *              algorithm.
   */
  public DigestedData(final byte[] content, final AlgorithmID digestAlgorithm)
    throws NoSuchAlgorithmException {
    this(content, digestAlgorithm, null);
  }

  /**
   * Creates a DigestedData object with the given content in the given mode.
   * 
   * @param content
   *          the content of this CMS object.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param mode
   *          implicit (1) or explicit (2) mode.
   * 
   * @exception CMSException
   *              if computing the digest fails.
   * @exception NullPointerException
   *              if the given digest algorithm is null.
   */
  public DigestedData(final byte[] content, final AlgorithmID digestAlgorithm, final int mode)
    throws CMSException {
    this(ObjectID.cms_data, content, digestAlgorithm, mode);
  }

  /**
   * Creates a DigestedData object with the given content and digests.
   * 
   * @param content
   *          the content of this CMS object.
   * @param digestAlgorithm
   *          the digest algorithm.
   * @param provider
   *          the security provider to be used for computing or verifying the
   *          digest of this data object
   * 
   * @exception NoSuchAlgorithmException
   *              if the content cannot be digested by the given digest
   *              algorithm, or if an unknown digest algorithm is specified.
   */
  public DigestedData(final byte[] content,
                      final AlgorithmID digestAlgorithm,
                      final SecurityProvider provider)
    throws NoSuchAlgorithmException {
    this();
    this.securityProvider_ = provider;
    this.content = content;
    // Mode is fixed to explicit and the encapsulated content info stays unset, so toASN1Object
    // fails until one is provided.
    this.mode_ = 2; // set explicit!
    this.digestAlgorithm_ = digestAlgorithm;
    // With true the hash goes into contentDigest for comparison against an expected digest; the
    // digest field itself stays null.
    setupMessageDigest(digestAlgorithm, true);
  }

  /**
   * Parses this <code>DigestedData</code> object from an ASN.1 structure.
   * 
   * @param contentInfo
   *          the ASN.1 structure representing the DigestedData.
   * 
   * @exception CMSParsingException
   *              if the given ASN.1 structure does not conform to ASN.1 syntax
   *              of a SMIME/CMS digested-data content type.
   */
  public void decode(final ASN1Object contentInfo)
    throws CMSParsingException {
    // The ASN.1 form is re-encoded and parsed through the stream path, so both decode variants
    // share one set of checks.
    try {
      // create a fake input stream and call decode(InputStream)
      decode(new ByteArrayInputStream(DerCoder.encode(contentInfo)));
    }
    catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Parses this <code>DigestedData</code> object from an input stream.
   * 
   * @param in
   *          the input stream containing the DigestedData to be parsed.
   * 
   * @exception IOException
   *              if reading data from the input stream fails.
   * @exception CMSParsingException
   *              if the given ASN.1 structure does not conform to ASN.1 syntax
   *              of a SMIME/CMS digested-data content type.
   */
  public void decode(final InputStream in)
    throws IOException,
      CMSParsingException {

    DerInputStream derIn;
    if (in instanceof DerInputStream) {
      derIn = (DerInputStream)in;
    }
    else {
      derIn = new DerInputStream(in);
    }

    ObjectID contentType = null;

    // First must be ContentInfo (SEQUENCE).
    derIn = derIn.readSequence();

    // Tag 6 means the input begins with a ContentInfo (type OID followed by [0]); otherwise the
    // outer SEQUENCE already is the DigestedData body.
    int tag = derIn.nextTag();
    // 6 = OBJECT IDENTIFIER tag
    if (tag == 6) {
      // So we have ContentInfo
      contentType = derIn.readObjectID();

      if (!contentType.equals(ObjectID.cms_digestedData)) {
        throw new CMSParsingException("Content type not DigestedData!");
      }

      // The context specific must follow.
      derIn = derIn.readContextSpecific();

      // And the version - now we are only interested in the DigestedData structure.
      // So read now sequenced.
      derIn = derIn.readSequence();
    }

    // read version.
    this.version_ = derIn.readInteger().intValue();

    // Read the digest algorithm.
    this.digestAlgorithm_ = new AlgorithmID(derIn);

    // Read the encapsulated content info.
    this.encapContentInfo_ = new EncapsulatedContentInfo(derIn);
    // The content type is taken from the encapsulated info, not from the outer ContentInfo OID,
    // which is only checked to be digestedData.
    this.contentType_ = this.encapContentInfo_.getContentType();

    // Check if the content is included.
    if (!this.encapContentInfo_.hasContent()) {
      // If not, it was detached -> explicit mode.
      this.mode_ = 2;

    }
    else {
      // Implicit.
      this.content = ((EncapsulatedContentInfo)this.encapContentInfo_).getContent();
      // When content is embedded, its hash goes into contentDigest so it can be checked against
      // the digest read below; the read digest is never overwritten by the hash.
      try {
        setupMessageDigest(this.digestAlgorithm_, true);
      }
      catch (NoSuchAlgorithmException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
    }

    // read the expected digest.
    this.digest = derIn.readOctetStringByteArray();

    // The end-of-contents read depends on provider version 3.16 or higher, unlike the 3.18
    // threshold used in Data.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      derIn.readEOC();
    }

  }

  /**
   * Get the content of the last DigestedData object that was sucessfully parsed
   * by one of the decode() methods or set via <code>setContent()</code> or set
   * with one of the constructors.
   * 
   * @return the content, or <code>null</code> if no content is set.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Get the digest data as DER encoded ASN.1 byte array.
   * 
   * @return the DigestedData object as DER encoded ASN.1 byte array.
   * 
   * @exception CMSException
   *              if the data could not be DER encoded.
   */
  public byte[] getEncoded()
    throws CMSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bos);
      return bos.toByteArray();
    }
    catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Get the content or an input stream to it.
   * 
   * @return the InputStream to the content.
   */
  public InputStream getInputStream() {
    if (this.content == null) {
      return null;
    }
    return new ByteArrayInputStream(this.content);
  }

  /**
   * Sets the content for this CMS object and computes its digest.
   * 
   * @param content
   *          the content of this CMS object.
   * @exception CMSException
   *              if the content can not be set.
   */
  public void setContent(final byte[] content)
    throws CMSException {
    this.content = content;

    if (this.content != null) {
      try {
        // A digest that is already present is treated as the expected value, so the new hash goes
        // into contentDigest; without one the hash becomes the digest itself.
        boolean explicitMode = (this.digest != null);

        setupMessageDigest(this.digestAlgorithm_, explicitMode);

        // The content is copied into the encapsulated info only when this object both produced the
        // digest and is in implicit mode; explicit objects stay detached.
        if (!explicitMode &&
            (this.mode_ == 1)) {
          // In implicit mode the content is carried in the encapsulated content info.
          if (this.encapContentInfo_ == null) {
            // An encapsulated info is created on demand because objects built from content and
            // algorithm alone have none.
            this.encapContentInfo_ = new EncapsulatedContentInfo(this.contentType_);
          }
          ((EncapsulatedContentInfo)this.encapContentInfo_).setContent(this.content);
        }

      }
      catch (NoSuchAlgorithmException ex) {
        throw new CMSException(ex.toString());
      }
    }
  }

  /**
   * Internally used method to compute the digest of the content of this
   * DigestedData object.
   * 
   * @param digestAlgorithm
   *          the digest algorithm identification.
   * @param explicitMode
   *          if true, the computed digest is stored for verification against
   *          the expected digest; otherwise it is stored as the digest of this
   *          object.
   * 
   * @exception NoSuchAlgorithmException
   *              if the given digest algorithm is not implemented or if no
   *              content is set.
   */
  protected void setupMessageDigest(final AlgorithmID digestAlgorithm, final boolean explicitMode)
    throws NoSuchAlgorithmException {

    // use the configured provider, or the default one.
    SecurityProvider secProvider = securityProvider_;
    // A null provider falls back to the global default provider at each call, so a later change to
    // the default affects later digests.
    if (secProvider == null) {
      secProvider = SecurityProvider.getSecurityProvider();
    }

    // Null content is reported as NoSuchAlgorithmException so callers need only handle the one
    // checked exception.
    if (this.content == null) {
      // Something is wrong - no content, no digesting.
      throw new NoSuchAlgorithmException("No content to digest!");
    }

    if (explicitMode) {
      // store in the contentDigest field.
      this.contentDigest = secProvider.getHash(digestAlgorithm, this.content);
    }
    else {
      // store in the digest field.
      this.digest = secProvider.getHash(digestAlgorithm, this.content);
    }
  }

  /**
   * Create the ASN.1 description of the DigestedData object using the given
   * block size.
   * 
   * @param blockSize
   *          the block size for the encoding; if &lt;= 0 the block size of this
   *          object is used.
   * @return the DigestedData object as ASN.1 structure.
   * @exception CMSException
   *              if the ASN.1 structure of the DigestedData object is not
   *              completely created.
   */
  protected ASN1Object toASN1Object(int blockSize)
    throws CMSException {
    if (this.digestAlgorithm_ == null) {
      throw new CMSException("No digest algorithm set!");
    }

    if (this.encapContentInfo_ == null) {
      throw new CMSException("No content info set!");
    }

    // A non-positive argument falls back to the object's own block size; if that is also
    // non-positive the encoding stays definite-length.
    if (blockSize <= 0) {
      blockSize = this.blockSize_;
    }

    // The block size is passed to the encapsulated info, so its own settings are overwritten each
    // time this object is encoded.
    this.encapContentInfo_.setBlockSize(blockSize);

    // A positive block size turns on indefinite-length encoding for the outer SEQUENCE, matching
    // the chunked content inside it.
    SEQUENCE digestedData = new SEQUENCE((blockSize > 0));

    digestedData.addComponent(new INTEGER(this.version_));
    digestedData.addComponent(this.digestAlgorithm_.toASN1Object());
    digestedData.addComponent(this.encapContentInfo_.toASN1Object());
    // A null digest goes straight into the OCTET_STRING, so encoding a detached object before its
    // digest is set depends on how OCTET_STRING handles null.
    digestedData.addComponent(new OCTET_STRING(this.digest));

    return digestedData;
  }

  /**
   * Get the digested data as human readable string.
   * 
   * @param verbose
   *          if true, then also some encoded content of the digested data
   *          structure will be included in the returned String.
   * @return a String representation of the contents of the digested data
   *         object.
   */
  public String toString(final boolean verbose) {

    StringBuffer result = new StringBuffer();

    result.append("Version: " + this.version_ + "\n");
    result.append("DigestAlgorithm: ");
    if (this.digestAlgorithm_ != null) {
      result.append(this.digestAlgorithm_.getName());
    }
    result.append("\n");
    result.append("EncapsulatedContentInfo: {\n");
    if (this.encapContentInfo_ != null) {
      Utils.printIndented(this.encapContentInfo_.toString(verbose), true, result);
    }
    result.append("\n}\n");

    result.append("Digest: ");
    if (this.digest != null) {
      result.append(Util.toString(this.digest));
    }

    return result.toString();
  }
}
