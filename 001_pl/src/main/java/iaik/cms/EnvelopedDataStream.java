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
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * EnvelopedDataStream class implements the CMS envelopedData content type
 * for stream based processing.
 */

public class EnvelopedDataStream implements ContentStream, EOFListener {

  /**
   * The debug mode for this class.
   */
  private static boolean debugMode = false;

  /**
   * The debug mode for this class.
   */
  static {
   // The static flag starts false, so the AND keeps debugging off regardless of the global CMS
   // debug setting.
   debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /** the mode for the underlying EncryptedContentInfo */
  public static final int IMPLICIT = 1;
  /** the mode for the underlying EncryptedContentInfo */
  public static final int EXPLICIT = 2;

  /** version of EnvelopedDataStream object   */
  protected int version_ = 0;

  /** the originator info */
  protected OriginatorInfo originatorInfo_;

  /** vector, which stores RecipientInfo objects   */
  protected Vector recipientInfos_ = new Vector();

  /** the encrypted content info of this EnvelopedDataStream */
  protected EncryptedContentInfoStream encryptedContentInfo_;

  /** the secret key */
  protected SecretKey symmetricKey_;


  /** the block size used for encoding.  */
  protected int blockSize_ = 2048;

  /** the unprotected attributes */
  protected Attribute[] unprotectedAttrs_;

  /** the security provider */
  protected SecurityProvider securityProvider_;


  /** the input stream the remaining enveloped data is parsed from */
  private DerInputStream derInput;

  /** indicates that the RecipientInfos need to be regenerated */
  protected boolean keyChanged_;

  /** Default constructor. */
  protected EnvelopedDataStream() {
  }

  /**
   * Create an EnvelopedDataStream object for encoding, that uses a randomly
   * generated symmetric encryption key and the given content type with
   * the default content encoding.
   *
   * @param contentType the ObjectID that denotes the content type.
   * @param content the InputStream used to read content from.
   * @param algorithm an AlgorithmID that specifies the AlgorithmID that will
   *                  be used for generating the content-encryption key.
   * @exception NoSuchAlgorithmException
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream content, AlgorithmID algorithm)
    throws NoSuchAlgorithmException {
    // Mode -1 is passed through to setupCipher unchanged to mean the default encoding, distinct
    // from IMPLICIT and EXPLICIT.
    this(contentType, content, algorithm, -1, null);
  }

  /**
   * Create an EnvelopedDataStream object for encoding, that uses a randomly
   * generated symmetric encryption key and the given content type with
   * the specified content encoding.
   *
   * @param contentType the ObjectID that denotes the content type.
   * @param content the InputStream used to read content from.
   * @param algorithm an AlgorithmID that specifies the AlgorithmID that will
   *                  be used for generating the content-encryption key.
   * @param mode an int specifying the mode of content-type encoding,
   *             either IMPLICIT or EXPLICIT.
   * @exception NoSuchAlgorithmException
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream content,
                             AlgorithmID algorithm, int mode)
    throws NoSuchAlgorithmException {
    this(contentType, content, algorithm, mode, null);
  }

  /**
   * Create an EnvelopedDataStream object for encoding, that uses a randomly
   * generated symmetric encryption key and the given content type with
   * the specified content encoding.
   *
   * @param contentType the ObjectID that denotes the content type.
   * @param content the InputStream used to read content from.
   * @param algorithm an AlgorithmID that specifies the AlgorithmID that will
   *                  be used for generating the content-encryption key.
   * @param mode an int specifying the mode of content-type encoding,
   *             either IMPLICIT or EXPLICIT.
   * @param provider the security provider to use.
   * @exception NoSuchAlgorithmException
   */
  public EnvelopedDataStream(ObjectID contentType, InputStream content,
                             AlgorithmID algorithm, int mode, SecurityProvider provider)
    throws NoSuchAlgorithmException {
    this();
    securityProvider_ = provider;

    encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, content);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);

    // The content-encryption key is generated here and kept so it can be wrapped for each
    // recipient when the structure is encoded.
    symmetricKey_ = encryptedContentInfo_.setupCipher(algorithm, mode);
    // Forces toASN1Object to encrypt the new key for every RecipientInfo before the first
    // encoding.
    keyChanged_ = true;
  }

  /**
   * Create an EnvelopedDataStream object for decoding.
   *
   * @param in the InputStream a CMS enveloped-data is decoded from.
   * @exception CMSParsingException if the input stream cannot be successfully
   *                                decoded.
   * @exception IOException if the input stream cannot be accessed.
   */
  public EnvelopedDataStream(InputStream in) throws CMSParsingException, IOException {
    this(in, (SecurityProvider) null);
  }

  /**
   * Create an EnvelopedDataStream object, that uses a randomly generated symmetric
   * encryption key and the "cms_data" content type with the default content encoding.
   *
   * @param in the InputStream used to read content from.
   * @param algorithm an AlgorithmID that specifies the AlgorithmID that will
   *                  be used for generating the content-encryption key.
   * @exception NoSuchAlgorithmException
   */
  public EnvelopedDataStream(InputStream in, AlgorithmID algorithm)
    throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, in, algorithm, -1, null);

  }

  /**
   * Create an EnvelopedDataStream object, that uses a randomly generated symmetric
   * encryption key and the "cms_data" content type with the specified content encoding.
   *
   * @param in the InputStream used to read content from.
   * @param algorithm an AlgorithmID that specifies the AlgorithmID that will
   *                  be used for generating the content-encryption key.
   * @param mode an int specifying the mode of content-type encoding, either
   *             IMPLICIT or EXPLICIT.
   * @exception NoSuchAlgorithmException
   */
  public EnvelopedDataStream(InputStream in, AlgorithmID algorithm, int mode)
    throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, in, algorithm, mode, null);

  }

  /**
   * Create an EnvelopedDataStream object for decoding.
   *
   * @param in the InputStream a CMS enveloped-data is decoded from.
   * @param provider the security provider to use.
   * @exception CMSParsingException if the input stream cannot be successfully
   *                                decoded.
   * @exception IOException if the input stream cannot be accessed.
   */
  public EnvelopedDataStream(InputStream in, SecurityProvider provider)
    throws CMSParsingException, IOException {
    this();
    securityProvider_ = provider;
    // Parses only up to the encrypted content; the unprotected attributes are read later by
    // notifyEOF once the content stream is exhausted.
    decode(in);
  }

  /**
   * Creates an EnvelopedDataStream object from given recipient infos and
   * encrypted content info.
   *
   * @param recipientInfos an array of RecipientInfos.
   * @param encryptedContentInfo a EncryptedContentInfoStream object containing the
   * encrypted content.
   */
  public EnvelopedDataStream(RecipientInfo[] recipientInfos,
                             EncryptedContentInfoStream encryptedContentInfo) {
    this();
    // Goes through addRecipientInfo so each entry gets the provider and the version is recomputed.
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;
  }

  /**
   * Add another RecipientInfo to this CMS enveloped-data.
   *
   * @param recipient a RecipientInfo to add.
   */
  public void addRecipientInfo(RecipientInfo recipient) {
    // A provider already set on the RecipientInfo wins; only a missing one is filled from this
    // object.
    if (recipient.getSecurityProvider() == null) {
      recipient.setSecurityProvider(securityProvider_);
    }
    recipientInfos_.addElement(recipient);
    updateVersion();
  }

  /**
   * Derives the version from originator info, recipient types and unprotected attributes; it is
   * reset to 0 first so removing items can lower it again.
   */
  private void updateVersion() {

    version_ = 0;

    if (originatorInfo_ != null) {
      version_ = 2;
      // Other revocation info or other certificate formats force version 4, which dominates all
      // other rules.
      if (originatorInfo_.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        version_ = 4;
      }
      else {
        CertificateSet certs = originatorInfo_.getCertificateSet();
        if (certs.containsOtherCertificates()) {
          version_ = 4;
        }
        else if (certs.getAttributeCertificateType() == 2) {
          // Attribute certificate type 2 in the originator set gives version 3.
          version_ = 3;
        }
      }
    }
    // At version 3 or higher the recipient types cannot raise the result, so the scan is skipped.
    if (version_ < 3) {
      // check the types of the RecipientInfos
      for (Enumeration e = recipientInfos_.elements(); e.hasMoreElements();) {
        RecipientInfo recipInfo = ((RecipientInfo) e.nextElement());
        int recType = recipInfo.getRecipientInfoType();
        // Any recipient type above 2 forces version 3 at once; types 1 and 2 only raise it to 2,
        // so the loop continues looking for a higher type.
        if (recType > 2) {
          version_ = 3;
          break;
        }
        else if (recType > 0) {
          version_ = 2;
        }
      }
      // Unprotected attributes matter only while nothing else has raised the version to 2; an
      // empty array counts as absent.
      if (version_ < 2) {
        // has unprotected attributes?
        if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
          version_ = 2;
        }
      }
    }
  }

  /**
   * Decode the EnvelopedDataStream from the given InputStream. This is done
   * implicitly by the decoding constructor.
   *
   * @param in the inputstream.
   * @exception IOException if an I/O error occurs.
   * @exception CMSParsingException if the enveloped data cannot be parsed.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {
    // Wrapping lets a caller pass an already positioned DerInputStream without double wrapping.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream seq = ((DerInputStream) in).readSequence();
    // read ContentType from outer content info seq
    int tag = seq.nextTag();
    // Tag 6 is an OBJECT IDENTIFIER, meaning the input starts with a ContentInfo wrapper;
    // otherwise the sequence is taken as the bare EnvelopedData.
    if (tag == 6) { // object id, outer ContentInfo present
      if (!seq.readObjectID().equals(ObjectID.cms_envelopedData)) {
        throw new CMSParsingException("Content type not EnvelopedData!");
      }
      // Steps into the [0] explicit content of the ContentInfo; derInput must stay open because
      // notifyEOF continues reading from it.
      derInput = seq.readContextSpecific().readSequence();
    }
    else {
      derInput = seq;
    }
    version_ = derInput.readInteger().intValue();
    if (derInput.nextIsContextSpecific()) {
      // The only context-specific field allowed before the recipient infos is OriginatorInfo with
      // tag 0.
      if ((tag = derInput.readContextSpecific(16)) != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
      }
      originatorInfo_ = new OriginatorInfo(derInput);
    }
    RecipientInfo[] reci = RecipientInfo.parseRecipientInfos(derInput, securityProvider_);
    // The parsed version is kept as read; updateVersion is not called during decoding.
    recipientInfos_ = Util.getVector(reci);
    // set the originator public key from the originator certificates, if available
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      for (int i = 0; i < reci.length; i++) {
        RecipientInfo rec = reci[i];
        // it must be a KeyAgreeRecipientInfo
        if (rec.getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo keyAgreeInfo = (KeyAgreeRecipientInfo) rec;
          KeyIdentifier originator = keyAgreeInfo.getOriginator();
          // Key id type 4 is excluded; any other originator identifier is treated as a
          // CertificateIdentifier for the lookup.
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate originatorCert = originatorInfo_.getCertificate(((CertificateIdentifier) originator));
              if (originatorCert != null) {
                // Only the public half of the originator key pair is known from the certificate,
                // so the private part is null.
                keyAgreeInfo.setOriginatorKeyPair(originatorCert.getPublicKey(), null);
              }
            }
            catch (Exception ex) {
              // silent
            }
          } // originator key entry check
        } // KeyAgreeRecipientInfo check
      } // for all recipient infos
    }
    encryptedContentInfo_ = new EncryptedContentInfoStream(derInput);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);
    // wrap (possibly encrypted) InputStream in NotifyEOFInputStream
    // (for final work to do when end of enc. stream is reached)
    if (encryptedContentInfo_.contentStream != null) {
      // The listener lets this object finish parsing the trailing fields only after the caller has
      // read all content.
      NotifyEOFInputStream eofInputStream = new NotifyEOFInputStream(encryptedContentInfo_.contentStream);
      encryptedContentInfo_.contentStream = eofInputStream;
      eofInputStream.addEOFListener(this);
    }
  }

  /**
   * Get the block size used for output set using setBlockSize.
   *
   * @return the block size.
   */
  public int getBlockSize() {
    return (blockSize_);
  }

  /**
   * Returns the content-type (as an ObjectID).
   *
   * @return the ObjectID denoting the content type.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_envelopedData;
  }

  /**
   * Returns the EncryptedContentInfo as a stream.
   *
   * @return a EncryptedContentInfoStream object.
   */
  public EncryptedContentInfoStream getEncryptedContentInfo() {
    return encryptedContentInfo_;
  }

  /**
   * Returns the InputStream of the underlying EncryptedContentInfo.
   *
   * @return the InputStream of the encrypted content info
   */
  public InputStream getInputStream() {
    return (encryptedContentInfo_.getInputStream());
  }

  /**
   * Gets the encoding used for encoding ContentType
   *  in EncryptedContentInfo.
   *
   * @return an int, either IMPLICIT or EXPLICIT.
   */
  public int getMode() {
    return (encryptedContentInfo_.getMode());
  }

  /**
   * Get the OriginatorInfo object.
   *
   * @return the OriginatorInfo object.
   */
  public OriginatorInfo getOriginatorInfo() {
    return (originatorInfo_);
  }

  /**
   * Returns the recipient info for given recipient or null,
   * if no such RecipientInfo exists.
   *
   * @param recipient the KeyIdentifier that identifies the recipient.
   */
  public RecipientInfo getRecipientInfo(KeyIdentifier recipient) {
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      RecipientInfo rInfo = (RecipientInfo) en.nextElement();
      if (rInfo.isRecipientInfoFor(recipient)) {
        return rInfo;
      }
    }
    return null;
  }

  /**
   * Returns the RecipientInfo for given recipient or null,
   * if no such RecipientInfo exists.
   *
   * @param recipient the certificate that identifies the target recipient.
   */
  public RecipientInfo getRecipientInfo(X509Certificate recipient) {
    RecipientInfo rInfo;
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      rInfo = (RecipientInfo) en.nextElement();
      if (rInfo.isRecipientInfoFor((X509Certificate) recipient) != null) {
        return rInfo;
      }
    }
    return null;
  }

  /**
   * Returns the list of recipients for this EnvelopedDataStream as an array.
   */
  public RecipientInfo[] getRecipientInfos() {
    // The RecipientInfo class object is resolved once and cached in a static field so the returned
    // array has the element type RecipientInfo[].
    return ((RecipientInfo[])
      Util.toArray(recipientInfos_, (recipientInfoClass != null) ? recipientInfoClass : (recipientInfoClass = class$("iaik.cms.RecipientInfo"))));
  }

  /**
   * Returns the RecipientInfos of this EnvelopedDataStream object of the
   * given type.
   *
   * @param kind the recipient info type to search for
   */
  public RecipientInfo[] getRecipientInfos(int kind) {
    Enumeration en = recipientInfos_.elements();
    RecipientInfo rInfo;
    Vector resultInfos = new Vector();
    while (en.hasMoreElements()) {
      rInfo = (RecipientInfo) en.nextElement();
      if (rInfo.getRecipientInfoType() == kind) {
        resultInfos.addElement(rInfo);
      }
    }
    RecipientInfo[] result = new RecipientInfo[resultInfos.size()];
    resultInfos.copyInto(result);
    return (result);
  }

  /**
   * Returns the SecurityProvider that is used.
   *
   * @return the SecurityProvider that is used.
   */
  public SecurityProvider getSecurityProvider() {
    return (securityProvider_);
  }

  /**
   * Get the unprotected attribute of the given type in this EnvelopedDataStream object.
   *
   * @param oid an ObjectID identifying the unprotected attribute to search
   * for.
   * @return the unprotected attribute of the given type, or null if there is none.
   */
  public Attribute getUnprotectedAttribute(ObjectID oid) {
    Attribute attrib = null;
    if (unprotectedAttrs_ != null) {
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        if (unprotectedAttrs_[i].getType().equals(oid)) {
          attrib = unprotectedAttrs_[i];
          break;
        }
      }
    }
    return (attrib);
  }

  /**
   * Get the set of UnprotectedAttributes in this EnvelopedDataStream object as an
   * array.
   *
   * @return the array of UnprotectedAttributes in this EnvelopedDataStream object.
   */
  public Attribute[] getUnprotectedAttributes() {
    if (unprotectedAttrs_ == null) {
      // Replaces null with an empty array so callers never get null; this also stores the empty
      // array in the field.
      unprotectedAttrs_ = new Attribute[0];
    }
    return (unprotectedAttrs_);
  }

  /**
   * Gets the version of the this EnvelopedDataStream object. It is equal to 0, 2, 3 or 4.
   */
  public int getVersion() {
    // Reflects the last decode or updateVersion call, whichever happened latest.
    return (version_);
  }

  /**
   * This method is called when an EOF of the encrypted content input stream is reached.
   */
  public void notifyEOF()
    throws IOException {
    // we have nothing more to do as to read unprotected attributes...
    if (derInput.nextIsContextSpecific()) {
      try {
        int tag;
        // Tag 1 with a SET content is the only accepted trailing field; any other context tag
        // aborts with an IOException.
        if ((tag = derInput.readContextSpecific(17)) == 1) {
          unprotectedAttrs_ = CMSAttributes.decodeAttributes(DerCoder.decode(derInput));
        }
        else {
          throw new IOException("Error parsing unprotected attributes. Invalid tag: " + tag);
        }
      }
      catch (CodingException ex) {
        throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }
    // The explicit end-of-contents read is done only with newer provider versions, where the
    // stream does not consume it itself.
    if (Utils.getIaikProviderVersion() >= 3.16) {
      // read the end-of-contents octets
      derInput.readEOC();
    }
  }

  /**
   * Set the blockSize used to read data from the input - if unspecified
   * 2048 is used.
   *
   * @param blockSize the blocksize used for encoding.
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }

  /**
   * Setup the CMS enveloped-data with given plaintext data.
   *
   * @param data the InputStream that provides the plaintext to be encrypted and
   * embedded in this ContentInfo.
   */
  public void setInputStream(InputStream data) {
    // Only objects built with encryptedContentInfo have one; the protected default constructor
    // leaves it null.
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(data);
  }

  /**
   * Set the mode for encoding the content type in the EncryptedContentInfo.
   *
   * @param mode the desired encoding for contentType, either IMPLICIT or
   * EXPLICIT.
   */
  public void setMode(int mode) {
    // Rejects -1 here even though the constructors accept -1 to mean the default.
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "
                                           + mode + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }
    encryptedContentInfo_.setMode(mode);
  }

  /**
   * Sets the OriginatorInfo.
   *
   * @param originatorInfo the OriginatorInfo object
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    originatorInfo_ = originatorInfo;
    updateVersion();
  }

  /**
   * Set the recipients of this EnvelopedDataStream from a given array of
   * RecipientInfos, replacing any recipients already set.
   *
   * @param recipInfos the RecipientInfos of the recipients.
   */
  public void setRecipientInfos(RecipientInfo[] recipInfos) {
    recipientInfos_.removeAllElements();
    for (int i = 0; i < recipInfos.length; i++) {
      addRecipientInfo(recipInfos[i]);
    }
  }

  /**
   * Sets the SecurityProvider to use.
   *
   * @param securityProvider a SecurityProvider object.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider_ = securityProvider;
    if (recipientInfos_ != null) {
      // Iterates over a copied array so the vector is not enumerated while entries are modified.
      Object[] rInfos = Util.toArray(recipientInfos_);
      for (int i = 0; i < rInfos.length; i++) {
        RecipientInfo info = (RecipientInfo) rInfos[i];
        // Never overwrites a provider already set on a recipient or the content info.
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(securityProvider_);
        }
      }
    }
    if (encryptedContentInfo_ != null
          && encryptedContentInfo_.getSecurityProvider() == null) {
      encryptedContentInfo_.setSecurityProvider(securityProvider);
    }
  }

  /**
   * Set the set of unprotected attributes in an CMS enveloped-data.
   *
   * @param attributes the unprotected attributes or null.
   */
  public void setUnprotectedAttributes(Attribute[] attributes) {
    unprotectedAttrs_ = attributes;
    updateVersion();
  }

  /**
   * Sets up the cipher of the underlying EncryptedContentInfo with the
   * given content encryption key.
   *
   * @param privateKey the key used for decrypting the content.
   * @exception CMSException if the cipher cannot be set up
   * @exception NoSuchAlgorithmException if no implementation for used
   * algorithm exists.
   * @exception InvalidKeyException if the given key is invalid
   */
  public void setupCipher(Key privateKey)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    encryptedContentInfo_.setupCipher(privateKey);
  }

  /**
   * This method must be called when a EnvelopedDataStream object is used for
   * decoding. It decrypts the symmetric key for the encryption of the enveloped
   * data found in the RecipientInfo at the given index and sets up the
   * cipher with it.
   *
   * @param key Key to decrypt the symmetric key. May be a private or
   * secret/symmetric key.
   * @param receiverIndex the RecipientInfo index corresponding to the
   * EnvelopedDataStream object used for decoding.
   * @return the secret key used in the encoding process.
   * @exception CMSException if decoding fails.
   * @exception NoSuchAlgorithmException if no implementation for used
   * algorithm exists.
   * @exception InvalidKeyException if the given key is invalid
   * @exception ArrayIndexOutOfBoundsException if an invalid recipient index
   * is given
   */
  public SecretKey setupCipher(Key key, int receiverIndex)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    // Checks the bounds explicitly so an invalid index gives the documented exception message
    // rather than the Vector one.
    if (receiverIndex < 0 || receiverIndex >= recipientInfos_.size()) {
      throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
    }
    RecipientInfo recInfo = (RecipientInfo) recipientInfos_.elementAt(receiverIndex);
    // now we can call decryptKey
    SecretKey secretKey = recInfo.decryptKey(key, null,
                                             encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(secretKey);
    return (secretKey);
  }

  /**
   * This method must be called when a EnvelopedDataStream object is used for
   * decoding. It decrypts the symmetric key for the encryption of the enveloped
   * data found in the RecipientInfo for the given recipient and sets up the
   * cipher with it.
   *
   * @param key Key to decrypt the symmetric key. May be a private or
   * secret/symmetric key.
   * @param recipient the KeyIdentifier of the recipient decrypting the
   * envelope.
   * @return the secret key used in the encoding process.
   * @exception CMSException if no recipientInfo for given recipient exists or
   * if decoding fails.
   * @exception NoSuchAlgorithmException if no implementation for used
   * algorithm exists.
   * @exception InvalidKeyException if the given key is invalid
   */
  public SecretKey setupCipher(Key key, KeyIdentifier recipient)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipInfo = getRecipientInfo(recipient);
    if (recipInfo == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    SecretKey cek = recipInfo.decryptKey(key, recipient,
                                         encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  /**
   * This method must be called when a EnvelopedDataStream object is used for
   * decoding. Looks up the RecipientInfo for the given recipient, decrypts the
   * symmetric key for the encryption of the content from it and sets up the
   * cipher with it.
   *
   * @param privateKey the private key to use for decryption.
   * @param recipient X509Certificate specifying the recipient.
   * @return the secret key used in the encoding process.
   * @exception CMSException if no recipientInfo for given recipient exists
   * or if decoding fails.
   * @exception NoSuchAlgorithmException if no implementation for used
   * algorithm exists.
   * @exception InvalidKeyException if given private key is invalid
   */
  public SecretKey setupCipher(Key privateKey, X509Certificate recipient)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
    RecipientInfo recipInfo = null;
    // search the recipient info for the given certificate
    CertificateIdentifier certId = null;
    for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
      recipInfo = (RecipientInfo) en.nextElement();
      // Stops at the first match; certId stays null when none matches, even though recipInfo then
      // holds the last entry.
      if ((certId = recipInfo.isRecipientInfoFor(recipient)) != null) {
        break;
      }
    }
    if (certId == null) {
      throw new CMSException("No recipient for the given recipient identifier included!");
    }
    // The matched certificate identifier is passed so a multi-recipient info can select the right
    // key entry.
    SecretKey cek = recipInfo.decryptKey(privateKey, certId,
                                         encryptedContentInfo_.getContentEncryptionAlgorithm().getRawImplementationName());
    setupCipher(cek);
    return cek;
  }

  public ASN1Object toASN1Object()
    throws CMSException {
    return (toASN1Object(blockSize_));
  }

  /**
   * A non-positive block size falls back to the configured blockSize_.
   */
  protected ASN1Object toASN1Object(int blockSize)
    throws CMSException {
    if (blockSize <= 0) {
      blockSize = blockSize_;
    }
    // CMS EnvelopedData needs at least one recipient, so encoding fails early without one.
    if (recipientInfos_ == null || recipientInfos_.size() == 0) {
      throw new CMSException("No recipients specified.");
    }
    // The key is wrapped only when new, so repeated encodings do not re-encrypt it for every
    // recipient.
    if (symmetricKey_ != null && keyChanged_) {
      // encode key (again)
      for (Enumeration en = recipientInfos_.elements(); en.hasMoreElements();) {
        RecipientInfo recipInfo = (RecipientInfo) en.nextElement();
        recipInfo.encryptKey(symmetricKey_);
      }
      // Cleared only after all recipients succeeded; an exception leaves it set so the next call
      // retries.
      keyChanged_ = false;
    }
    encryptedContentInfo_.setBlockSize(blockSize);
    // With a positive block size the outer SEQUENCE uses indefinite-length encoding, which allows
    // streaming the content.
    ConstructedType enveloped = new SEQUENCE(blockSize > 0); // indefinite length encoding
    try {
      enveloped.addComponent(new INTEGER(version_));
      // add originator info
      if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
        // OriginatorInfo is implicitly tagged [0] and left out when empty, matching the optional
        // field read back in decode.
        enveloped.addComponent(new CON_SPEC(0, originatorInfo_.toASN1Object(), true));
      }
      // add the recipients
      enveloped.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));
      // Field order matters: version, originator info, recipients, content, then attributes, since
      // decode and notifyEOF read them in this order.
      enveloped.addComponent(encryptedContentInfo_.toASN1Object());
      // add unprotected attributes if any
      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        ASN1Object attrStructure = ASN.createSetOf(unprotectedAttrs_);
        // Unprotected attributes go last as implicit [1] SET, after the content, which is why they
        // are parsed only at end of content.
        enveloped.addComponent(new CON_SPEC(1, attrStructure, true));
      }
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    return (enveloped);
  }

  /**
   * Returns a String representation of this EnvelopedDataStream object.
   *
   * @return a String representation of this EnvelopedDataStream object.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a String representation of this EnvelopedDataStream object.
   *
   * @param verbose print extensive information.
   * @return a String representation of this EnvelopedDataStream object.
   */
  public String toString(boolean verbose) {
    StringBuffer buffy = new StringBuffer();
    buffy.append("Version: " + version_ + "\n");
    if (originatorInfo_ != null && !originatorInfo_.isEmpty()) {
      buffy.append("originatorInfo: " + originatorInfo_ + "\n");
    }
    if (verbose) {
      for (int i = 0; i < recipientInfos_.size(); i++) {
        buffy.append("RecipientInfo " + (i + 1) + ": {\n");
        RecipientInfo recipInfo = (RecipientInfo) recipientInfos_.elementAt(i);
        // Recipients are numbered from 1 for display.
        Utils.printIndented(recipInfo.toString(), true, buffy);
        buffy.append("\n}\n");
      }
    }
    else { // print numbers of recipients
      buffy.append("RecipientInfos: " + recipientInfos_.size() + "\n");
    }
    buffy.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContentInfo_.toString(), true, buffy);
    buffy.append("\n}");
    // write any unprotected attributes
    if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
      buffy.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs_.length; i++) {
        Utils.printIndented(unprotectedAttrs_[i].toString(), false, buffy);
      }
      buffy.append("\n}");
    }
    return (buffy.toString());
  }

  public void writeTo(OutputStream out) throws IOException {
    try {
      // Uses the stored block size; CMSException is wrapped because OutputStream-style methods may
      // only throw IOException.
      DerCoder.encodeTo(toASN1Object(), out);
    }
    catch (CMSException ex) {
      throw new
        IOException(ex.toString());
    }
  }

  public void writeTo(OutputStream out, int blockSize) throws IOException {
    try {
      // A block size of 0 or less uses the stored block size.
      DerCoder.encodeTo(toASN1Object(blockSize), out);
    }
    catch (CMSException ex) {
      throw new
        IOException(ex.toString());
    }
  }

  /**
   * Loads the class with the given name.
   */
  static Class class$(String className) {
    try {
      // Throwing an Error keeps the signature unchecked; the class always exists in this package,
      // so failure means a broken class path.
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * The RecipientInfo class used for creating the RecipientInfo array.
   */
  static Class recipientInfoClass;
}
