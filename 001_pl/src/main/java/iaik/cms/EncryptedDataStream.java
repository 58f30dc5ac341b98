package iaik.cms;

import iaik.asn1.ASN;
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
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Streaming form of CMS EncryptedData. It listens for end of stream because the optional
 * unprotected attributes come after the encrypted content, and they can only be parsed once the
 * caller has read that content to its end.
 */
public class EncryptedDataStream implements ContentStream, EOFListener {

    protected int version_ = 0;
    /**
     * Used by toASN1Object when it is given a non-positive block size. Constructors that take a
     * block size replace this value.
     */
    protected int blockSize_ = 2048;
    protected EncryptedContentInfoStream encryptedContentInfo_;
    protected Attribute[] unprotectedAttrs_;
    protected SecurityProvider securityProvider_;

    private static boolean debugMode = DebugCMS.getDebugMode() && false;
    private DerInputStream derInput;
    static Class pbeParameterSpecClass;

    protected EncryptedDataStream() {
    }

    /**
     * The block size goes to both the inner EncryptedContentInfoStream and this object, so a later
     * toASN1Object() with no argument encodes with the same value.
     */
    public EncryptedDataStream(ObjectID contentType, InputStream contentInputStream, int blockSize) {
        this();
        encryptedContentInfo_ = new EncryptedContentInfoStream(contentType, contentInputStream);
        encryptedContentInfo_.setBlockSize(blockSize);
        blockSize_ = blockSize;
    }

    public EncryptedDataStream(EncryptedContentInfoStream encryptedContentInfo) {
        this();
        encryptedContentInfo_ = encryptedContentInfo;
    }


    /**
     * Parses only up to the encrypted content. Unprotected attributes become available after
     * getInputStream() has been read to its end.
     */
    public EncryptedDataStream(InputStream in) throws IOException, CMSParsingException {
        this();
        decode(in);
    }


    public EncryptedDataStream(InputStream contentInputStream, int blockSize) {
        this(ObjectID.cms_data, contentInputStream, blockSize);
    }


    /**
     * A missing class is raised as the unchecked NoClassDefFoundError, so setupCipher(char[]) does
     * not have to declare ClassNotFoundException.
     */
    static Class loadClass(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }


    public void decode(InputStream in) throws IOException, CMSParsingException {

        // A stream that is already a DerInputStream is used as it is, so reading goes on from its
        // current position.
        if (in instanceof DerInputStream == false) {
            in = new DerInputStream(in);
        }

        DerInputStream innerContent;

        // Accepts either a full ContentInfo (an OID followed by [0] content) or the bare
        // EncryptedData SEQUENCE. The first tag decides which form is being read.
        DerInputStream contentInfo = ((DerInputStream)in).readSequence();

        // tag 6: OBJECT IDENTIFIER
        if (contentInfo.nextTag() == 6) {           
            // EncryptedData in contentInfo
            ObjectID contentType = contentInfo.readObjectID();
            // A ContentInfo of any other type is rejected before anything more is read.
            if (!contentType.equals(ObjectID.cms_encryptedData))
                throw new CMSParsingException("Content type not EncryptedData!");

            // Steps into the [0] wrapper, then into the EncryptedData SEQUENCE it holds.
            innerContent = contentInfo.readContextSpecific();
            innerContent = innerContent.readSequence();
        }
        else {
            // content given as inner Sequence
            innerContent = contentInfo;
        }

        // keep this for the unprotectedAttrs
        // we need to delay the parsing for the unprotectedAttrs as the
        // decoding of the content may be deferred.
        // we use the NotifyEOFInputStream for this purpose.
        // That class notifies its listeners that the end of stream
        // has been reached.
        // so we only need to know if we have some unprotectedAttrs and
        // parse them when the end has been reached.
        derInput = innerContent;

        // The version comes first. Reading it moves the stream to the EncryptedContentInfo.
        version_ = innerContent.readInteger().intValue();

        encryptedContentInfo_ = new EncryptedContentInfoStream(innerContent);
        // The content stream is wrapped so that notifyEOF runs once the caller has read all the
        // encrypted content. At that point derInput is positioned at the optional unprotected
        // attributes.
        encryptedContentInfo_.inputStream = new NotifyEOFInputStream(encryptedContentInfo_.inputStream);
        ((NotifyEOFInputStream)encryptedContentInfo_.inputStream).
                addEOFListener(this);

    } /* decode(in) */


    public int getBlockSize() {
      return blockSize_;
    }


    /**
     * Returns the content type of this object, i.e.
     * {@link iaik.asn1.ObjectID#cms_encryptedData}.
     *
     * @return the content type.
     */    
    public ObjectID getContentType() {
      return ObjectID.cms_encryptedData;
    }


    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo_;
    }


    public InputStream getInputStream() {
      return encryptedContentInfo_.getInputStream();
    }


    public SecurityProvider getSecurityProvider() {
        return securityProvider_;
    }


    /**
     * Returns the first attribute of the given type, or null if none matches or none are set. On a
     * decoded object this is null until the content stream has reached its end.
     */
    public Attribute getUnprotectedAttribute(ObjectID oid) {
        
        if (unprotectedAttrs_ == null) {
            return null;
        }

        for (int i = 0; i < unprotectedAttrs_.length; i++) {
            if (unprotectedAttrs_[i].getType().equals(oid)) {
                return unprotectedAttrs_[i];
            }
        }

        return null;
    }


    /**
     * Never returns null. A missing array is replaced by an empty one and stored. toASN1Object
     * skips empty arrays, so the encoding stays the same.
     */
    public Attribute[] getUnprotectedAttributes() {
        if (unprotectedAttrs_ == null) {
            unprotectedAttrs_ = new Attribute[0];
        }

        return unprotectedAttrs_;
    }


    public int getVersion() {
        return version_;
    }


    /**
     * Runs at the end of the content stream. An optional [1] SET of attributes is read here, and
     * any other context-specific tag fails. CodingException is wrapped because this method may
     * only throw IOException.
     */
    public void notifyEOF() throws IOException {

        if (derInput.nextIsContextSpecific()) {
            int tag;
            try {
                // tag 17: SET
                tag = derInput.readContextSpecific(17);
                if (tag != 1) {
                    throw new IOException("Error parsing unprotected attributes. Invalid tag: " + tag);
                }
                ASN1Object unprotectedAttributes = DerCoder.decode(derInput);
                unprotectedAttrs_ = CMSAttributes.decodeAttributes(unprotectedAttributes);
            }
            catch (CodingException ex) {
                throw new IOException("Error parsing unprotected attributes: " + ex.getMessage());
            }
        }

        // read trailing EOC (IAIK provider 3.16 or later)
        if (Utils.getIaikProviderVersion() >= 3.16) {
            // Reads the end-of-contents octets that close the enclosing encoding. This is done
            // only when the reported provider version is at least 3.16.
            derInput.readEOC();
        }
    }


    /**
     * Sets the block size for the encryption.
     *
     * @param blockSize the block size.
     */
    public void setBlockSize(int blockSize) {
      // Takes effect at the next toASN1Object or writeTo call made without a positive block size.
      blockSize_ = blockSize;
    }


    /**
     * Sets the stream to provide the content for encryption.
     *
     * @param in the content stream.
     */
    public void setInputStream(InputStream in) {
      // Only the protected no-argument constructor leaves the inner info unset, and in that case
      // this fails with a descriptive message.
      if (encryptedContentInfo_ == null) {
        throw new NullPointerException("Cannot set content input stream. "+
          "Internal EncryptedContentInfo not initialized!");
      }
      encryptedContentInfo_.setInputStream(in);
    }


    /**
     * Sets the security provider to use.
     *
     * @param provider the security provider.
     */
    public void setSecurityProvider(SecurityProvider provider) {
        // The provider is passed down only if the inner info has none, so a provider already set
        // there is kept.
        securityProvider_ = provider;
        if (encryptedContentInfo_ != null && encryptedContentInfo_.getSecurityProvider() == null) {
            encryptedContentInfo_.setSecurityProvider(provider);
        }
    }


    /**
     * Sets the Unprotected attributes.
     *
     * @param unprotectedAttrs the unprotected attributes.
     */    
    public void setUnprotectedAttributes(Attribute[] unprotectedAttrs) {
        // The version becomes 2 whenever an array is set, even an empty one, and 0 when it is
        // cleared. This overwrites a version read by decode.
        unprotectedAttrs_ = unprotectedAttrs;
        if (unprotectedAttrs_ != null)
            version_ = 2; // need to update the version
        else
            version_ = 0;
    }


    /**
     * Creates a random 8-byte salt and replaces the parameters of enc with SEQUENCE { OCTET STRING
     * salt, INTEGER iterationCount }, so a decoder can recover both from the algorithm ID. For
     * example, a count of 2000 is encoded as INTEGER 2000 next to the 8 salt bytes.
     */
    AlgorithmParameterSpec createPbeParameterSpec(AlgorithmID enc, int iterationCount)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidParameterSpecException {

      // Falls back to the default provider when none is set.
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }

      // initialize the PBE parameter spec.
      SecureRandom secureRandom = securityProvider.getSecureRandom();
      byte[] salt = new byte[8];
      secureRandom.nextBytes(salt);

      AlgorithmParameterSpec aps = new PBEParameterSpec(salt, iterationCount);

      // Set the PBE Parameters in the Encryption AlgoritmID
      SEQUENCE pbeParams = new SEQUENCE();
      pbeParams.addComponent(new OCTET_STRING(salt));
      pbeParams.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
      enc.setParameter(pbeParams);

      return aps;
    }


    /**
     * Sets up the cipher of the inner EncryptedContentInfo for content
     * encryption with the given key and algorithm parameters.
     *
     * @param encryptionAlgorithm the algorithm for content encryption.
     * @param key the encryption key.
     * @param apg the algorithm parameters.
     * @throws NoSuchAlgorithmException if the specified encryption algorithm is 
     * not supported.
     * @throws InvalidKeyException if the specified key does not match the 
     * specified encryption algorithm, or if the parameters are invalid.
     * @see #setupCipher(AlgorithmID,char[])
     */
    public void setupCipher(AlgorithmID encryptionAlgorithm, Key key, AlgorithmParameterSpec apg) 
      throws NoSuchAlgorithmException, InvalidKeyException {

      try {

        encryptedContentInfo_.setupCipher(encryptionAlgorithm, key, apg);

      } catch (InvalidAlgorithmParameterException ex) {
        // Parameter errors are reported as InvalidKeyException so the throws clause stays limited
        // to two exception types.
        throw new InvalidKeyException(ex.toString());
      }

    }

      


    /**
     * Sets up the cipher of the inner EncryptedContentInfo for password based
     * content encryption.
     * <p>
     * Uses an iteration count of 2000. Use setupCipher(AlgorithmID, char[], int)
     * to specify an iteration count.
     *
     * @param encryptionAlgorithm the algorithm for content encryption.
     * @param key the password for PBE key derivation.
     * @throws NoSuchAlgorithmException if the specified encryption algorithm is 
     * not supported.
     * @throws InvalidKeyException if the key cannot be created or does not
     * match the specified encryption algorithm.
     */
    public void setupCipher(AlgorithmID encryptionAlgorithm, char[] key) 
      throws NoSuchAlgorithmException, InvalidKeyException {

      // Uses a fixed iteration count of 2000. Every call draws a new salt.
      setupCipher(encryptionAlgorithm, key, 2000);

    }


      


    /**
     * Sets up the cipher of the inner EncryptedContentInfo for password based
     * content encryption. A random salt is created and the PBE parameters
     * (salt and iteration count) are set in the given AlgorithmID.
     *
     * @param encryptionAlgorithm the algorithm for content encryption.
     * @param key the password for PBE key derivation.
     * @param iterationCount the number of encryption iterations.
     * @throws NoSuchAlgorithmException if the specified encryption algorithm is 
     * not supported.
     * @throws InvalidKeyException if the key cannot be created or does not
     * match the specified encryption algorithm.
     * @see #setupCipher(AlgorithmID,char[])
     */
    public void setupCipher(AlgorithmID encryptionAlgorithm, char[] key,
                            int iterationCount) 
      throws NoSuchAlgorithmException, InvalidKeyException {

      // The same fallback is used inside createPbeParameterSpec, so key derivation and salt
      // generation go through the same provider.
      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }

      try {

        // The salt and count are written into encryptionAlgorithm before that AlgorithmID is
        // passed to getPBEKey and setupCipher.
        AlgorithmParameterSpec aps = 
          createPbeParameterSpec(encryptionAlgorithm, iterationCount);
        Key secretKey = securityProvider.getPBEKey(key, encryptionAlgorithm);

        encryptedContentInfo_.setupCipher(encryptionAlgorithm, secretKey, aps);

      } catch (Exception ex) {
        // Every failure here is reported as InvalidKeyException, including
        // NoSuchAlgorithmException.
        throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
      }

    } /* setupCipher */



    /**
     * Sets up the cipher of the inner EncryptedContentInfo for content
     * decryption with the given key.
     *
     * @param key the encryption key.
     * @throws NoSuchAlgorithmException if the specified encryption algorithm is 
     * not supported.
     * @throws InvalidKeyException if the specified key does not match the 
     * specified encryption algorithm.
     */
    public void setupCipher(Key key) 
      throws NoSuchAlgorithmException, InvalidKeyException {

      try {
        // Decryption side: the algorithm and parameters come from the parsed content. Key and
        // algorithm exceptions are rethrown unchanged, and a CMSException becomes
        // InvalidKeyException.
        encryptedContentInfo_.setupCipher(key);
      } catch (InvalidKeyException ikex) {
        throw ikex;
      } catch (NoSuchAlgorithmException nsaex) {
        throw nsaex;
      } catch (CMSException cmsex) {
        throw new InvalidKeyException(cmsex.toString());
      }

    } /* setupCipher */


    /**
     * Sets up the cipher of the inner EncryptedContentInfo with a key derived
     * from the given password. The PBE parameters are taken from the content
     * encryption algorithm.
     * Use only if the content encryption algorithm is password based.
     *
     * @param encryptionKey the encryption password.
     * @throws NoSuchAlgorithmException if the specified encryption algorithm is 
     * not supported.
     * @throws InvalidKeyException if the key cannot be created or does not
     * match the specified encryption algorithm.
     * @throws InvalidAlgorithmParameterException if the internal 
     * AlgorithmParameters are not properly initialized
     * @throws InvalidParameterSpecException if the JDK does not support 
     * the used AlgorithmParameterSpec
     */
    public void setupCipher(char[] encryptionKey)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidParameterSpecException, InvalidKeyException {

      SecurityProvider securityProvider = securityProvider_;
      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }

      // Salt and iteration count are read from the parameters of the parsed content-encryption
      // algorithm, so this call needs a decoded object.
      AlgorithmID engc = encryptedContentInfo_.getContentEncryptionAlgorithm();
      AlgorithmParameters ap = securityProvider.
        getAlgorithmParameters(engc, "PBE");

      // The class is looked up on first use and cached in a static field. Concurrent first calls
      // may each look it up and store the same Class.
      if (pbeParameterSpecClass == null) {
        pbeParameterSpecClass = loadClass("javax.crypto.spec.PBEParameterSpec");
      }
      AlgorithmParameterSpec aps = ap.
        getParameterSpec(pbeParameterSpecClass);

      try {

        Key secretKey = securityProvider.
          getPBEKey(encryptionKey, engc);

        encryptedContentInfo_.setupCipher(secretKey, aps);

      } catch (Exception ex) {
        // Key derivation and cipher setup failures are both reported as InvalidKeyException.
        throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
      }

    } /* setupCipher */


    /**
     * Creates the corresponding ASN1 object from this EncryptedDataStream.
     *
     * @return the corresponding ASN1 object.
     * @throws CMSException if the ASN1 object cannot be created.
     */
    public ASN1Object toASN1Object() throws CMSException {
      return toASN1Object(-1);
    } /* toASN1Object */


    /**
     * A non-positive blockSize means blockSize_ is used. For example, toASN1Object() passes -1,
     * which gives 2048 unless the size was changed.
     */
    protected ASN1Object toASN1Object(int blockSize) throws CMSException {

      if (blockSize <= 0) {
        blockSize = blockSize_;
      }

      encryptedContentInfo_.setBlockSize(blockSize);

      ConstructedType encryptedData = new SEQUENCE(true);

      encryptedData.addComponent(new INTEGER(version_));

      encryptedData.addComponent(encryptedContentInfo_.toASN1Object());

      try {
        // A null or empty attribute array adds no [1] component at all.
        if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
          ASN1Object unprotectedAttrs = ASN.createSetOf(unprotectedAttrs_);
          // The attributes are encoded as an implicitly tagged [1] SET OF.
          encryptedData.addComponent(new CON_SPEC(1, unprotectedAttrs, true));
        }
      } catch (CodingException ex) {
        throw new CMSException("Error encoding unprotetced attributes: " + ex.getMessage());
      }

      return encryptedData;

    } /* toASN1Object */


    /**
     * Returns a CMS EncryptedData content information in a short human readable 
     * form.
     *
     * @return the EncryptedData content in a short human readable form.
     */   
    public String toString() {
      return toString(false);
    }


    /**
     * Returns a CMS EncryptedData content information in a short human readable 
     * form.
     *
     * @param isVerbose if set to <code>true</code> activates some more verbose output.
     * @return the EncryptedData content in a short human readable form.
     * @see #toString()
     */   
    public String toString(boolean isVerbose) {
      StringBuffer out = new StringBuffer();

      out.append("Version: "+version_+"\n");

      out.append("EncryptedContentInfo: {\n");
      if (encryptedContentInfo_ != null) {
        Utils.printIndented(encryptedContentInfo_.toString(), true, out);
      }
      out.append("\n}\n");

      if (unprotectedAttrs_ != null && unprotectedAttrs_.length > 0) {
        out.append("Unprotected Attributes: {\n");
        for (int i = 0; i < unprotectedAttrs_.length; i++) {
          Utils.printIndented(unprotectedAttrs_[i].toString(), false, out);
        }
        out.append("\n}\n");
      }

      return out.toString();

    } /* toString */


    /**
     * Encodes this StreamableContent and writes the encoding to the given output stream.
     *
     * @param out the stream to write the ASN.1 DER encoded content to.
     * @throws IOException if no valid encoding exists or on stream writing errors.
     */
    public void writeTo(OutputStream out) throws IOException {
      try {
        // Uses the stored block size. A CMSException becomes an IOException, since this method may
        // only throw that.
        DerCoder.encodeTo(toASN1Object(), out);
      } catch (CMSException cmsex) {
        throw new IOException(cmsex.toString());
      }
    }



    /**
     * Encodes this StreamableContent and writes the encoding to the given output stream.
     * Uses the given block size for the encoding of the content.
     *
     * @param out the stream to write the ASN.1 DER encoded content to.
     * @param blocksize the block size to use for encoding.
     * @throws IOException if no valid encoding exists or on stream writing errors.
     */
    public void writeTo(OutputStream out, int blocksize) throws IOException {
      try {
        // A non-positive blocksize falls back to the stored block size.
        DerCoder.encodeTo(toASN1Object(blocksize), out);
      } catch (CMSException cmsex) {
        throw new IOException(cmsex.toString());
      }
    }


}
