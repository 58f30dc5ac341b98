package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * This class implements an object to produce and to parse the CMS AuthenticatedData content type.
 *
 */
public class AuthenticatedData extends AuthenticatedDataStream implements Content {

  /**
   * AuthenticatedData contents.
   */
  private byte[] content;

  /**
   * Default constructor needed by parse methods.
   */
  protected AuthenticatedData() {
    super();
    // -1 means no block size is set, so toASN1Object encodes with definite lengths unless a
    // positive value is passed.
    blockSize = -1;
  }

  /**
   * Constructor useful for generating an AuthenticatedData message from given content.
   *
   * @param encapsulatedContentType The encapsulated content identifier, must not be null.
   * @param content The encapsulated content.
   * @param macAlgorithm The MAC algorithm, must not be null.
   * @param keySize The key size of the MAC key.
   * @param macParameters The MAC algorithm parameters.
   * @param mode The mode, valid values are AuthenticatedDataStream.IMPLICIT and AuthenticatedDataStream.EXPLICIT.
   *
   * @exception NoSuchAlgorithmException If the MAC algorithm or the digest algorithm is not supported or the key size
   * is not valid.
   * @exception NullPointerException If the encapsulatedContentType or the macAlgorithm is null.
   * @exception IllegalArgumentException If the mode is invalid.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
      AlgorithmParameterSpec macParameters, int mode) throws NoSuchAlgorithmException {
    this(encapsulatedContentType, content, macAlgorithm, keySize, macParameters, null, mode, null);
  }

  /**
   * Constructor useful for generating an AuthenticatedData message from given content and using a provider
   * other than the default one.
   *
   * @param encapsulatedContentType The encapsulated content identifier, must not be null.
   * @param content The encapsulated content.
   * @param macAlgorithm The MAC algorithm, must not be null.
   * @param keySize The key size of the MAC key.
   * @param macParameters The Mac algorithm parameters.
   * @param mode The mode, valid values are AuthenticatedDataStream.IMPLICIT and AuthenticatedDataStream.EXPLICIT.
   * @param provider The security provider.
   *
   * @exception NoSuchAlgorithmException If the MAC algorithm or the digest algorithm is not supported or the key size
   * is not valid.
   * @exception NullPointerException If the encapsulatedContentType or the macAlgorithm is null.
   * @exception IllegalArgumentException If the mode is invalid.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
      AlgorithmParameterSpec macParameters, int mode, SecurityProvider provider) throws NoSuchAlgorithmException {
    this(encapsulatedContentType, content, macAlgorithm, keySize, macParameters, null, mode, provider);
  }

  /**
   * Constructor useful for generating an AuthenticatedData message from given content.
   *
   * @param encapsulatedContentType The encapsulated content identifier, must not be null.
   * @param content The encapsulated content.
   * @param macAlgorithm The MAC algorithm, must not be null.
   * @param keySize The key size of the MAC key.
   * @param macParameters The Mac algorithm parameters.
   * @param digestAlgorithm The digest algorithm.
   * @param mode The mode, valid values are AuthenticatedDataStream.IMPLICIT and AuthenticatedDataStream.EXPLICIT.
   *
   * @exception NoSuchAlgorithmException If the MAC algorithm or the digest algorithm is not supported or the key size
   * is not valid.
   * @exception NullPointerException If the encapsulatedContentType or the macAlgorithm is null.
   * @exception IllegalArgumentException If the mode is invalid.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
      AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm, int mode) throws NoSuchAlgorithmException {
    this(encapsulatedContentType, content, macAlgorithm, keySize, macParameters, digestAlgorithm, mode, null);
  }

  /**
   * Constructor useful for generating an AuthenticatedData message from given content.
   *
   * @param encapsulatedContentType The encapsulated content identifier, must not be null.
   * @param content The encapsulated content.
   * @param macAlgorithm The MAC algorithm, must not be null.
   * @param keySize The key size of the MAC key.
   * @param macParameters The Mac algorithm parameters.
   * @param digestAlgorithm The digest algorithm.
   * @param mode The mode, valid values are AuthenticatedDataStream.IMPLICIT and AuthenticatedDataStream.EXPLICIT.
   * @param provider The security provider.
   *
   * @exception NoSuchAlgorithmException If the MAC algorithm or the digest algorithm is not supported or the key size
   * is not valid.
   * @exception NullPointerException If the encapsulatedContentType or the macAlgorithm is null.
   * @exception IllegalArgumentException If the mode is invalid.
   */
  public AuthenticatedData(ObjectID encapsulatedContentType, byte[] content, AlgorithmID macAlgorithm, int keySize,
      AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm, int mode, SecurityProvider provider)
  throws NoSuchAlgorithmException {
    this();

    if (encapsulatedContentType == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }
    if (mode != AuthenticatedDataStream.IMPLICIT && mode != AuthenticatedDataStream.EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + AuthenticatedDataStream.IMPLICIT + " (implicit) or " + AuthenticatedDataStream.EXPLICIT + " (explicit)");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    this.encapsulatedContentType = encapsulatedContentType;
    this.content = content;
    this.macAlgorithm = macAlgorithm;
    this.keySize = keySize;
    this.macParameters = macParameters;
    this.digestAlgorithm = digestAlgorithm;
    this.provider = provider;
    this.mode = mode;

    // generate the mac key
    SecurityProvider p = this.provider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }
    // The MAC key is generated now but remains pending until toASN1Object wraps it for each
    // recipient info.
    macKey = p.generateKey(this.macAlgorithm, this.keySize);
    keyPending = true;
  }

  /**
   * Constructor useful for generating an AuthenticatedData message from given content and an already
   * calculated MAC value.
   *
   * @param encapsulatedType The encapsulated content identifier, must not be null.
   * @param content The encapsulated content.
   * @param macAlgorithm The MAC algorithm, must not be null.
   * @param mac The MAC value.
   * @param digestAlgorithm The digest algorithm.
   * @param mode The mode, valid values are AuthenticatedDataStream.IMPLICIT and AuthenticatedDataStream.EXPLICIT.
   *
   * @exception NullPointerException If the encapsulatedContentType or the macAlgorithm is null.
   * @exception IllegalArgumentException If the mode is invalid.
   */
  public AuthenticatedData(ObjectID encapsulatedType, byte[] content, AlgorithmID macAlgorithm, byte[] mac,
      AlgorithmID digestAlgorithm, int mode) throws NoSuchAlgorithmException {
    this();

    if (encapsulatedType == null) {
      throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");
    }
    if (mode != AuthenticatedDataStream.IMPLICIT && mode != AuthenticatedDataStream.EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected "
          + AuthenticatedDataStream.IMPLICIT + " (implicit) or " + AuthenticatedDataStream.EXPLICIT + " (explicit)");
    }
    this.encapsulatedContentType = encapsulatedType;
    this.content = content;
    this.macAlgorithm = macAlgorithm;
    this.mac = mac;
    this.digestAlgorithm = digestAlgorithm;
    // No key is generated here; the given MAC value is written out unchanged, so recipient infos
    // must get the key through setupMac before encoding.
    this.keyPending = false;
    this.mode = mode;
  }

  /**
   * Creates a new AuthenticatedData and read its contents from the given input stream. The data can be encoded (as
   * defined by CMS) or pure.
   *
   * @param is InputStream providing the AuthenticatedData object.
   * @exception CMSParsingException If the stream does not contain a proper encoded AuthenticatedData.
   * @exception IOException If the provided stream cannot be read.
   */
  public AuthenticatedData(InputStream is) throws CMSParsingException, IOException {
    this(is, null);
  }

  /**
   * Creates a new AuthenticatedData and read its contents from the given input stream. The data can be encoded (as
   * defined by CMS) or pure.
   *
   * @param is InputStream providing the AuthenticatedData object.
   * @param provider The security provider.
   * @exception CMSParsingException If the stream does not contain a proper encoded AuthenticatedData.
   * @exception IOException If the provided stream cannot be read.
   */
  public AuthenticatedData(InputStream is, SecurityProvider provider) throws CMSParsingException, IOException {
    this();
    this.provider = provider;
    decode(is);
  }

  /**
   * Decodes this AuthenticatedData object from the given ASN1Object.
   *
   * @param asn ASN1Object containing a valid encoded AuthenticatedData .
   *
   * @exception CMSParsingException If the InputStream cannot be parsed.
   */
  public void decode(ASN1Object asn) throws CMSParsingException {
    try {
      // The ASN1Object is re-encoded to DER and parsed as a stream, so both decode paths share the
      // same logic.
      decode(new ByteArrayInputStream(DerCoder.encode(asn)));
    } catch (IOException ex) {
      throw new CMSParsingException(ex.getMessage());
    }
  }

  /**
   * Decodes this AuthenticatedData object from the given InputStream.
   *
   * @param is InputStream containing a valid encoded AuthenticatedData.
   *
   * @exception IOException If the stream cannot be read.
   * @exception CMSParsingException If the InputStream cannot be parsed.
   */
  public void decode(InputStream is) throws IOException, CMSParsingException {
    // Marks the object as parsed so verifyMac keeps the received attribute order instead of
    // re-sorting it.
    decoded = true;
    DerInputStream derIn = is instanceof DerInputStream ? (DerInputStream) is : new DerInputStream(is);

    // look if we encounter the version if AuthenticatedData ContentInfo
    DerInputStream dervalStream = derIn.readSequence();

    // tag 6: OBJECT IDENTIFIER
    if (dervalStream.nextTag() == 6) {
      ObjectID contentID = dervalStream.readObjectID();
      if (!contentID.equals(ObjectID.cms_authData)) {
        throw new CMSParsingException("Content type not AutheticatedData!");
      }
      // we left the ContentInfo structure!
      dervalStream = dervalStream.readContextSpecific().readSequence();
    }
    derStream = dervalStream;

    // retrieve version
    this.version = derStream.readInteger().intValue();

    // check for OriginatorInfo
    if (derStream.nextIsContextSpecific()) {
      int tag = derStream.readContextSpecific(16);
      if (tag != 0) {
        throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag + "(Expected 0)");
      }
      originatorInfo = new OriginatorInfo(derStream);
    }

    // retrieve the RecipientInfos
    RecipientInfo[] recipInfos = RecipientInfo.parseRecipientInfos(derStream, provider);
    recipientInfos = Util.getVector(recipInfos);

    // retrieve originator key
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      for (int i = 0; i < recipInfos.length; i++) {
        // type 1: key agreement recipient info
        if (recipInfos[i].getRecipientInfoType() == 1) {
          KeyAgreeRecipientInfo keyAgreePWRI = (KeyAgreeRecipientInfo) recipInfos[i];
          KeyIdentifier originator = keyAgreePWRI.getOriginator();
          // Key id type 4 is excluded because it is not resolved through a certificate; only the
          // other identifiers are cast and looked up.
          if (originator != null && originator.getKeyIdType() != 4) {
            try {
              X509Certificate x509Certificate = originatorInfo
                  .getCertificate((CertificateIdentifier) originator);
              if (x509Certificate != null) {
                // set/override originator public key of the recipient info
                keyAgreePWRI.setOriginatorKeyPair(x509Certificate.getPublicKey(), null);
              }
            } catch (Exception e) {
              // not found!
            }
          }
        }
      }
    }

    // retrieve the MAC algorithm
    macAlgorithm = new AlgorithmID(derStream);

    // check for digest algorithm
    if (derStream.nextIsContextSpecific()) {
      int tag = derStream.readContextSpecific(16);
      if (tag != 1) {
        throw new CMSParsingException("Invalid digestAlgorithm tag: " + tag + "(Expected 1)");
      }
      digestAlgorithm = new AlgorithmID(derStream);
    }

    // retrieve the EncapsulatedContentInfo
    encapsulatedContent = new EncapsulatedContentInfo(derStream);
    encapsulatedContentType = encapsulatedContent.getContentType();
    // Content that is absent from the encoding forces explicit mode, so the content must be set
    // with setContent or setInputStream before verifyMac.
    if (!encapsulatedContent.hasContent()) {
      mode = AuthenticatedData.EXPLICIT;
    } else {
      content = ((EncapsulatedContentInfo) encapsulatedContent).getContent();
    }
    // The whole structure has been read into memory, so the stream base class is told that no more
    // data follows.
    notifyEOF();
  }

  /**
   * Returns the encoded content or null if no content was set.
   *
   * @return The content or null.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * Returns the DER encoded object.
   *
   * @return The DER encoded object.
   *
   * @exception CMSException If encoding or encryption fails.
   */
  public byte[] getEncoded() throws CMSException {
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(), os);
      return os.toByteArray();
    } catch (IOException ex) {
      throw new CMSException(ex.getMessage());
    }
  }

  /**
   * Returns the content as InputStream or null if no content was set.
   *
   * @return The content as InputStream or null of no content was set.
   */
  public InputStream getInputStream() {
    if (content == null) {
      return null;
    }
    return new ByteArrayInputStream(content);
  }

  /**
   * Sets the encapsulated content.
   *
   * @param content The content.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * Sets the content with an InputStream.
   *
   * @param in The InputStream with the content data.
   */
  public void setInputStream(InputStream in) {
    try {
      if (in != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read fully into memory; a null stream leaves the existing content
        // unchanged.
        Utils.copyStream(in, out, null);
        content = out.toByteArray();
      }
    } catch (Exception ex) {
      throw new CMSRuntimeException("Error reading from stream!", ex);
    }
  }

  /**
   * Sets the MAC key directly.
   *
   * @param key The Mac key.
   */
  public void setupMac(SecretKey key) {
    this.macKey = key;
    // a locally built message wraps this key for each recipient info when it is encoded
    this.keyPending = !decoded;
  }

  /**
   * Converts this AuthenticatedData object into a corresponding ASN1Object.
   *
   * @return The ASN1Object of this AuthenticatedData.
   *
   * @exception CMSException If the object cannot be encoded.
   */
  protected ASN1Object toASN1Object(int dummy) throws CMSException {
    SecurityProvider p = this.provider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }

    // A positive argument overrides the stored block size; a positive block size selects the
    // indefinite-length SEQUENCE encoding and is handed on to the encapsulated content.
    int blockNum = this.blockSize;
    if (dummy > 0) {
      blockNum = dummy;
    }

    if (encapsulatedContentType == null) {
      throw new NullPointerException("Encapsulated content type not set.");
    }

    // Encoding needs at least one recipient info, because the MAC key can reach receivers only
    // through them.
    if (recipientInfos == null || recipientInfos.size() == 0) {
      throw new NullPointerException("No recipients specified.");
    }
    if (macAlgorithm == null) {
      throw new NullPointerException("No Mac algorithm specified.");
    }

    // create the key pending recipient infos
    if (macKey != null && keyPending) {
      Enumeration recipInfoEnum = recipientInfos.elements();
      while (recipInfoEnum.hasMoreElements()) {
        RecipientInfo recipInfo = (RecipientInfo) recipInfoEnum.nextElement();
        recipInfo.encryptKey(macKey);
      }
      keyPending = false;
    }

    ConstructedType dervalSequence = new SEQUENCE(blockNum > 0);
    dervalSequence.addComponent(new INTEGER(version));
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      dervalSequence.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
    }
    dervalSequence.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
    // An AlgorithmID without parameters is written with the parameters field left out rather than
    // encoded as NULL.
    if (macAlgorithm.getParameter() == null) {
      macAlgorithm.encodeAbsentParametersAsNull(false);
    }
    dervalSequence.addComponent(macAlgorithm.toASN1Object());
    if (digestAlgorithm != null) {
      dervalSequence.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
    }

    // create encapsulated content info
    if (mode == AuthenticatedData.IMPLICIT && content != null) {
      encapsulatedContent = new EncapsulatedContentInfo(content, encapsulatedContentType);
      encapsulatedContent.setBlockSize(blockNum);
    } else {
      encapsulatedContent = new EncapsulatedContentInfo(encapsulatedContentType);
    }
    dervalSequence.addComponent(encapsulatedContent.toASN1Object());

    SET authAttrSet = null;

    // calculate the MAC
    if (authenticatedAttributes.size() > 0) {
      // A digest algorithm is required once authenticated attributes exist, because the
      // messageDigest attribute has to be computed with it.
      if (digestAlgorithm == null) {
        throw new NullPointerException(
            "Digest algorithm not allowed to be null when auth attributes are present!");
      }
      // need to add MessageDigest attribute
      if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
        // no messageDigest attribute present! Add one
        try {
          // With explicit mode and no content set, content is null here and the hash is taken over
          // null.
          byte[] digest = p.getHash(digestAlgorithm, content);
          authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException("Cannot calculate MessageDigest attribute! Algorithm "
              + digestAlgorithm.getAlgorithm().getName() + " not supported!");
        } catch (CodingException ex) {
          throw new CMSException("Cannot create MessageDigest attribute: " + ex.getMessage());
        }
      }

      try {
        authAttrSet = authenticatedAttributes.toAsn1SET(true);
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of authenticated attributes: "
            + ex.getMessage());
      }
      dervalSequence.addComponent(new CON_SPEC(2, authAttrSet, true));
    }
    // A MAC passed to the constructor is kept as is and never recomputed, so a given MAC must
    // already cover the content or attribute encoding produced here.
    if (mac == null) {
      try {
        byte[] macInput;
        // When authenticated attributes are present the MAC covers the DER encoding of the sorted
        // attribute SET, not the content itself; the content is bound only through the
        // messageDigest attribute added above.
        if (authAttrSet != null) {
          macInput = DerCoder.encode(authAttrSet);
        } else {
          macInput = content;
        }
        mac = p.calculateMac(macAlgorithm, macKey, macParameters, macInput);
      } catch (Exception ex) {
        throw new CMSException("Mac calculation error: " + ex.toString());
      }
    }

    dervalSequence.addComponent(new OCTET_STRING(mac));

    if (unauthenticatedAttributes.size() > 0) {
      // add unauthenticated attributes
      SET auth_attrs = null;
      try {
        auth_attrs = unauthenticatedAttributes.toAsn1SET();
      } catch (CodingException ex) {
        throw new CMSException("Cannot create ASN.1 set of unauthenticated attributes: "
            + ex.getMessage());
      }
      dervalSequence.addComponent(new CON_SPEC(3, auth_attrs, true));
    }

    return dervalSequence;
  }

  /**
   * Verifies the MAC of this AuthenticatedData.
   *
   * @return True if the MAC matches the calculated MAC, false otherwise.
   *
   * @exception CMSMacException If the Mac verification fails.
   * @exception NullPointerException If the MAC algorithm is null.
   * @exception NullPointerException If the MAC key is null.
   * @exception NullPointerException If the content is null.
   */
  public boolean verifyMac() throws CMSMacException {
    // check if we have a content set, which must be the case if we use explicit mode
    SecurityProvider p = this.provider;
    if (p == null) {
      p = SecurityProvider.getSecurityProvider();
    }

    if (macAlgorithm == null) {
      throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");
    }
    if (macKey == null) {
      throw new NullPointerException("Cannot verify Mac. Mac key is null!");
    }
    if (content == null) {
      throw new NullPointerException("Cannot verify Mac from null content!");
    }

    try {
      // update MAC parameters
      try {
        // Parameters are rebuilt from the parsed MAC AlgorithmID; if that fails, any parameters
        // already held are used instead.
        macParameters = p.getAlgorithmParameterSpec(macAlgorithm);
      } catch (Exception ex) {
        // ignore
      }

      // With authenticated attributes, three checks must all pass: the contentType attribute must
      // match the encapsulated type, the messageDigest must match the content hash, and the MAC
      // must match over the attribute SET.
      if (authenticatedAttributes.size() > 0) {
        AttributeValue contentType = null;
        // check content type
        Attribute contentTypeAttr = authenticatedAttributes.getAttribute(CMSContentType.oid);
        if (contentTypeAttr != null) {
          contentType = contentTypeAttr.getAttributeValue();
          if (contentType != null) {
            CMSContentType ct = contentType instanceof CMSContentType ? (CMSContentType) contentType
                : new CMSContentType(contentType.toASN1Object());
            // check if it matches that of the ContentInfo
            if (!ct.get().equals(encapsulatedContentType)) {
              throw new InvalidContentTypeException();
            }
          }
        }
        // The ContentType attribute is mandatory whenever authenticated attributes exist; missing
        // it is an error, not a skipped check.
        if (contentType == null) {
          throw new InvalidContentTypeException("Missing ContentType attribute!");
        }

        if (digestAlgorithm == null) {
          throw new NullPointerException(
              "Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");
        }

        byte[] hash = p.getHash(digestAlgorithm, content);
        // A digest mismatch is thrown as an exception rather than returned as false, so callers
        // can tell altered content apart from a wrong MAC.
        if (!CryptoUtils.equalsBlock(hash, getAuthenticatedDigest())) {
          throw new InvalidContentHashException();
        }
        // The attribute SET is encoded sorted only when this object was built locally; a decoded
        // message keeps the received order, because the MAC was computed over the sender's exact
        // bytes and re-sorting could change them.
        byte[] encAuthAttributes = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded));
        return CryptoUtils.equalsBlock(mac, p.calculateMac(macAlgorithm, macKey, macParameters,
            encAuthAttributes));
      }
      // MAC calculation over content
      return CryptoUtils.equalsBlock(mac, p.calculateMac(macAlgorithm, macKey, macParameters,
          content));
    } catch (CodingException ex) {
      throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
    } catch (Exception ex) {
      throw new CMSMacException(ex.toString());
    }
  }

}
