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
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

/**
 * This class represents the CMS EnvelopedData content type.
 *
 */
public class EnvelopedData extends EnvelopedDataStream implements Content {

  /**
   * With -1, toASN1Object keeps a non-positive block size and builds the outer SEQUENCE with false
   * (because blockSize > 0 fails), unlike the 2048 default of the stream class.
   */
  protected EnvelopedData() {
    blockSize_ = -1;
  }

  /**
   * Creates an EnvelopedData from an ASN1Object.
   *
   * @param ev the ASN1Object containing the CMS EnvelopedData.
   * @throws CMSParsingException if the specified object does not represent 
   * a CMS EnvelopedData object.
   */
  public EnvelopedData(ASN1Object ev) throws CMSParsingException {
    this(ev, null);
  } 



  /**
   * Creates an EnvelopedData from an ASN1Object and sets the SecurityProvider 
   * to be used. The security provider is also used for parsing the CMS 
   * EnvelopedData.
   *
   * @param ev the ASN1Object containing the CMS EnvelopedData.
   * @param provider the security provider to use.
   * @throws CMSParsingException if the specified object does not represent 
   * a CMS EnvelopedData object.
   */
  public EnvelopedData(ASN1Object ev, SecurityProvider provider) 
    throws CMSParsingException {

    this();

    // The provider is set before decode so that parsing of recipient infos and of the encrypted
    // content info uses it.
    securityProvider_ = provider;

    decode(ev);

  } /* <init> */


  /**
   * Creates an EnvelopedData with the given data.
   * This method can be used to create a CMS EnvelopedData object with
   * content type other than {@link iaik.asn1.ObjectID#cms_data}.
   *
   * @param contentType the type of the content.
   * @param data the content (e.g. the serialized compressedData)
   * @param encryptionAlgorithm the encryption algorithm to be used.
   * @throws NoSuchAlgorithmException if the default security
   * provider does not support the specified algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public EnvelopedData(ObjectID contentType, byte[] data, 
                       AlgorithmID encryptionAlgorithm)
    throws NoSuchAlgorithmException {
    // -1 selects this class's default block size at encoding time.
    this(contentType, data, encryptionAlgorithm, -1);
  }

  /**
   * Creates an EnvelopedData with the given data.
   * This method can be used to create a CMS EnvelopedData object with
   * content type other than {@link iaik.asn1.ObjectID#cms_data}.
   *
   * @param contentType the type of the content.
   * @param data the content (e.g. the serialized compressedData)
   * @param encryptionAlgorithm the encryption algorithm to be used.
   * @param blockSize the size of ASN.1 encoding blocks.
   * @throws NoSuchAlgorithmException if the default security
   * provider does not support the specified algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public EnvelopedData(ObjectID contentType, byte[] data, 
                       AlgorithmID encryptionAlgorithm, int blockSize)
    throws NoSuchAlgorithmException {
    this(contentType, data, encryptionAlgorithm, blockSize, null);
  }

  /**
   * Creates an EnvelopedData with the given data.
   * This method can be used to create a CMS EnvelopedData object with
   * content type other than {@link iaik.asn1.ObjectID#cms_data}.
   *
   * @param contentType the type of the content.
   * @param data the content (e.g. the serialized compressedData)
   * @param encryptionAlgorithm the encryption algorithm to be used.
   * @param blockSize the size of ASN.1 encoding blocks.
   * @param provider the security provider to use.
   * @throws NoSuchAlgorithmException if the specified security
   * provider does not support the specified algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public EnvelopedData(ObjectID contentType, byte[] data, 
                       AlgorithmID encryptionAlgorithm, int blockSize,
                       SecurityProvider provider)
    throws NoSuchAlgorithmException {

    this();

    securityProvider_ = provider;

    // The provider is passed to the content info before setupCipher, which creates the symmetric
    // content key and returns it.
    encryptedContentInfo_ = new EncryptedContentInfo(contentType, data);
    encryptedContentInfo_.setSecurityProvider(securityProvider_);  
    symmetricKey_ = encryptedContentInfo_.setupCipher(encryptionAlgorithm, blockSize);

    // Makes the next toASN1Object encrypt the new key for every recipient.
    keyChanged_ = true;

  } /* <init> */


  /**
   * Creates an EnvelopedData from an InputStream.
   *
   * @param in the InputStream containing the CMS EnvelopedData.
   * @throws IOException if the encoded data is not valid.
   * @throws CMSParsingException if the specified data does not represent 
   * a CMS EnvelopedData object.
   */
  public EnvelopedData(InputStream in) 
    throws CMSParsingException, IOException {
    this(in, null);
  }

  
  /**
   * Creates an EnvelopedData from an InputStream and sets the SecurityProvider 
   * to be used. The security provider is also used for parsing the CMS 
   * EnvelopedData.
   *
   * @param in the InputStream containing the CMS EnvelopedData.
   * @param provider the security provider to be used.
   * @throws IOException if the encoded data is not valid.
   * @throws CMSParsingException if the specified data does not represent 
   * a CMS EnvelopedData object.
   */
  public EnvelopedData(InputStream in, SecurityProvider provider) 
    throws CMSParsingException, IOException {

    this();

    securityProvider_ = provider;

    decode(in);

  } /* <init> */


  /**
   * Creates an EnvelopedData with the given data.
   *
   * @param data the content (e.g. the serialized compressedData)
   * @param encryptionAlgorithm the encryption algorithm to be used.
   * @throws NoSuchAlgorithmException if the default security
   * provider does not support the specified algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public EnvelopedData(byte[] data, AlgorithmID encryptionAlgorithm)
    throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, data, encryptionAlgorithm, -1);
  
  } /* <init> */


  /**
   * Creates an EnvelopedData with the given data.
   *
   * @param data the content (e.g. the serialized compressedData)
   * @param encryptionAlgorithm the encryption algorithm to be used.
   * @param blockSize the size of ASN.1 encoding blocks.
   * @throws NoSuchAlgorithmException if the default security
   * provider does not support the specified algorithm.
   * @see iaik.asn1.structures.AlgorithmID
   */
  public EnvelopedData(byte[] data, AlgorithmID encryptionAlgorithm,
                       int blockSize)
    throws NoSuchAlgorithmException {

    this(ObjectID.cms_data, data, encryptionAlgorithm, blockSize);

  } /* <init> */


  /**
   * Creates an EnvelopedData from the given EncryptedContentInfo and
   * recipientInfos.
   *
   * @param recipientInfos the RecipientInfos.
   * @param encryptedContentInfo the EncryptedContentInfo (e.g. containing the compressedData)
   */
  public EnvelopedData(RecipientInfo[] recipientInfos,
                       EncryptedContentInfo encryptedContentInfo) {

    this();

    // symmetricKey_ stays null here, so toASN1Object never calls encryptKey and encodes the
    // recipient infos as given.
    setRecipientInfos(recipientInfos);
    encryptedContentInfo_ = encryptedContentInfo;

  } /* <init> */


  /**
   * Decodes (parses) the given ASN1Object.
   * @param ev the ASN1Object containing the CMS EnvelopedData.
   * @throws CMSParsingException if the specified object does not represent 
   * a CMS EnvelopedData object.
   */
  public void decode(ASN1Object ev) throws CMSParsingException {
    
    try {

      // The object is re-encoded to DER and parsed by the stream decoder, so both inputs share one
      // parser. IOException is reported as CMSParsingException.
      decode(new ByteArrayInputStream(DerCoder.encode(ev)));

    } catch (IOException ioex) {
      throw new CMSParsingException(ioex.getMessage());
    }

  } /* decode */


  /**
   * Decodes (parses) from an InputStream.
   *
   * @param in the InputStream containing the CMS EnvelopedData.
   * @throws IOException if the encoded data is not valid.
   * @throws CMSParsingException if the specified data does not represent 
   * a CMS EnvelopedData object.
   */
  public void decode(InputStream in) throws IOException, CMSParsingException {

    if (in instanceof DerInputStream == false) {
        in = new DerInputStream(in);
    }

    DerInputStream innerContent;

    // Accepts a full ContentInfo or the bare EnvelopedData SEQUENCE, chosen by the first tag.
    DerInputStream contentInfo = ((DerInputStream)in).readSequence();

    // tag 6: OBJECT IDENTIFIER
    if (contentInfo.nextTag() == 6) {
      // EnvelopedData in contentInfo
      ObjectID contentType = contentInfo.readObjectID();
      if (!contentType.equals(ObjectID.cms_envelopedData))
        throw new CMSParsingException("Content type not EnvelopedData!");

      innerContent = contentInfo.readContextSpecific();
      innerContent = innerContent.readSequence();
    }
    else {
      // content given as inner Sequence
      innerContent = contentInfo;  
    }

    version_ = innerContent.readInteger().intValue();

    // get the OriginatorInfo
    if (innerContent.nextIsContextSpecific()) {
      // tag 16: SEQUENCE
      int tag = innerContent.readContextSpecific(16);

      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: "+tag);
      }
      originatorInfo_ = new OriginatorInfo(innerContent);
    }

    // get recipient infos
    RecipientInfo[] riArray = RecipientInfo.parseRecipientInfos(innerContent,
      securityProvider_);

    recipientInfos_ = Util.getVector(riArray);

    // try to recognize originator certificates for key agreement recipient infos
    if (originatorInfo_ != null && originatorInfo_.isEmpty() == false) {
      for (int i = 0; i < riArray.length; i++) {
        switch (riArray[i].getRecipientInfoType()) {
          case 1: // key agreement recipient info
            KeyAgreeRecipientInfo keriInfo = (KeyAgreeRecipientInfo)riArray[i];
            KeyIdentifier originatorId = keriInfo.getOriginator();

            if (originatorId != null &&
                originatorId.getKeyIdType() != 4) {
              try {
                X509Certificate originatorCert = originatorInfo_.
                  getCertificate((CertificateIdentifier)originatorId);

                if (originatorCert != null) {
                  keriInfo.setOriginatorKeyPair(originatorCert.getPublicKey(), 
                                                null);
                }
              } catch (Exception ex) {
                // ignore
              }
            }
        } /* switch */
      } /* for */
    }

    // get the EncryptedContentInfo
    encryptedContentInfo_ = new EncryptedContentInfo();
    // The provider must be set before decode so that content decryption setup uses it.
    encryptedContentInfo_.setSecurityProvider(securityProvider_);  
    encryptedContentInfo_.decode(innerContent);

    // Unlike the stream class, the optional [1] unprotected attributes are read right here,
    // directly after the encrypted content info.
    if (innerContent.nextIsContextSpecific()) {
      // Unprotected Attributes
      int tag;
      try {
        // tag 17: SET
        tag = innerContent.readContextSpecific(17);
        if (tag != 1) {
          throw new CMSParsingException("Invalid tag for unprotected attributes: " + tag);
        }
        ASN1Object unprotectedAttributes = DerCoder.decode(innerContent);
        unprotectedAttrs_ = CMSAttributes.decodeAttributes(unprotectedAttributes);
      }
      catch (CodingException ex) {
        throw new CMSParsingException("Error parsing unprotected attributes: " + ex.getMessage());
      }
    }

    // read trailing EOC (IAIK provider 3.16 or later)
    if (Utils.getIaikProviderVersion() >= 3.16) {
        // Reads the closing end-of-contents octets only when the reported provider version is at
        // least 3.16.
        innerContent.readEOC();
    }

  } /* decode */


  /**
   * Gets the decrypted content of this EnvelopedData.
   *
   * @return the decrypted content.
   */
  public byte[] getContent() {
    // Every constructor of this class stores an EncryptedContentInfo, which this cast relies on.
    return ((EncryptedContentInfo)encryptedContentInfo_).getContent();
  }


  /**
   * Returns the ASN.1-DER encoding corresponding to this EnvelopedData object.
   *
   * @return the ASN.1-DER encoding of this EnvelopedData.
   * @throws CMSException
   *   <ol>
   *     <li>if no RecipientInfos are specified.</li>
   *     <li>if the ASN.1 encoding cannot be created.</li>
   *   </ol>
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), bOut);
      return bOut.toByteArray();
    } catch (IOException ioex) {
      throw new CMSException(ioex.getMessage());
    }
  }


  /**
   * Sets the content to be encrypted.
   *
   * @param content the content to be encrypted.
   */
  public void setContent(byte[] content) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content. "+
        "Internal EncryptedContentInfo not initialized!");
    }
    ((EncryptedContentInfo)encryptedContentInfo_).setContent(content);
  }


  /**
   * Sets the stream to provide the content for encryption.
   *
   * @param in the content stream.
   */
  public void setInputStream(InputStream in) {
    if (encryptedContentInfo_ == null) {
      throw new NullPointerException("Cannot set content input stream. "+
        "Internal EncryptedContentInfo not initialized!");
    }
    encryptedContentInfo_.setInputStream(in);
  }


  protected ASN1Object toASN1Object(int blockSize) throws CMSException {

    if (blockSize <= 0) {
      blockSize = blockSize_;
    }

    // Encoding without any recipients is rejected, because the RecipientInfos component is
    // required.
    if (recipientInfos_ == null) {
      throw new CMSException("No recipients specified.");
    }

    // The key is encrypted for all recipients once per key change. Later encodings reuse those
    // results until keyChanged_ is set again.
    if (symmetricKey_ != null &&
        keyChanged_ == true) {

      // encrypt symmetricKey_ for all recipients

      Enumeration recipients = recipientInfos_.elements();

      while (recipients.hasMoreElements()) {
        ((RecipientInfo)recipients.nextElement()).encryptKey(symmetricKey_);
      }

      keyChanged_ = false;
    }

    encryptedContentInfo_.setBlockSize(blockSize);

    // Only a positive block size gives SEQUENCE(true). With the default of -1 the outer SEQUENCE
    // is built with false.
    ConstructedType envelopedData = new SEQUENCE(blockSize > 0);

    try {

      envelopedData.addComponent(new INTEGER(version_));

      // An empty OriginatorInfo is left out rather than encoded as an empty [0].
      if (originatorInfo_ != null && originatorInfo_.isEmpty() == false) {
        // originator info
        ASN1Object oi = originatorInfo_.toASN1Object();
        envelopedData.addComponent(new CON_SPEC(0, oi, true));
      }

      envelopedData.addComponent(RecipientInfo.createRecipientInfos(recipientInfos_));

      envelopedData.addComponent(encryptedContentInfo_.toASN1Object());

      // add the DER encoded unprotected attributes as an
      // IMPLICIT top level optional component

      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        // Attributes are only added when at least one exists. A null or empty array leaves the
        // optional [1] out.
        ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
        envelopedData.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
      }

    } catch (CodingException cex) {
      throw new CMSException(cex.toString());
    }

      return envelopedData;

  } /* toASN1Object */


}
