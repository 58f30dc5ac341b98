package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * This class implements the S/MIME EnvelopedData type. It is a subclass of the CMS {@link EnvelopedDataStream
 * EnvelopedDataStream}, adding methods for S/MIME en/decoding.
 */
public class SMimeEncrypted extends EnvelopedDataStream {

  /**
   * A holder for the encryption algorithm used.
   */
  private AlgorithmID encryptionAlgorithm;

  /**
   * The parameters of the content encryption cipher, reused when the cipher is set up again.
   */
  private AlgorithmParameters algorithmParameters;

  /**
   * Creates a new empty SMimeEncrypted object used for decoding.
   */
  SMimeEncrypted() {
    super();
  }

  /**
   * Creates a new SMimeEncrypted object by parsing the specified input stream.
   * 
   * @param inInputStream
   *          The intput stream from which the object is decoded.
   * @throws IOException
   *           If an error occurs while decoding the structure from the input stream.
   */
  public SMimeEncrypted(InputStream inInputStream) throws IOException {
    this();
    try {
      decode(inInputStream);
    }
    catch (CMSException ex) {
      // Only the text of the CMSException is carried into the IOException.
      throw new IOException(ex.toString());
    }
  }

  /**
   * Creates a new SMimeEncrypted object with the specified parameters.
   * 
   * @param inInputStream
   *          The input stream providing the content.
   * @param inOID
   *          The ID of the encryption algorithm to use.
   * @param inKeySize
   *          The size of the symmetric key, used for the algorithm.
   * @throws NoSuchAlgorithmException
   *           If the specified encryption algorithm is not supported.
   */
  public SMimeEncrypted(InputStream inInputStream, AlgorithmID inOID, int inKeySize) throws NoSuchAlgorithmException {
    super(inInputStream, inOID, inKeySize);
  }

  /**
   * Add the specified recipient to the list of recipients for which this encrypted data object is intended.
   * 
   * @param inRecipient
   *          The recipient's certificate that includes the public key of this recipient.
   * @param inKeyEncryptionAlgorithm
   *          The key encryption algorithm used to encrypt teh secret key with the public key of the recipient.
   */
  public void addRecipient(X509Certificate inRecipient, AlgorithmID inKeyEncryptionAlgorithm) {
    // Each call adds a new key transport recipient info; no check for an existing entry for the
    // same certificate.
    addRecipientInfo(new KeyTransRecipientInfo(inRecipient, inKeyEncryptionAlgorithm));
  }

  /**
   * Add the recipient specified by the given certificate to an already existing KeyAgreeRecipientInfo with the same
   * algorithms or to a newly created KeyAgreeRecipientInfo, if no such exists.
   * 
   * @param inRecipientCert
   *          the recipient we want to add
   * @param inKeyEncryptionAlgorithm
   *          the key encryption algorithm as contained in the recipientEncryptedKey
   * @param inKeyWrapAlgorithm
   *          the key wrap algorithm, which will be used to compute the key encryption key
   * @param inKeyWrapLength
   *          the length of the key wrap algorithm's resulting key
   * @return the OriginatorKeyPair generated respectively used
   * @throws SMimeException
   *           is thrown, if the add failed for some reason
   */
  public KeyPair addRecipient(X509Certificate inRecipientCert, AlgorithmID inKeyEncryptionAlgorithm,
      AlgorithmID inKeyWrapAlgorithm, int inKeyWrapLength) throws SMimeException {
    Enumeration recipients_ = recipientInfos_.elements();
    RecipientInfo ri = null;
    KeyAgreeRecipientInfo kari = null;
    KeyPair oop = null;

    while (recipients_.hasMoreElements()) {
      ri = (RecipientInfo) recipients_.nextElement();
      // Only entries of type 1 are cast and tried as KeyAgreeRecipientInfo. A failed cast or a
      // failed add is swallowed by the catch below.
      if (ri.getRecipientInfoType() == 1) {
        try {
          kari = (KeyAgreeRecipientInfo) ri;
          // Both the key encryption and the key wrap algorithm must match. The key wrap length is
          // not compared.
          if (kari.getKeyEncryptionAlgorithm().equals(inKeyEncryptionAlgorithm)
              && kari.getKeyWrapAlgorithm().equals(inKeyWrapAlgorithm)) {
            oop = kari.addRecipient(inRecipientCert, 0);
          }
        }
        catch (Exception ex) {
          // skip recipient infos that cannot take the recipient
        }
      }
    }
    // oop != null -> we have added the recipient to a previously defined KeyAgreeRecipientInfo
    if (oop == null) {
      // otherwise: no KeyAgreeRecipientInfo so far set with the given parameters
      // -> create one
      kari = new KeyAgreeRecipientInfo(inKeyEncryptionAlgorithm, inKeyWrapAlgorithm, inKeyWrapLength);
      // The new info uses the given key wrap length.
      try {
        oop = kari.addRecipient(inRecipientCert, 0);
      }
      catch (X509ExtensionException ex) {
        // An extension error is treated as unexpected and thrown unchecked. A bad recipient key
        // becomes a checked SMimeException.
        throw new InternalErrorException(("Error creating KeyAgreeRecipientInfo: " + ex.toString()), ex);
      }
      catch (InvalidKeyException ex) {
        throw new SMimeException("Cannot add recipient: " + ex.toString());
      }
      addRecipientInfo(kari);
    }

    // Returns the originator key pair that KeyAgreeRecipientInfo.addRecipient produced.
    return oop;
  }

  /**
   * Decrypt the symmetric key using the specified private key and the specified index in the RecipientInfo list.
   * 
   * @param inRecipientKey
   *          The private key of the recipient.
   * @param inRecipientIndex
   *          The index of the RecipientInfo to use.
   * @return The symmetric key decrypted from the list of recipients.
   * @throws InvalidKeyException
   *           If an error occurs while decrypting.
   * @throws SMimeException
   *           If an error occurs while decrypting.
   */
  public SecretKey decryptSymmetricKey(Key inRecipientKey, int inRecipientIndex) throws SMimeException,
      InvalidKeyException {
    try {
      // InvalidKeyException is passed through unchanged so callers can tell a wrong key apart from
      // other failures. Any other exception is wrapped in SMimeException with only its text.
      return super.setupCipher(inRecipientKey, inRecipientIndex);
    }
    catch (InvalidKeyException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new SMimeException("Key/content decryption error: " + ex.toString());
    }
  }

  /**
   * Decrypt the symmetric key using the specified private key for the RecipientInfo with the specified key identifier.
   * 
   * @param inRecipientKey
   *          The private key of the recipient.
   * @param inRecipientKeyIdentifier
   *          The <code>KeyIdentifier</code> of the recipient for which we want to decrypt the symmetric key.
   * @return The symmetric key decrypted from the recipient's list.
   * @throws InvalidKeyException
   *           If an error occurs while decrypting.
   * @throws SMimeException
   *           If an error occurs while decrypting.
   */
  public SecretKey decryptSymmetricKey(Key inRecipientKey, KeyIdentifier inRecipientKeyIdentifier)
      throws SMimeException, InvalidKeyException {

    try {
      // Same exception rule as the index variant: InvalidKeyException unchanged, everything else
      // wrapped in SMimeException.
      return super.setupCipher(inRecipientKey, inRecipientKeyIdentifier);
    }
    catch (InvalidKeyException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new SMimeException("Key/content decryption error: " + ex.toString());
    }
  }

  /**
   * Decrypt the symmetric key using the specified private key /certificate pair.
   * 
   * @param inRecipientKey
   *          The private key of the recipient.
   * @param inRecipientCert
   *          The X.509 certificate of the recipient.
   * @return The symmetric key decrypted from the recipient's list.
   * @throws InvalidKeyException
   *           If an error occurs while decrypting.
   * @throws SMimeException
   *           If an error occurs while decrypting.
   */
  public SecretKey decryptSymmetricKey(Key inRecipientKey, X509Certificate inRecipientCert) throws SMimeException,
      InvalidKeyException {
    try {
      // Same exception rule as the index variant: InvalidKeyException unchanged, everything else
      // wrapped in SMimeException.
      return super.setupCipher(inRecipientKey, inRecipientCert);
    }
    catch (InvalidKeyException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new SMimeException("Key/content decryption error: " + ex.toString());
    }
  }

  /**
   * Return the content encryption algorithm identifier used by this object.
   * 
   * @return The content encryption algorithm identifier used by this object.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    return encryptedContentInfo_.getContentEncryptionAlgorithm();
  }

  /**
   * Return the index of the recipient specified by the given certificate.
   * 
   * @param inRecipientCert
   *          The certificate of the recipient we want to find.
   * @return The index of the recipient info specified by the certificate or -1 if no such can be found.
   */
  public int getRecipientInfoIndex(X509Certificate inRecipientCert) {
    int ourIndex = -1;
    Enumeration recipients = recipientInfos_.elements();
    RecipientInfo ri;
    while (recipients.hasMoreElements()) {
      // The index counts every entry, matching or not, so it is the position in recipientInfos_.
      // An empty list yields -1.
      ourIndex++;
      ri = (RecipientInfo) recipients.nextElement();
      // A non-null result from isRecipientInfoFor counts as a match. The first matching entry
      // wins.
      if (ri.isRecipientInfoFor(inRecipientCert) != null) {
        return ourIndex;
      }
    }
    return -1;
  }

  /**
   * Sets up the content cipher again with the stored key, algorithm and parameters, unless the key has been changed.
   * 
   * @exception NoSuchAlgorithmException
   *              if the cipher cannot be initialized
   */
  void updateVersion() throws NoSuchAlgorithmException {
    // setContentKey sets keyChanged_, so right after a new key this method does nothing.
    if (!keyChanged_) {
      // The preconditions are checked in this order: key, algorithm, content info. Each missing
      // one throws NullPointerException.
      if (symmetricKey_ == null) {
        throw new NullPointerException("Cannot init cipher: Missing content encryption key!");
      }
      if (encryptionAlgorithm == null) {
        throw new NullPointerException("Cannot init cipher: Missing content encryption algorithm id!");
      }
      if (encryptedContentInfo_ == null) {
        throw new NullPointerException("Cannot init cipher: Missing encrypted content info!");
      }

      try {
        // Reusing the parameters captured in setContentKey keeps the cipher on the same
        // parameters, such as an IV, as when it was first set up.
        encryptedContentInfo_.setupCipher(encryptionAlgorithm, symmetricKey_, algorithmParameters);
      }
      catch (InvalidKeyException ex) {
        // Key and parameter errors are reported as NoSuchAlgorithmException, the only checked
        // exception declared.
        throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
      }
      catch (InvalidAlgorithmParameterException ex) {
        throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
      }
    }
  }

  /**
   * Generate the symmetric key using the specified symmetric key algorithm of the specified key size using the specified
   * security provider.
   * 
   * @param inKeyAlgorithm
   *          The algorithm specifies the symmetric key algorithm that will be used to generate the symmetric key.
   * @param inKeySize
   *          The size of the symmetric key to generate.
   * @param inSecurityProvider
   *          The security provider.
   * @throws NoSuchAlgorithmException
   *           If the specified symmetric key algorithm is not supported by the provider.
   */
  void generateContentKey(AlgorithmID inKeyAlgorithm, int inKeySize, SecurityProvider inSecurityProvider)
      throws NoSuchAlgorithmException {
    SecurityProvider ourSecurityProvider;

    // The provider is stored as given, even if null. The default provider only serves key
    // generation here, and the null is passed on to setContentKey.
    securityProvider_ = inSecurityProvider;
    ourSecurityProvider = securityProvider_;
    if (ourSecurityProvider == null) {
      // use default security provider
      ourSecurityProvider = SecurityProvider.getSecurityProvider();
    }

    encryptionAlgorithm = inKeyAlgorithm;
    symmetricKey_ = ourSecurityProvider.generateKey(inKeyAlgorithm, inKeySize);

    // setContentKey stores the same algorithm and key again and builds a new encrypted content
    // info around them.
    setContentKey(inKeyAlgorithm, symmetricKey_, inSecurityProvider);
  }

  /**
   * Sets the content encryption algorithm and key and sets up a new encrypted content info with them.
   * 
   * @param encryptionAlgorithm_
   *          the content encryption algorithm
   * @param symmetricKey
   *          the secret key to use
   * @param securityProvider
   *          the security provider.
   * @throws NoSuchAlgorithmException
   *           if the cipher cannot be initialized with the given key or without parameters
   */
  void setContentKey(AlgorithmID encryptionAlgorithm_, SecretKey symmetricKey, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException {
    securityProvider_ = securityProvider;
    encryptionAlgorithm = encryptionAlgorithm_;
    symmetricKey_ = symmetricKey;
    // Marks the key as new, which makes updateVersion skip re-initialisation.
    keyChanged_ = true;

    // Each call replaces any previous encrypted content info. Its content type is always cms_data.
    encryptedContentInfo_ = new SMimeEncryptedContentInfo(ObjectID.cms_data, null);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);

    try {
      // Null parameters let the cipher choose its own, for example a fresh IV.
      encryptedContentInfo_.setupCipher(encryptionAlgorithm, (Key) symmetricKey_, (AlgorithmParameterSpec) null);
      // The cast holds because the info was created just above. The chosen parameters are kept for
      // updateVersion.
      algorithmParameters = ((SMimeEncryptedContentInfo) encryptedContentInfo_).getCipher().getParameters();
    }
    catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with generated cek: " + ex.toString());
    }
    catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException("Cannot init cipher with no parameters: " + ex.toString());
    }
  }

  /**
   * Generates a new content encryption key of the given size for the given algorithm and sets up the cipher with it.
   * 
   * @see #generateContentKey(AlgorithmID, int, SecurityProvider)
   */
  void initEncryption(AlgorithmID inKeyAlgorithm, int inKeySize, SecurityProvider inSecurityProvider)
      throws NoSuchAlgorithmException {
    generateContentKey(inKeyAlgorithm, inKeySize, inSecurityProvider);
  }

  /**
   * Sets up the cipher with the given content encryption algorithm and key.
   * 
   * @see #setContentKey(AlgorithmID, SecretKey, SecurityProvider)
   */
  void initEncryption(AlgorithmID inKeyAlgorithm, SecretKey inSymmetricKey, SecurityProvider inSecurityProvider)
      throws NoSuchAlgorithmException {
    setContentKey(inKeyAlgorithm, inSymmetricKey, inSecurityProvider);
  }

  /**
   * Readies the cipher before the content is encrypted again.
   * 
   * @see #updateVersion()
   */
  void prepareEncryption() throws NoSuchAlgorithmException {
    updateVersion();
  }

  /**
   * Generate and return an ASN.1 encoded object of this SMimeEncrypted object.
   * 
   * @param inBlockSize
   *          The block size used for indefinite length encoding.
   * @return An ASN.1 encoded object of this SMimeEncrypted object.
   * @exception CMSException
   *              If related data cannot be transformed.
   */
  public ASN1Object toASN1Object(int inBlockSize) throws CMSException {
    boolean ourIndefinite;
    ConstructedType ourSequence;
    ASN1Object ourContentInfo;

    blockSize_ = inBlockSize;
    // A positive block size gives indefinite length for both the outer SEQUENCE and the [0]
    // element. Zero or negative gives definite length.
    ourIndefinite = (inBlockSize > 0);

    ourSequence = new SEQUENCE(ourIndefinite);
    // This forms a ContentInfo-style wrapper: the content type followed by the enveloped data
    // under tag [0].
    ourSequence.addComponent(getContentType());
    ourContentInfo = new CON_SPEC(0, super.toASN1Object(blockSize_));

    ourContentInfo.setIndefiniteLength(ourIndefinite);

    ourSequence.addComponent(ourContentInfo);

    return ourSequence;
  }

  /**
   * Encode this object and write the encoded data to the specified output stream.
   * 
   * @param inOutputStream
   *          The output stream to write the encoded object to.
   * @throws IOException
   *           If an error occurs while writing to the output stream.
   */
  public void writeTo(OutputStream inOutputStream) throws IOException {
    // 2048 matches the default blockSize in SMimeContent.
    writeTo(inOutputStream, 2048);
  }

  /**
   * Encode this object and write the encoded data to the specified output stream.
   * 
   * @param inOutputStream
   *          The output stream to write the encoded object to.
   * @param inBlockSize
   *          The block size for this object used for indefinite length encoding.
   * @throws IOException
   *           If an error occurs while writing to the output stream.
   */
  public void writeTo(OutputStream inOutputStream, int inBlockSize) throws IOException {
    blockSize_ = inBlockSize;
    try {
      DerCoder.encodeTo(toASN1Object(), inOutputStream);
    }
    catch (CMSException ex) {
      // we can only convert it to an IOException
      throw new IOException(ex.toString());
    }
  }

}
