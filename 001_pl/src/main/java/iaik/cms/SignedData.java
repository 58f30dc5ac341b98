package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * The SignedData is the implementation of the PKCS#7/CMS SignedData type.
 * This object is used for holding CMS structures of type signed data.
 */
public class SignedData extends SignedDataStream implements Content {

  /**
   * The content of this SignedData.
   */
  byte[] content;

  /**
   * The EncapsulatedContentInfo object of contentType_ and content.
   */
  private EncapsulatedContentInfo encapsulatedContent;


  /**
   * Default constructor.
   */
  protected SignedData() {
    super();
    // -1 marks that no block size or encoding is known yet; toASN1Object treats it as an unknown
    // content size.
    blockSize_ = -1;  // we have no encoding yet.
  }


  /**
   * Constructs a new SignedData object, initialized with the given
   * ASN.1 object. This is a shortcut for the constructor taking an
   * ASN.1 object without a SecurityProvider.
   *
   * @param asn1 the ASN.1 representation of the SignedData to create.
   * @exception CMSParsingException If the given ASN.1 does not represent
   *            valid SignedData data.
   */
  public SignedData(ASN1Object asn1) throws CMSParsingException {
    // A null provider makes digest computation fall back to the default SecurityProvider.
    this(asn1, null);
  }


  /**
   * Constructs a new SignedData object, initialized with the given
   * ASN.1 object and the given security provider.
   *
   * @param asn1 the ASN.1 representation of the SignedData to create.
   * @param securityProvider_ this content's security provider to use.
   * @exception CMSParsingException If the given ASN.1 does not represent
   *            valid SignedData data.
   */
  public SignedData(ASN1Object asn1, SecurityProvider securityProvider_)
    throws CMSParsingException {

    this();
    this.securityProvider_ = securityProvider_;
    // The provider must be set before decoding, because decoding already computes digests.
    decode(asn1);
  }


  /**
   * Creates an instance of this class and sets the given content type OID.
   */
  public SignedData(ObjectID contentType_) {
    super(contentType_);
    blockSize_ = -1;  // we have no encoding yet.
  }


  /**
   * Constructor for parsing of the content from the given input stream.
   *
   * @param in the stream to parse the data from.
   * @exception CMSParsingException If the given stream does not contain
   *              valid SignedData data.
   * @exception IOException On I/O errors reading from the input stream.
   */
  public SignedData(InputStream in) throws CMSParsingException, IOException {
    this(in, null);
  }


  /**
   * Constructor for parsing of the content from the given <code>InputStream</code>
   * and setting the specified <code>SecurityProvider</code>.
   *
   * @param in the stream to parse the data from.
   * @param securityProvider_ the <code>SecurityProvider</code> for this object to use.
   * @exception CMSParsingException If the given stream does not contain
   *              valid SignedData data.
   * @exception IOException On I/O errors reading from the input stream.
   */
  public SignedData(InputStream in, SecurityProvider securityProvider_)
    throws CMSParsingException, IOException {

    this();
    this.securityProvider_ = securityProvider_;
    decode(in);
  }


  /**
   * Create SignedData with the specified mode. The mode
   * must be either 1 (implicit) or 2 (explicit).
   *
   * @param content The byte encoded content.
   * @param mode_ The mode of this SignedData (either
   *             1 (implicit) or 2 (explicit)).
   */
  public SignedData(byte[] content, int mode_) {
    this();
    // 1 means the content is included (implicit); 2 means it is left out (explicit).
    if (mode_ != 1 && mode_ != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode_ +
                "! Expected " + 1 + " (implicit) or "
                + 2 + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode_;
    this.contentType_ = ObjectID.cms_data;
  }


  /**
   * Creates an instance of this class.
   *
   * @param content The content to be signed.
   * @param contentType_ The content type OID of the encapsulated data that
   *   will be signed.
   * @param mode_ The mode of this SignedData (either
   *             1 (implicit) or 2 (explicit)).
   */
  public SignedData(byte[] content, ObjectID contentType_, int mode_) {
    this();
    if (contentType_ == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    if (mode_ != 1 && mode_ != 2) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode_ +
                "! Expected " + 1 + " (implicit) or "
                + 2 + " (explicit)");
    }
    this.content = content;
    this.mode_ = mode_;
    this.contentType_ = contentType_;
    // Any content type other than cms_data sets version 3 here.
    if (!this.contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }


  /**
   * Add a set of digests preset with the given digest algorithms.
   *
   * @param content the byte encoded content.
   * @param algIDs <code>AlgorithmID</code> objects of of digest
   *      algorithms to add to this SignedData.
   * @exception NoSuchAlgorithmException If some of the digest algorithms
   *      is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] algIDs)
    throws NoSuchAlgorithmException {

    this(content, algIDs, null);
  }


  /**
   * Add a set of digests preset with the given digest algorithms.
   *
   * @param content the byte encoded content.
   * @param algIDs <code>AlgorithmID</code> objects of of digest
   *      algorithms to add to this SignedData.
   * @param securityProvider_ the <code>SecurityProvider</code> to use.
   * @exception NoSuchAlgorithmException If some of the digest algorithms
   *      is not supported.
   */
  public SignedData(byte[] content, AlgorithmID[] algIDs,
    SecurityProvider securityProvider_) throws NoSuchAlgorithmException {

    this();
    this.securityProvider_ = securityProvider_;
    this.content = content;
    // This constructor always uses mode 2, so the content is not included unless the mode is
    // changed.
    this.mode_ = 2;
    digestVector.addAlgorithms(algIDs);
    // Despite its name, this call computes the digests for the given algorithms over the content.
    updateVersion();
  }

  /**
   * Add the digest algorithm to this SignedData. This will also add
   * the corresponding digest if the content of this SignedData is
   * already known.
   *
   * @param algID Object ID of the digest algorithm.
   * @exception NoSuchAlgorithmException If the given digest algorithm is
   *            not supported.
   */
  public void addDigestAlgorithm(AlgorithmID algID)
    throws NoSuchAlgorithmException {

    // An algorithm already present is ignored, so its existing digest value is not recomputed.
    if (!digestVector.hasAlgorithm(algID)) {
      if (content != null) {
        SecurityProvider securityProvider__ = securityProvider_;
        if (securityProvider__ == null) {
          // Falls back to the process-wide provider when none was set on this object.
          securityProvider__ = SecurityProvider.getSecurityProvider();
        }
        byte[] digestValue = securityProvider__.getHash(algID, content);
        digestVector.addAlgorithmWithDigest(algID, digestValue);
      } else { // store digest algorithm, but without value.
        digestVector.addAlgorithm(algID);
      }
    }
  }


  /**
   * Add the specified SignerInfo to this SignedData instance.
   *
   * @param signerInfo The SignerInfo to add.
   * @exception NoSuchAlgorithmException If the signature algorithm of the added
   *   SignerInfo is not supported.
   */
  public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {

    try {
      // The content type must be set on the SignerInfo before its signature is computed below;
      // failures are reported through the declared NoSuchAlgorithmException.
      signerInfo.updateSignedAttribute(contentType_);
    } catch (CMSException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
    signerInfo.setContentSource(this);
    
    if (signerInfo.getSecurityProvider() == null) {
      // A signer without its own provider inherits this SignedData's provider.
      signerInfo.setSecurityProvider(securityProvider_);
    }
    
    AlgorithmID digestAlgId = signerInfo.getDigestAlgorithm();
    if (!digestVector.hasAlgorithm(digestAlgId)) {
      // add also digest module
      if ((content != null) && (signerInfo.getSignatureValue() == null)) {
        SecurityProvider securityProvider__ = securityProvider_;
        if (securityProvider__ == null) {
          securityProvider__ = SecurityProvider.getSecurityProvider();
        }
        byte[] digestValue = securityProvider__.getHash(digestAlgId, content);
        digestVector.addAlgorithmWithDigest(digestAlgId, digestValue);
      } else { // store digest algorithm, but without value.
        digestVector.addAlgorithm(digestAlgId);
      }
    }
    if (content != null) {
      // content is known, compute the signature value.
      try {
        // With known content the signature is computed at add time, so signers added before
        // setContent are not signed by this step.
        signerInfo.calculateSignature();
      } catch (CMSException e) {
        throw new NoSuchAlgorithmException(
            "Error computing signature value: " + e.toString());
      }
    }
    signerInfos_.addElement(signerInfo);
    // The version is only raised to 3, never lowered, when a version 3 signer is added.
    if (version_ < 3) {
      if (signerInfo.getVersion() == 3) {
        version_ = 3;
      }
    }
  }

  
  static Class algorithmIDClass;
  
  /**
   * Turns a missing class into an error, since the AlgorithmID class is needed for parsing.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Initializes an instance with data from an ASN.1 structure.
   *
   * @param asn1Object The ASN.1 encoded SignedData object.
   * @exception CMSParsingException If the given structure does not contain
   *            valid SignedData data.
   */
  public void decode(ASN1Object asn1Object) throws CMSParsingException {
    // Encode ASN.1 object, and re-decode again!
    try {
      // The ASN.1 object is encoded and then parsed again, so both decode paths share the same
      // stream parser.
      decode(new ByteArrayInputStream(DerCoder.encode(asn1Object)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }


  /**
   * Initializes an instance with data from an <code>InputStream</code>.
   *
   * @param in  The InputStream to parse.
   * @exception CMSParsingException  If the ASN.1 byte stream is not a valid
   *              SignedData type.
   * @exception IOException if an error occurs while reading from the
   *                         InputStream.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    // Make sure it's a DerInputStream
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }

    // Both a full ContentInfo wrapper and a bare SignedData SEQUENCE are accepted.
    DerInputStream derIn = ((DerInputStream) in).readSequence();
    // ContentInfo or SignedData? (tag 6: OBJECT IDENTIFIER)
    if (derIn.nextTag() == 6) {
      // ContentInfo: read OID & ContentSpecific Tag
      if (!derIn.readObjectID().equals(ObjectID.cms_signedData)) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      // The inner SignedData SEQUENCE inside the [0] wrapper is entered.
      derIn = derIn.readContextSpecific().readSequence();
    }

    // Kept so the superclass can continue reading the remaining fields after the content.
    thisObject_ = derIn;

    // read version number.
    version_ = derIn.readInteger().intValue();
    // read digest algorithm set:
    try {
      // The AlgorithmID class is looked up lazily once and cached in a static field.
      digestVector.addAlgorithms((AlgorithmID[])ASN.parseSequenceOf(
          DerCoder.decode(derIn), algorithmIDClass != null ? 
              algorithmIDClass : (algorithmIDClass = loadClass("iaik.asn1.structures.AlgorithmID"))));
    } catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms!");
    }

    // read Encapsulated Content:
    encapsulatedContent = new EncapsulatedContentInfo(derIn);
    contentType_ = encapsulatedContent.getContentType();

    if (!encapsulatedContent.hasContent()) {
      // detached signature.
      mode_ = 2;                        // we return no content.
      // With no encapsulated content, no digests are computed here; detached content must be
      // supplied later.
      notifyEOF();
    } else {
      // read content itself
      content = encapsulatedContent.getContent();
      try {
        // Digests are computed over the encapsulated content right after reading it.
        updateVersion();
      } catch (NoSuchAlgorithmException ex) {
        throw new CMSParsingException(ex.getMessage());
      }
      notifyEOF();
    }
  }


  /**
   * Returns the byte encoded data contained in this SignedData.
   * This method will also work if called more than one time.
   *
   * @return The byte array with the data or <code>null</code>
   *         if no content is available.
   *
   * @see #getInputStream
   */
  public byte[] getContent() {
    return content;
  }


  /**
   * Returns the DER encoding of this SignedData.
   *
   * @return The DER encoded SignedData.
   * @exception CMSException If the ASN.1 could not be composed.
   */
  public byte[] getEncoded() throws CMSException {

    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bout);
      return bout.toByteArray();
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }


  /**
   * Returns the encapsulated data of this SignedData.
   *
   * @return An <code>InputStream</code> where the encapsulated data can be read
   *         or <code>null</code> if no content is available.
   *
   * @see #getContent
   */
  public InputStream getInputStream() {

    // Returns null when there is no content, instead of an empty stream.
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  }


  /**
   * Sets the byte encoded data of this SignedData and updates the
   * digests of the digest algorithms already added to this SignedData.
   *
   * @param content The byte encoded content.
   */
  public void setContent(byte[] content) {
    this.content = content;
    // update digests:
    try {
      // Digest failures are swallowed, so an unsupported algorithm leaves its digest unset without
      // any error.
      digestVector.setHashes(content, true);
    } catch (Exception ignore) {
      // ignored
    }
  }


  /**
   * Sets the <code>InputStream</code> to read the data to be signed from.
   *
   * @param in The <code>InputStream</code> from where the data is read.
   */
  public void setInputStream(InputStream in) {
    super.setInputStream(in);
    if(in != null) {
      try {
        // copy data to inputStream:
        ByteArrayOutputStream content_ = new ByteArrayOutputStream();
        // The stream is read to the end and buffered in memory, so the whole content must fit in
        // memory.
        Utils.copyStream(super.inputStream_, content_, null);
        this.content = content_.toByteArray();
      } catch (Exception ex) {
        throw new InternalErrorException("Error reading from stream!", ex);
      }
    }
  }


  /**
   * Calculates the digest values of the content for the digest algorithms
   * of this SignedData object.
   *
   * @exception NoSuchAlgorithmException  If any digest algorithm is not
   *      supported.
   */
  private void updateVersion() throws NoSuchAlgorithmException {
    digestVector.setHashes(content, true);
  }


  /**
   * Internal implementation of the <code>toASN1Object</code>() method
   * which is able to adapt to the needs of the CMS/MIME classes.
   *
   * @param contentSize the size of the content (may be negative if unknown/not determinable).
   * @exception CMSException if an error occurs while composing the ASN.1 object.
   */
  protected ASN1Object toASN1Object(int contentSize) throws CMSException {

    // if no content size specified, use the block size.
    if (contentSize < 0) {
      // A negative size falls back to blockSize_, which is -1 when no encoding is known.
      contentSize = blockSize_;
    }

    // Content is included only in implicit mode with known content; otherwise only the content
    // type is written.
    if ((mode_ == 1) && (content != null)) {
      // implicit mode with known content: include the content.
      encapsulatedContent = new EncapsulatedContentInfo(content, contentType_);
      encapsulatedContent.setBlockSize(contentSize);
    } else {
      encapsulatedContent = new EncapsulatedContentInfo(contentType_);
    }
    // the actual DER encoding:
    ConstructedType signedData = new SEQUENCE(contentSize > 0);
    try {
      signedData.addComponent(new INTEGER(version_));

      // DigestAlgorithmIdentifiers
      signedData.addComponent(ASN.createSetOf(digestVector.getAlgorithmIds()));

      // ContentInfo
      signedData.addComponent(encapsulatedContent.toASN1Object());

      // Empty certificate or CRL sets are left out entirely, not written as empty tagged sets.
      if (certSet_ != null && !certSet_.isEmpty()) {
        // CertificateSet [0] tag
        signedData.addComponent(
            new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if (crls_ != null && !crls_.isEmpty()) {
        // CRLs [1] tag
        signedData.addComponent(
            new CON_SPEC(1, crls_.toASN1Object(), true));
      }

      // SignerInfos
      signedData.addComponent(ASN.createSetOf(signerInfos_));

    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return signedData;
  }


  /**
   * Returns a string representation of this SignedData object.
   *
   * @param contentString set to true, if the toString method of the
   *   EncapsulatedContentInfo and of the SignerInfos should give a detailed
   *   string representation, and the SignerInfos should be listed.
   * @return a string representation of this object.
   */
  public String toString(boolean contentString) {
    StringBuffer out = new StringBuffer();
    out.append("Version: " + version_ + "\n");

    AlgorithmID[] digestAlgIDs = digestVector.getAlgorithmIds();
    if (digestAlgIDs.length > 0) {
      out.append("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgIDs.length; i++) {
        out.append(digestAlgIDs[i].getName() + ",");
      }
      // Removes the trailing comma; this runs only when at least one algorithm was appended.
      out.setLength(out.length() - 1);
      out.append("\n");
    }

    out.append("EncapsulatedContentInfo: {\n");
    if (encapsulatedContent != null) {
      Utils.printIndented(encapsulatedContent.toString(contentString), true, out);
    }
    out.append("\n}\n");
    if (certSet_ != null && !certSet_.isEmpty()) {
      out.append(certSet_);
    }
    if (crls_ != null && !crls_.isEmpty()) {
      out.append(crls_);
    }
    out.append("SignerInfos: " + signerInfos_.size() + "\n");
    if (contentString) {
      int i = 1;
      Enumeration enumer = signerInfos_.elements();
      while (enumer.hasMoreElements()) {
        out.append("SignerInfo " + (i++) + ": {\n");
        Utils.printIndented(((SignerInfo) enumer.nextElement()).toString(contentString),
          true, out);
        out.append("\n}\n");
      }
    }
    return out.toString();
  }
}
