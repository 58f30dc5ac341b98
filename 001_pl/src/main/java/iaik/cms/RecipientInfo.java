package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This is the abstract super class for any RecipientInfo type. The method
 * parseRecipientInfo() determines the type of the RecipientInfo coded in the passed
 * ASN.1 object and returns an object of the correct sub class type.
 * 
 */
public abstract class RecipientInfo implements ASN1Type {

  /**
   * Just for debug purposes.
   * 
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * Value to identify a KeyTransRecipientInfo.
   * 
   */
  public static final int KEY_TRANSPORT_RECIPIENT_INFO = 0;

  /**
   * Value to identify a KeyAgreeRecipientInfo.
   * 
   */
  public static final int KEY_AGREE_RECIPIENT_INFO = 1;

  /**
   * Value to identify a KEKRecipientInfo.
   * 
   */
  public static final int KEK_RECIPIENT_INFO = 2;

  /**
   * Value to identify a PasswordRecipientInfo.
   * 
   */
  public static final int PASSWORD_RECIPIENT_INFO = 3;

  /**
   * Value to identify an OtherRecipientInfo.
   * 
   */
  public static final int OTHER_RECIPIENT_INFO = 4;

  /**
   * The version.
   * 
   */
  protected int version_;

  /**
   * The key encryption algorithm.
   * 
   */
  protected AlgorithmID keyEncryptionAlgorithm_;

  /**
   * The security provider.
   * 
   */
  protected SecurityProvider securityProvider_;

  /**
   * protected no argument constructor for any subclass.
   * 
   */
  protected RecipientInfo() {
  }

  /**
   * Creates an ASN1 SET of recipient infos.
   * 
   * @param infos the Vector of RecipientInfo objects
   * @return the created SET
   * @exception CMSException if the infos cannot be transformed into a SET.
   */
  public static SET createRecipientInfos(Vector infos) throws CMSException {
    // The SET is filled in the order of the Vector; an empty Vector yields an empty SET, and the
    // first element that is not a RecipientInfo aborts the whole call.
    SET recipientInfos = new SET();
    Object element;
    RecipientInfo recipientInfo;

    int version;

    try {
      for (Enumeration enumeration = infos.elements(); enumeration.hasMoreElements();) {
        element = enumeration.nextElement();
        if (!(element instanceof RecipientInfo)) {
          throw new CMSException("Only can add RecipientInfos to a SET OF RecipientInfos!");
        }

        recipientInfo = (RecipientInfo) element;
        version = recipientInfo.getVersion();
        // The CHOICE alternative is picked from the version number, not the class: version 2 is an
        // untagged KeyTransRecipientInfo, 3 is tagged [1], 4 is tagged [2] and -1 is tagged [4].
        switch (version) {
        case 2:
          // keyTransRecipientInfo, untagged
          recipientInfos.addComponent(recipientInfo.toASN1Object());
          break;
        case 0:
          // Version 0 is shared by KeyTransRecipientInfo and PasswordRecipientInfo, so the class
          // decides: a KeyTransRecipientInfo stays untagged, anything else is tagged [3].
          if (recipientInfo instanceof KeyTransRecipientInfo) {
            recipientInfos.addComponent(recipientInfo.toASN1Object());
            break;
          }
          // pwriTagged
          recipientInfos.addComponent(new CON_SPEC(3, recipientInfo.toASN1Object(), true));
          break;
        case 3:
          // keyAgreeRecipientInfo, tagged [1]
          recipientInfos.addComponent(new CON_SPEC(1, recipientInfo.toASN1Object(), true));
          break;
        case 4:
          // kekRecipientInfo, tagged [2]
          recipientInfos.addComponent(new CON_SPEC(2, recipientInfo.toASN1Object(), true));
          break;
        case -1:
          // other RecipientInfo
          recipientInfos.addComponent(new CON_SPEC(4, recipientInfo.toASN1Object(), true));
          break;
        // Any other version, for example 1, is rejected here rather than being written with a
        // guessed tag.
        default:
          throw new CMSException("Invalid RecipientInfo version: " + version);
        }
      }

    }
    catch (CodingException ex) {
      // Only the message of the CodingException is kept; its stack trace is not chained into the
      // CMSException.
      throw new CMSException("Error creating recipientInfo ASN1Object: " + ex.getMessage());
    }
    return recipientInfos;
  }

  /**
   * Decodes the recipientInfo from the passed ASN.1 object.
   * 
   * @param asn1Object the ASN.1 object to decode
   * @exception CodingException if this RecipientInfo cannot be decoded from the passed ASN1
   *              object.
   */
  public abstract void decode(ASN1Object asn1Object) throws CodingException;

  /**
   * Decrypts the CEK.
   * 
   * @param recipientsKey the key to use to decrypt the CEK
   * @return the decrypted content-encryption key
   * @exception CMSException if an error occurs
   */
  public SecretKey decryptKey(Key recipientsKey) throws CMSException, InvalidKeyException {
    return decryptKey(recipientsKey, null, "RAW");
  }

  /**
   * Decrypts the CEK.
   * 
   * @param recipientsKey the key to use to decrypt the CEK
   * @param recipientIdentifier the KeyIdentifier
   * @return the decrypted content-encryption key
   * @exception CMSException if an error occurs
   */
  public SecretKey decryptKey(Key recipientsKey, KeyIdentifier recipientIdentifier)
      throws CMSException, InvalidKeyException {
    return decryptKey(recipientsKey, recipientIdentifier, "RAW");
  }

  /**
   * Decrypts the CEK.
   * 
   * @param recipientKey the key to use to decrypt the CEK
   * @param kid the KeyIdentifier
   * @param options options used by the SecurityProvider
   * @return the decrypted content-encryption key
   * @exception CMSException if an error occurs
   */
  public abstract SecretKey decryptKey(Key recipientKey, KeyIdentifier kid, String options)
      throws CMSException, InvalidKeyException;

  /**
   * Decrypts the CEK.
   * 
   * @param recipientKey the key to use to decrypt the CEK
   * @param options options used by the SecurityProvider
   * @return the decrypted content-encryption key
   * @exception CMSException if an error occurs
   */
  public SecretKey decryptKey(Key recipientKey, String options) throws CMSException,
      InvalidKeyException {
    return decryptKey(recipientKey, null, options);
  }

  /**
   * Encrypts the passed content-encryption key with the key specified in this recipientInfo.
   * 
   * @param aesKey the content-encryption key to encrypt.
   * @exception CMSException if the passed key could not be encrypted.
   */
  public abstract void encryptKey(SecretKey aesKey) throws CMSException;

  /**
   * Returns the key encryption algorithm identified by this recipientInfo.
   * 
   * @return the key encryption algorithm identified by this recipientInfo.
   */
  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm_;
  }

  /**
   * Returns the encrypted key for the recipient identified by the passed key identifier.
   * 
   * @param kid the KeyIdentifier
   * @return the encrypted key
   * @exception CMSException if an error occurs
   */
  public abstract byte[] getEncryptedKey(KeyIdentifier kid) throws CMSException;

  /**
   * Returns the recipient identifiers of this recipientInfo.
   * 
   * @return the recipient identifiers of this recipientInfo.
   */
  public abstract KeyIdentifier[] getRecipientIdentifiers();

  /**
   * Returns the recipientInfo type: KEY_TRANSPORT_RECIPIENT_INFO,
   * KEK_RECIPIENT_INFO, KEY_AGREE_RECIPIENT_INFO, PASSWORD_RECIPIENT_INFO
   * or OTHER_RECIPIENT_INFO.
   * 
   * @return the recipientInfo type
   */
  public int getRecipientInfoType() {
    // An unknown version falls through the switch and is returned as the type itself, so callers
    // may see values outside 0..4.
    int type = version_;

    switch (version_) {
    case 2:
      type = KEY_TRANSPORT_RECIPIENT_INFO;
      break;
    // Must stay in step with createRecipientInfos: version 0 means key transport only for a
    // KeyTransRecipientInfo, otherwise password.
    case 0:
      if (this instanceof KeyTransRecipientInfo) {
        type = KEY_TRANSPORT_RECIPIENT_INFO;
        break;
      }
      type = PASSWORD_RECIPIENT_INFO;
      break;
    case 3:
      type = KEY_AGREE_RECIPIENT_INFO;
      break;
    case 4:
      type = KEK_RECIPIENT_INFO;
      break;
    case -1:
      // other RecipientInfo
      type = OTHER_RECIPIENT_INFO;
      break;
    }
    return type;
  }

  /**
   * Returns the security provider in use.
   * 
   * @return the security provider in use
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  /**
   * Returns the version.
   * 
   * @return the version
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Returns true, if this recipientInfo identifies the recipient, too.
   * 
   * @param recipientKeyIdentifier the key identifier identifying a recipient.
   * @return true, if this recipientInfo identifies the recipient, too
   */
  public abstract boolean isRecipientInfoFor(KeyIdentifier recipientKeyIdentifier);

  /**
   * Checks whether this recipientInfo identifies the recipient with the passed certificate.
   * 
   * @param recipientsCertificate the certificate evaluated to this recipientInfo to find the
   *          matching KeyIdentifier.
   * @return the CertificateIdentifier of the identified recipient.
   */
  public abstract CertificateIdentifier isRecipientInfoFor(X509Certificate recipientsCertificate);

  /**
   * Parses the RecipientInfo from the passed ASN1 object and returns an object of the correct
   * subclass type.
   * 
   * @param asn1Object the ASN1 object containing a RecipientInfo
   * @return a RecipientInfo of the correct subclass
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1Object) throws CMSParsingException {
    return parseRecipientInfo(asn1Object, null);
  }

  /**
   * Parses the RecipientInfo from the passed ASN1 object and returns an object of the correct
   * subclass type.
   * 
   * @param asn1Object the ASN1 object containing a RecipientInfo
   * @param securityProvider the security provider to use
   * @return a RecipientInfo of the correct subclass
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   */
  public static RecipientInfo parseRecipientInfo(ASN1Object asn1Object,
      SecurityProvider securityProvider) throws CMSParsingException {
    RecipientInfo recipientInfo = null;

    try {
      // An untagged SEQUENCE can only be a KeyTransRecipientInfo; all other alternatives arrive
      // context-specific tagged.
      if (asn1Object.isA(ASN.SEQUENCE)) {
        recipientInfo = new KeyTransRecipientInfo(asn1Object);
        recipientInfo.setSecurityProvider(securityProvider);
      }
      else {
        // Anything that is neither a SEQUENCE nor a CON_SPEC fails this cast; the
        // ClassCastException is turned into a CMSParsingException by the catch below.
        CON_SPEC taggedElement = (CON_SPEC) asn1Object;
        // The tag is read before forceImplicitlyTagged so the switch sees the original context
        // tag.
        int tag = taggedElement.getAsnType().getTag();
        // The tags are implicit, so the content must be reinterpreted as a SEQUENCE before a
        // subclass can decode it.
        taggedElement.forceImplicitlyTagged(ASN.SEQUENCE);
        switch (tag) {
        case 1:
          recipientInfo = new KeyAgreeRecipientInfo((ASN1Object) taggedElement.getValue(),
              securityProvider);
          break;
        case 2:
          recipientInfo = new KEKRecipientInfo((ASN1Object) taggedElement.getValue(),
              securityProvider);
          break;
        case 3:
          recipientInfo = new PasswordRecipientInfo((ASN1Object) taggedElement.getValue(),
              securityProvider);
          break;
        // OtherRecipientInfo is built without the provider, so a provider passed here never
        // reaches it.
        case 4:
          recipientInfo = new OtherRecipientInfo((ASN1Object) taggedElement.getValue());
          break;
        default:
          throw new CMSParsingException("Invalid RecipientInfo tag: " + tag);
        }
      }
    }
    catch (Exception ex) {
      throw new CMSParsingException("Error parsing recipient info: " + ex.getMessage());
    }

    return recipientInfo;
  }

  /**
   * Parses the RecipientInfo from the passed input stream and returns an object of the
   * correct subclass type.
   * 
   * @param input the InputStream containing the RecipientInfo coded in DER
   * @return a RecipientInfo of the correct subclass
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   * @exception IOException is thrown if the RecipientInfo could not be read from the input
   *              stream or decoded.
   */
  public static RecipientInfo parseRecipientInfo(InputStream input) throws IOException,
      CMSParsingException {
    return parseRecipientInfo(input, null);
  }

  /**
   * Parses the RecipientInfo from the passed input stream and returns an object of the
   * correct subclass type.
   * 
   * @param input the InputStream containing the RecipientInfo coded in DER
   * @param securityProvider the security provider to use
   * @return a RecipientInfo of the correct subclass
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   * @exception IOException is thrown if the RecipientInfo could not be read from the input
   *              stream or decoded.
   */
  public static RecipientInfo parseRecipientInfo(InputStream input,
      SecurityProvider securityProvider) throws IOException, CMSParsingException {
    // An existing DerInputStream is reused so that its position is shared with the caller and not
    // read through a second wrapper.
    DerInputStream der = input instanceof DerInputStream ? (DerInputStream) input
        : new DerInputStream(input);

    try {
      return parseRecipientInfo(DerCoder.decode(der), securityProvider);
    }
    catch (CodingException ex) {
      throw new CMSParsingException("Error parsing recipient infos: " + ex.getMessage());
    }
  }

  /**
   * Parses the SET of RecipientInfos from the passed input stream.
   * 
   * @param input the InputStream containing the SET of RecipientInfos coded in DER
   * @return the parsed RecipientInfos as an array of RecipientInfos
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   * @exception IOException is thrown if the recipient infos could not be read from the input
   *              stream or decoded.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream input) throws IOException,
      CMSParsingException {
    return parseRecipientInfos(input, null);
  }

  /**
   * Parses the SET of RecipientInfos from the passed input stream.
   * 
   * @param input the InputStream containing the SET of RecipientInfos coded in DER
   * @param securityProvider the security provider to use
   * @return the parsed RecipientInfos as an array of RecipientInfos
   * @exception CMSParsingException is thrown if the RecipientInfo could not be parsed.
   * @exception IOException is thrown if the recipient infos could not be read from the input
   *              stream or decoded.
   */
  public static RecipientInfo[] parseRecipientInfos(InputStream input,
      SecurityProvider securityProvider) throws IOException, CMSParsingException {
    DerInputStream der = input instanceof DerInputStream ? (DerInputStream) input
        : new DerInputStream(input);
    // Only the SET header is consumed here; its elements are then read one at a time from the
    // returned sub-stream.
    der = der.readSet();
    Vector recipientInfos = new Vector();
    // nextTag() returns a negative value once the SET content is exhausted, so an empty SET gives
    // an empty array, not null.
    while (der.nextTag() > -1) {
      recipientInfos.addElement(parseRecipientInfo(der, securityProvider));
    }

    RecipientInfo[] parsedRecipientInfos = new RecipientInfo[recipientInfos.size()];
    recipientInfos.copyInto(parsedRecipientInfos);

    return parsedRecipientInfos;
  }

  /**
   * Sets the security provider to use.
   * 
   * @param securityProvider the security provider to use
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Returns this object as an ASN.1 object.
   * 
   * @return this object as an ASN.1 object.
   * @exception CodingException if an error occurs while creating the ASN.1 object.
   */
  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * Returns a String representation of this object.
   * 
   * @return a String representation of this object.
   */
  public abstract String toString();
}
