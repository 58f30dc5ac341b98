package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class SignedDataStream
    implements EncodeListener, ContentStream, SignedDataStreamContent, EOFListener {
  
    /**
     * Holds one digest algorithm together with its hash engine and its
     * digest value.
     */
    class DigestEntry {

        AlgorithmID algorithm;
        InputStreamHashEngine hashEngine;
        byte[] hash;
        boolean enabled;
        
        DigestEntry() {
          enabled = true;
        }
        DigestEntry(AlgorithmID algorithm) {
          this();
          this.algorithm = algorithm;
        }
        /**
         * An entry built with a ready digest starts disabled, so it never gets a hash engine and
         * keeps its given value.
         */
        DigestEntry(AlgorithmID algorithm, byte[] hash) {
          this();
          this.algorithm = algorithm;
          this.hash = hash;
          enabled = false;
        }

        public boolean equals(Object obj) {
          try {
            if (obj instanceof DigestEntry) {
              return algorithm.getImplementationName().equals(
                    ((DigestEntry)obj).algorithm.getImplementationName());
            }
            else if (obj instanceof AlgorithmID) {
              return algorithm.getImplementationName().equals(
                      ((AlgorithmID)obj).getImplementationName());
            }
          }
          catch (Exception ex) {
          }
          return false;
        }

        boolean isEnabled() {
          return enabled;
        }

        /**
         * The value is computed lazily from the engine on first request and then cached; asking
         * before the content stream has been read through gives an incomplete digest.
         */
        byte[] getHash() throws CMSRuntimeException {
          if (hash == null) {
            if (hashEngine == null) {
              throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
            }
            if (hashEngine.getInputStream() == null) {
              throw new CMSRuntimeException(
                  "Cannot calculate message digest value. InputStream not set yet!");
            }
            hash = hashEngine.getHash();
          }
          return hash;
        }


        public int hashCode()
        {
          return algorithm.getAlgorithm().hashCode();
        }

        void setEnabled(boolean enabled) {
          this.enabled = enabled;
        }
        void setHash(byte[] digest) {
          hash = digest;
        }
        
    }
    

    /**
     * To hold the array of digest algorithms and the digest values.
     * 
     * This class stores all digest algorithms and digest values and also provides the input 
     * stream of the content data possibly digesting the contents.
     */
    class DigestVector extends Vector {
      
      DigestVector() {
      }

      DigestVector(AlgorithmID[] algorithms) {
        addAlgorithms(algorithms);
      }
      
      void addAlgorithms(AlgorithmID[] algorithms) {
        for (int i = 0; i < algorithms.length; i++) {
          addAlgorithm(algorithms[i]);
        }
      }

      boolean addAlgorithm(AlgorithmID algorithm) {
        return addOrEnable(algorithm, true);
      }

      /**
       * Returns true when a new entry is added or a disabled one is enabled, which tells the
       * caller to wrap the stream again; when enabled is false an existing entry is left
       * unchanged.
       */
      boolean addOrEnable(AlgorithmID algorithm, boolean enabled) {
        boolean added = false;
        if (!hasAlgorithm(algorithm)) {
          DigestEntry entry = new DigestEntry(algorithm);
          entry.setEnabled(enabled);
          addElement(entry);
          added = true;
        }
        else if (enabled) {
          // maybe we have to enable the entry
          try {
            DigestEntry entry = findEntry(algorithm);
            if (!entry.isEnabled()) {
              entry.setEnabled(enabled);
              added = true;
            }
          }
          catch (NoSuchAlgorithmException ex) {
          }
        }
        return added;
      }

      /**
       * A duplicate algorithm is inserted in front of the existing entry, so lookups find the
       * entry carrying the given digest first.
       */
      void addAlgorithmWithDigest(AlgorithmID algorithm, byte[] hashValue) {
        DigestEntry entry = new DigestEntry(algorithm, hashValue);
        int index = indexOfEntry(algorithm);
        if (index == -1) {
          addElement(entry);
        }
        else {
          insertElementAt(entry, index);
        }
      }

      private int indexOfEntry(AlgorithmID algorithm) {
        for (int i = 0; i < elementCount; i++) {
          DigestEntry entry = (DigestEntry)elementData[i];
          if (entry.equals(algorithm)) {
            return i;
          }
        }
        return -1;
      }

      boolean hasAlgorithm(AlgorithmID algorithm) {
        try {
          findEntry(algorithm);
          return true;
        }
        catch (Exception ex) {
          return false;
        }
      }

      byte[] getMessageDigest2(AlgorithmID algorithm)
          throws NoSuchAlgorithmException, CMSRuntimeException {
        return findEntry(algorithm).getHash();
      }

      private DigestEntry findEntry(AlgorithmID algorithm)
          throws NoSuchAlgorithmException {
        for (int i = 0; i < elementCount; i++) {
          DigestEntry entry = (DigestEntry)elementData[i];
          if (entry.equals(algorithm)) {
            return entry;
          }
        }
        throw new NoSuchAlgorithmException("No such MessageDigest: " +
                                           algorithm.getName());
      }

      AlgorithmID[] getAlgorithmIds() {
        AlgorithmID[] ids = new AlgorithmID[elementCount];
        for (int i = 0; i < elementCount; i++) {
          ids[i] = ( (DigestEntry)elementData[i]).algorithm;
        }
        return ids;
      }
      
      boolean removeAlgorithm(AlgorithmID algorithm) {
        boolean ret = false;
        try {
          DigestEntry de = findEntry(algorithm);
          if (de != null) {
            ret = removeElement(de);
          }
        }
        catch (NoSuchAlgorithmException ex) {
        }
        return ret;
      }
      
      void setDigestValue(AlgorithmID algorithm, byte[] hash)
          throws NoSuchAlgorithmException {
        findEntry(algorithm).setHash(hash);
      }

      /**
       * Wraps the given stream with a hash engine for every enabled digest
       * algorithm (all of them if force is set, otherwise only those without
       * an engine yet).
       */
      InputStream wrapStream(InputStream contentStream, boolean force)
          throws NoSuchAlgorithmException {

        if (contentStream != null) {
          SecurityProvider sp = securityProvider_;
          if (sp == null) {
            sp = SecurityProvider.getSecurityProvider();
          }
          
          InputStream stream = contentStream;
          for (int i = 0; i < elementCount; i++) {
            DigestEntry entry = (DigestEntry)elementData[i];
            // Each engine wraps the stream built so far, so the returned stream feeds all digests;
            // force rebuilds every enabled engine on a new content stream.
            if (entry.isEnabled() && (force || (entry.hashEngine == null))) {
              try {
                entry.hashEngine = sp.getInputStreamHashEngine
                    (entry.algorithm, stream);
                stream = entry.hashEngine.getInputStream();
              }
              catch (Exception iaike) {
                throw new NoSuchAlgorithmException(iaike.toString());
              }
            }
          }
          return stream;
        }
        return contentStream;
      }
      

      /**
       * Computes digests straight from a byte array for enabled entries that have no engine yet,
       * or for all enabled entries when forced.
       */
      void setHashes(byte[] data, boolean force) throws NoSuchAlgorithmException {
       
        if (data != null) {

          SecurityProvider sp = securityProvider_;
          if (sp == null) {
            sp = SecurityProvider.getSecurityProvider();
          }

          for (int i = 0; i < elementCount; i++) {
            DigestEntry entry = (DigestEntry)elementData[i];
            if (entry.isEnabled() && (force || (entry.hashEngine == null))) {
              try {
              entry.hash = sp.getHash(entry.algorithm, data);
              
              }
              catch (Exception iaike) {
                throw new NoSuchAlgorithmException(
                    "No MessageDigest implementation for " +
                    entry.algorithm.getAlgorithm().getName());
              }
            }
          }
        }
      }


  }

  /**
   * Constant for implicit signed data mode (data is included in signed data).
   */
  public static final int IMPLICIT = 1;

  /**
   * Constant for explicit signed data mode (data is NOT included in signed
   * data).
   */
  public static final int EXPLICIT = 2;

  /**
   * The SignedData syntax version number.
   */
  protected int version_ = 1;

  DigestVector digestVector = new DigestVector();

  /**
   * The contentType of the encapsulated content info.
   */
  protected ObjectID contentType_;

  /**
   * The SignedData encapsulated content info.
   */
  protected EncapsulatedContentInfoStream encapContentInfo_;

  /**
   * The set of (a)certificates. Maybe empty.
   */
  protected CertificateSet certSet_;

  /**
   * The set of CRLs. Maybe empty.
   */
  protected RevocationInfoChoices crls_;

  /**
   * The set of signer infos.
   */
  protected Vector signerInfos_ = new Vector();

  /**
   * To enable implicit signed data. In this case the inputstream of the 
   * EncapsulatedContentInfo contains the signed data.
   */
  protected int mode_ = IMPLICIT;

  private ArrayList sdsEncodeListeners;

  /**
   * The input stream from where to read the data to sign.
   */
  protected InputStream inputStream_;

  /**
   * The input stream of the SignedData being parsed.
   */
  protected DerInputStream thisObject_;
  
  /** Indicates whether the debug mode is enabled. */
  private static boolean debugEnabled = false;

  static {
    // Starts false, so AND-ing with the debug mode always leaves it false; debug output in
    // notifyEOF stays off unless this initializer changes.
    debugEnabled &= DebugCMS.getDebugMode();
  } // static

  /**
   * The block size for implicit object (used only for implicit SignedData).
   */
  protected int blockSize_;
  
  /**
   * The output stream to write the SignedData. This is being 
   * configured when creating decoding objects. The stream will 
   * be used in decode. 
   */
  OutputStream encodeOutput;
  
  /**
   * The flag indicating whether the header has been written to the encodeOutput.
   */
  private boolean headerWritten;
  
  /**
   * The SecurityProvider to be used for executing signature and
   * digest engine calls.
   */
  protected SecurityProvider securityProvider_; 


  // Creation   
  /**
   * Constructs the SignedData object from scratch in implicit mode.
   * <br><i>Note:</i> Do not forget to set the InputStream from where to read
   * the data to be digested and signed. Use {@link #setInputStream}.
   * @see #setInputStream(InputStream)
   */
  protected SignedDataStream() {
    certSet_ = new CertificateSet();
    crls_ = new RevocationInfoChoices();
    blockSize_ = 2048;
  }
  /**
   * Constructs the SignedData object from scratch in detached mode.
   * <br><i>Note:</i> Do not forget to set the data to be digested.
   */
  public SignedDataStream(ObjectID contentType) {
    this();
    // A non-data content type needs SignedData version 3.
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    mode_ = EXPLICIT;
    contentType_ = contentType;
    if (!contentType_.equals(ObjectID.cms_data)) {
      this.version_ = 3;
    }
  }
  
  /**
   * Constructs the SignedData content of an inputstream (using the default security provider).
   *
   * @param is The inputstream containing the SignedData.
   */
  public SignedDataStream(InputStream is) throws CMSParsingException,
      IOException {
    this(is, (SecurityProvider)null);
  }
  
  /**
   * Constructs the SignedData content from some data in the given mode.
   * @param content The input stream from where to read the data.
   * @param mode The mode, {@link #IMPLICIT} or {@link #EXPLICIT}.
   */
  public SignedDataStream(InputStream content, int mode) {
    this();
    if (mode == IMPLICIT  || (mode == EXPLICIT)) {
      contentType_ = ObjectID.cms_data;
      this.inputStream_ = content;
      mode_ = mode;
    }
    else {
      throw new IllegalArgumentException("Illegal mode specification: "
          +mode+"! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
    }
  }
  
  /**
   * Constructs the SignedData content from some data with the given
   * content type in the given mode.
   * @param content The input stream from where to read the data.
   * @param contentType The content type of the data.
   * @param mode The mode, {@link #IMPLICIT} or {@link #EXPLICIT}.
   */
  public SignedDataStream(InputStream content, ObjectID contentType, int mode) {
    this();
    if (mode != IMPLICIT && mode != EXPLICIT) {
      throw new IllegalArgumentException("Illegal mode specification: "
          +mode+"! Expected "+IMPLICIT+" (implicit) or "+EXPLICIT+" (explicit)");
    }
    if (contentType == null) {
      throw new NullPointerException("contentType must not be null!");
    }
    contentType_ = contentType;
    this.inputStream_ = content;
    mode_ = mode;
    if (!contentType_.equals(ObjectID.cms_data)) {
      version_ = 3;
    }
  }
  
  /**
   * Parses the SignedData from the given input stream.
   * @param content The input stream containing the SignedData.
   * @param sp The SecurityProvider to be used for working with the 
   * SignedData object.
   */
  public SignedDataStream(InputStream content, SecurityProvider sp)
      throws CMSParsingException, IOException {
    this();
    securityProvider_ = sp;
    decode(content);
  }
  
  public SignedDataStream(InputStream content, AlgorithmID[] signerDigestAlgs)
      throws IOException {
    this(content, signerDigestAlgs, null);
  }
  
  /**
   * Constructs the SignedData content from some data in EXPLICIT mode.
   * @param content The input stream from where to read the data .
   * @param signerDigestAlgs Array of digest algorithms used by the signers in use.
   * @param sp The SecurityProvider to be used for calculating the digest values of the content.
   * If <code>null</code> will be passed the default provider will be retrieved .
   * 
   */
  public SignedDataStream(InputStream content, AlgorithmID[] signerDigestAlgs, 
      SecurityProvider sp) throws IOException {
    this();
    securityProvider_ = sp;
    
    this.inputStream_ = content;
    mode_ = EXPLICIT;
    digestVector = new DigestVector(signerDigestAlgs);
    // wrap the input stream with hash engines for all given algorithms
    try {
      this.inputStream_ = digestVector.wrapStream(inputStream_, true);
    }
    catch (NoSuchAlgorithmException ex) {
      throw new IOException("No implementation for hash algorithm: " +
                            ex.getMessage());
    }
  }


  /**
   * Adds an array of X509CRLs to the SignedData.
   * @param crls An array of X509 CRLs to be added.
   */
  public void addCRLs(X509CRL[] crls) {
    if (crls != null && crls.length > 0) {
      crls_.addRevocationInfos(crls);
      updateVersion();
    }
  }

  /**
   * Adds an array of X509Certificates to the SignedData.
   * @param certificates An array of X509Certificates to be added.
   */
  public void addCertificates(Certificate[] certificates) {
    if (certificates != null && certificates.length > 0) {
      certSet_.addCertificates(certificates);
      updateVersion();
    }
  }
  
  /**
   * Adds a new DigestAlgorithm to the calculated digest values retrival. If the
   * algorithm has been set as disabled it will be enabled.
   * @param digestAlgorithm The AlgorithmID of the digest algorithm to be used
   * by some SignerInfo.
   * @throws NoSuchAlgorithmException If no implementation of the digest
   * algorithm is available.
   */
  public void addDigestAlgorithm(AlgorithmID digestAlgorithm)
      throws NoSuchAlgorithmException {
    if (digestVector.addOrEnable(digestAlgorithm, true)) {
      inputStream_
          = digestVector.wrapStream(inputStream_, false);
    }
  }

  /**
   * Adds a new SDSEncodeListener to the SignedDataStream object.
   */
  public void addSDSEncodeListener(SDSEncodeListener sdsel)
      throws NoSuchAlgorithmException {
    if (sdsEncodeListeners == null) {
      sdsEncodeListeners = new ArrayList();
    }
    if (sdsel != null) {
      sdsEncodeListeners.add(sdsel);
      AlgorithmID[] addalgs = sdsel.getDigestAlgorithms();
      if (addalgs != null) {
        boolean newAdded = false;
        for (int i = 0; i < addalgs.length; i++) {
          if (digestVector.addAlgorithm(addalgs[i])) {
            newAdded = true;
          }
        }
        if (newAdded) {
          inputStream_
              = digestVector.wrapStream(inputStream_, false);
        }
      }

      OutputStream output = sdsel.getOutputStream();
      if (output != null) {
        // Everything read from the content is also copied to the listener's stream; this wrapper
        // sits outside any hash engines added so far.
        inputStream_ = new TeeInputStream(inputStream_, output);
      }
    }
  }

  /**
   * This method adds a signer info to this signed data object. Use this method
   * if more than one signer info has to be created, because several attributes
   * of the signed data object (version, message digest algorithms,
   * certificates, crls) need to be extended only once (the case of adding 
   * various SignerInfos with the same digest algorithm).
   *
   * @param si The SignerInfo to add.
   */
  public void addSignerInfo(SignerInfo si) throws NoSuchAlgorithmException {
    try {
      si.updateSignedAttribute(contentType_);
    }
    catch (CMSException ex) {
      throw new NoSuchAlgorithmException(ex.getMessage());
    }
    si.setContentSource(this);
    if (si.getSecurityProvider() == null) {
      si.setSecurityProvider(securityProvider_);
    }
    // maybe the signerInfo creator has calculated the hashes used in the 
    // signed attributes message-digest only
    AlgorithmID digestAlgorithm = si.getDigestAlgorithm();
    // A SignerInfo that already carries a signature value has no need to hash the content again,
    // so its algorithm is recorded disabled and gets no hash engine.
    boolean replaceOldHash = si.getSignatureValue() == null;
    boolean algorithmAdded = digestVector.addOrEnable(digestAlgorithm, 
        replaceOldHash);

    // Only detached mode wraps at once; implicit mode wraps any remaining engines in toASN1Object.
    if ((mode_ == EXPLICIT) && algorithmAdded && replaceOldHash) {
      inputStream_ = digestVector.wrapStream(inputStream_, false);
    }
    signerInfos_.addElement(si);
    
    // Adding a signer can only raise the version to 3, never lower it.
    if (version_ < 3)
      if (si.getVersion() == 3) {
        version_ = 3;
      }
  }
  
  /**
   * Version rules: other certificate or revocation formats give 5; attribute certificates of type
   * 2 give 4 and of type 1 give 3; a v3 SignerInfo or non-data content gives at least 3;
   * everything else gives 1.
   */
  private void updateVersion() {
    version_ = 1;
    if (certSet_.containsOtherCertificates() ||
        crls_.containsOtherRevocationInfos()) {
      version_ = 5;
    }
    else {
      int attCertType = certSet_.getAttributeCertificateType();
      if (attCertType == 1) {
        version_ = 3;
      }
      else if (attCertType == 2) {
        version_ = 4;
      }
      
      if (version_ < 3) {
        Enumeration e = signerInfos_.elements();
        while (e.hasMoreElements()) {
          SignerInfo current = (SignerInfo)e.nextElement();
          if (current.getVersion() == 3) {
            version_ = 3;
            break;
          }
        }
      }
      
      if (version_ < 3) {
        if (!this.contentType_.equals(ObjectID.cms_data)) {
          version_ = 3;
        }
      }
    }
  }

  public void clearSignatures(boolean deleteUnsigned, boolean deleteSignedData) {
    Enumeration signerInfosElements = signerInfos_.elements();

    SignerInfo si = null;
    while (signerInfosElements.hasMoreElements()) {
      si = (SignerInfo)signerInfosElements.nextElement();

      if (deleteUnsigned || !si.isSignatureExternal()) {
        si.setSignatureValue(null);
        if (deleteSignedData) {
          si.removeSignedAttribute(ObjectID.messageDigest);
        }
      }
    } // while

  }

  /**
   * Parses a SignedData from the given InputStream and by using the specified
   * security provider. 
   * @param inputS The InputStream of the SignedData object.
   */
  public void decode(InputStream inputS) throws IOException,
      CMSParsingException {
    if ( !(inputS instanceof DerInputStream)) {
      inputS = new DerInputStream(inputS);
    }

    DerInputStream content = ( (DerInputStream)inputS).readSequence();
    // an OBJECT IDENTIFIER first means the SignedData is wrapped in a ContentInfo
    if (content.nextTag() == 6) {
      if (! (content.readObjectID().equals(ObjectID.cms_signedData))) {
        throw new CMSParsingException("Content type not SignedData!");
      }
      thisObject_ = content.readContextSpecific().readSequence();
    }
    else {
      thisObject_ = content;
    }

    version_ = thisObject_.readInteger().intValue();

    try {
      AlgorithmID[] digestAlgorithms = (AlgorithmID[])ASN.parseSequenceOf(DerCoder.decode(
          thisObject_), AlgorithmID.class);
      digestVector.addAlgorithms(digestAlgorithms);
    }
    catch (CodingException ex) {
      throw new IOException("Error parsing digest algorithms: " +
                            ex.toString());
    }
    
    // now collecting the data for possible writeTo()
    InputStream ine = this.thisObject_;
    // When an output stream is set, the header is re-emitted now, because version and digest
    // algorithms are already consumed and will not pass through the copying stream.
    if (encodeOutput != null) {
      // write the header (version and digest algorithms already read) and
      // copy everything read from now on to the encode output stream
      writeHeader();
      ine = new TeeInputStream(this.thisObject_, encodeOutput);
    }
    encapContentInfo_ = new EncapsulatedContentInfoStream(ine, 
      this instanceof SignedDataInOutStream);
    
    contentType_ = encapContentInfo_.getContentType();

    boolean hasIS = encapContentInfo_.hasContent();
    // For implicit content the digests are computed as the caller reads the content, and the
    // trailing certificates, CRLs and SignerInfos are parsed only once EOF is reported through
    // notifyEOF.
    if (hasIS && (mode_ != EXPLICIT)) {
      inputStream_ = encapContentInfo_.getContentInputStream();
      try {
        this.inputStream_ = digestVector.wrapStream(inputStream_, 
          true);
      }
      catch (NoSuchAlgorithmException ex) {
        throw new IOException("No implementation for hash algorithm: " +
                              ex.getMessage());
      }
      InputStream in = inputStream_;
      inputStream_ = new NotifyEOFInputStream(in);
      ( (NotifyEOFInputStream)inputStream_).addEOFListener(this);
    }
    else {
      // Detached content, or none at all: reading one byte and pushing it back forces the content
      // part to be read, so notifyEOF can parse the rest of the structure at once.
      if (hasIS) {
        inputStream_ = encapContentInfo_.getContentInputStream();
        inputStream_ = new PushbackInputStream(inputStream_);
        // peek at the first byte of the content
        int b = ( (PushbackInputStream)inputStream_).read();
        if (b != -1) {
          ( (PushbackInputStream)inputStream_).unread(b);
        }
      }
      
      // From here on the object counts as detached, so setInputStream must supply the content
      // before digests can be taken.
      mode_ = EXPLICIT;
      if (encodeOutput != null) {
        writeHeader();
      }
      
      notifyEOF();
    }

  }

  /**
   * Needed for implicit SignedData creation. Used internally.
   */
  public void encodeCalled(ASN1Object thisAsASN1Object, int encoderType)
      throws CodingException {
    // Listeners are told before and after signing so they can see or change the signatures;
    // certificates and CRLs are appended only after signing, which keeps them as they were when
    // encoding began.
    try {
      SDSEncodeListener sdsel = null;
      // we inform all listeners about beginning encoding
      if (sdsEncodeListeners != null) {
        Iterator iter = sdsEncodeListeners.iterator();
        while (iter.hasNext()) {
          sdsel = (SDSEncodeListener)iter.next();
          sdsel.beforeComputeSignature(this);
        }
      }
      // first compute the signatures
      Enumeration signerInfosElements = signerInfos_.elements();
      while (signerInfosElements.hasMoreElements()) {
        ( (SignerInfo)signerInfosElements.nextElement()).calculateSignature();
      }

      // we inform all listeners about end encoding
      if (sdsEncodeListeners != null) {
        Iterator iter = sdsEncodeListeners.iterator();
        while (iter.hasNext()) {
          sdsel = (SDSEncodeListener)iter.next();
          sdsel.afterComputeSignature(this);
        }
      }

      // now we can write the data
      if ( (certSet_ != null) && (!certSet_.isEmpty())) {
        // Certificates are explicitly tagged [0] and CRLs [1]; an empty set is left out
        // completely.
        thisAsASN1Object.addComponent(
            new CON_SPEC(0, certSet_.toASN1Object(), true));
      }
      if ( (crls_ != null) && (!crls_.isEmpty())) {
        thisAsASN1Object.addComponent(
            new CON_SPEC(1, crls_.toASN1Object(), true));
      }
      thisAsASN1Object.addComponent(ASN.createSetOf(signerInfos_));
    }
    catch (CMSException ex) {
      throw new CodingException("Error encoding SignedData: " + ex.getMessage());
    }
  }
  
  /**
   * Writes the indefinite-length ContentInfo and SignedData openings exactly once, no matter how
   * often decode paths call it; encodeOutput must be non-null.
   */
  void writeHeader() throws IOException {
    if (!headerWritten) {
      try {
        // indefinite length SEQUENCE, OID, [0] and SignedData SEQUENCE headers
        encodeOutput.write(new byte[] {0x30, (byte)0x80});
        encodeOutput.write(DerCoder.encode(ObjectID.cms_signedData));
        encodeOutput.write(new byte[] {(byte)0xA0, (byte)0x80});
        encodeOutput.write(new byte[] {0x30, (byte)0x80});
        encodeOutput.write(DerCoder.encode(new INTEGER(version_)));
        encodeOutput.write(DerCoder
            .encode(ASN.createSetOf(digestVector.getAlgorithmIds())));
        headerWritten = true;
      }
      catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
  }
  
  /**
   * Get an array of AttributeCertificates (v1 and/or v2) included in this 
   * SignedData object.
   * @return An array of included AttributeCertificates.
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certSet_.getAttributeCertificates();
  }

  /**
   * Returns the block size.
   */
  public int getBlockSize() {
    return blockSize_;
  }
  
  /**
   * Returns the array of X509CRLs included in this SignedData object.
   * @return The array of X509CRLs.
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }

  /**
   * Returns the X509Certificate of the signer of the SignedData.
   * @param signerIdentifier The signerIdentifier of the SignerInfo.
   * @return The certificate of the signer.
   * @exception CMSException If the certificate cannot be found.
   */
  public X509Certificate getCertificate(CertificateIdentifier signerIdentifier)
      throws CMSException {
    if ( certSet_ == null) {
      throw new CMSException("Certificate not found!");
    }
    if (signerIdentifier == null) {
      throw new NullPointerException("Cannot search certificate for null signerIdentifier!");
    }
    X509Certificate cert = certSet_.getX509Certificate(signerIdentifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }
  
  /**
   * Returns the CertificateSet object reference with which this 
   * SignedData object is being built. 
   * @return The CertificateSet.
   */
  public CertificateSet getCertificateSet() {
    return certSet_;
  }

  /**
   * Returns the array of Certificates included in this SignedData object.
   * @return The array of Certificates.
   */
  public Certificate[] getCertificates() {
    return certSet_.getCertificates();
  }

  /**
   * Returns the X509Certificate chain of the signer of the SignedData. If the
   * certificate chain provided with this SignedData is not complete the
   * certificate chain will be assembled from all provided X509 certificates.
   * @param signerIdentifier The signerIdentifier of the SignerInfo.
   * @return An array of X509Certificates holding the certificate chain of the
   * signer beginning with the signer certificate.
   * @see #verify(PublicKey,int)
   * @exception CMSException If the certificate of the signer cannot be found.
   */
  public X509Certificate[] getCertificates(CertificateIdentifier signerIdentifier)
      throws CMSException {
    X509Certificate cert = getCertificate(signerIdentifier);
    X509Certificate[] certchain;

    try {
      certchain = Utils.buildCertificateChain(cert, certSet_.getX509Certificates());
    }
    catch (CertificateException ex) {
      certchain = new X509Certificate[] {
          cert};
    }
    return certchain;
  }
  
  /**
   * Get the contentType of the SignedData object. 
   *
   * @return The ID object identifying the content type.
   */
  public ObjectID getContentType() {
    return ObjectID.cms_signedData;
  }

  /**
   * Get a list of all used digest algorithms up to now.
   */
  public AlgorithmID[] getDigestAlgorithms() {
    return digestVector.getAlgorithmIds();
  }

  /**
   * Get the contentType of the encapsulated content of the SignedData object. 
   * See {@link #getContentType()}.
   * @return The ID object identifying the EncapsulatedContent ContentType.
   */
  public ObjectID getEncapsulatedContentType() {
    return contentType_;
  }

  public InputStream getInputStream() {
  
    return inputStream_;
  }
  
  /**
   * Returns the digest value of the content for the given digestAlgorithm. 
   * @param digestAlgorithm The digest algorithm to be used.
   * @return The digest value of the content.
   * @exception NoSuchAlgorithmException If no digest value has been calculated
   * with the given algorithm.
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm)
      throws NoSuchAlgorithmException, CMSRuntimeException {
    return digestVector.getMessageDigest2(digestAlgorithm);
  }
  
  /**
   * Returns the mode of the SignedData object. This can be either 
   * implicit (indicated by <code>1</code>) or explicit 
   * (indicated by <code>2</code>). 
   *
   * @return 1 or 2 depending on the mode of the SignedData object.
   */
  public int getMode() {
    return mode_;
  }
  
  /**
   * Returns the set of revocation info choices (CRLs) included in 
   * this SignedData object.
   *
   * @return The RevocationInfoChoices object holding the CRL info choices.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return crls_;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }
  
  /**
   * Returns the signed digest value which is used as signature value in the
   * SignerInfo.
   * @param signerInfoIndex The index of the SignerInfo.
   * @return The signed digest value of the SignerInfo.
   * @exception CMSException If the signature value of the SignerInfo cannot 
   * be extracted.
   */
  public byte[] getSignedDigest(int signerInfoIndex)
      throws CMSException {

    SignerInfo si = (SignerInfo)signerInfos_.elementAt(signerInfoIndex);
    // Vector.elementAt throws for a bad index before this null check runs, so the check only
    // catches a null element stored in the vector.
    if (si == null) {
      throw new ArrayIndexOutOfBoundsException("Wrong signerInfoIndex: " +
          signerInfoIndex);
    }
    return si.getSignedDigest();
  }
  
  /**
   * Returns the SignerInfo of the signer with the specified certificate
   * identifier.
   * @param signerIdentifier The signerIdentifier of the SignerInfo.
   * @return The SignerInfo of the signer or <code>null</code> if no such
   * SignerInfo exists.
   */
  public SignerInfo getSignerInfo(CertificateIdentifier signerIdentifier) {
    Enumeration signerInfosEnumeration = signerInfos_.elements();
    SignerInfo signerInfo = null;
    SignerInfo current = null;
    if (signerIdentifier != null) {
      while (signerInfosEnumeration.hasMoreElements()) {
        current = (SignerInfo)signerInfosEnumeration.nextElement();
        CertificateIdentifier curCI = current.getSignerIdentifier();
        // Throws if a SignerInfo has no signer identifier.
        if (curCI.equals(signerIdentifier)) {
          signerInfo = current;
          break;
        }
      }
    }
    return signerInfo;
  }

  /**
   * Returns the SignerInfo of the signer with the specified certificate.
   * @param signerCert The signer certificate.
   * @return The SignerInfo of the signer or 
   * <code>null</code> if no such SignerInfo exists.
   */
  public SignerInfo getSignerInfo(X509Certificate signerCert) {
    Enumeration signerInfosEnumeration = signerInfos_.elements();
    SignerInfo signerInfo = null;
    SignerInfo current = null;
    if (signerCert != null) {
      while (signerInfosEnumeration.hasMoreElements()) {
        current = (SignerInfo)signerInfosEnumeration.nextElement();
        if (current.getSignerIdentifier().identifiesCert(signerCert)) {
          signerInfo = current;
          break;
        }
      }
    }
    return signerInfo;
  }

  /**
   * Returns the index of the signer with the specified certificate.
   * @param signerCert The signer certificate.
   * @return The index of the signer in the SignerInfos or -1 if 
   * no SignerInfo with this certificate exists.
   */
  public int getSignerInfoIndex(X509Certificate signerCert) {
    Enumeration signerInfosEnumeration = signerInfos_.elements();
    SignerInfo current = null;
    int index = 0;
    while (signerInfosEnumeration.hasMoreElements()) {
      current = (SignerInfo)signerInfosEnumeration.nextElement();
      if (current.getSignerIdentifier().identifiesCert(signerCert)) {
        return index;
      }
      index++;
    }
    return -1;
  }
  
  /**
   * Returns the array of signer informations.
   * @return The array of signer infos or an empty array, if no SignerInfos are
   * available.
   */
  public SignerInfo[] getSignerInfos() {
    SignerInfo[] signerInfos = new SignerInfo[signerInfos_.size()];
    signerInfos_.copyInto(signerInfos);
    return signerInfos;
  }

  /**
   * Get the version number of the SignedData object. 
   */
  public int getVersion() {
    return version_;
  }
  
  /**
   * Returns the array of X509Certificates included in this SignedData object.
   * @return The array of X509Certificates.
   */
  public X509Certificate[] getX509Certificates() {
    return certSet_.getX509Certificates();
  }
  
  /**
   * This method is used by the EOFListener interface to notify the SignedData
   * object when an EOF has been read from the inputStream.
   * It is used internally. 
   */
  public void notifyEOF() throws IOException {
    // Only a SignedDataInOutStream supplies this flag; it is passed on to every SignerInfo,
    // CertificateSet and RevocationInfoChoices parsed below.
    boolean hack = false;
    if (this instanceof SignedDataInOutStream) {
      hack = SignedDataInOutStream.updateVersion();
    }

    try {
      // Reads the optional [0] certificates and [1] CRLs in whatever order they appear until a
      // non-context-specific element shows the SignerInfos SET has been reached.
      while (true) {
        if (!thisObject_.nextIsContextSpecific()) {
          // we have SignerInfos       
          if (!(Utils.getIaikProviderVersion() < 3.16d)) { 
            DerInputStream signerInfosStream = thisObject_.readSet();
            while (true) {
              int tag = -1;
              try {
                // When debug mode is off a read error leaves the tag at -1, so the loop ends
                // quietly with the SignerInfos read so far.
                tag = signerInfosStream.nextTag();
              }
              catch (IOException ex) {
                if (debugEnabled) {
                  System.err.println("Error reading SignerInfo: " + ex.toString());
                  throw ex;
                }
              }
              if (tag == -1) {
                break;
              }
              signerInfos_.add(new SignerInfo(signerInfosStream.readSequence(), 
                  hack));
            }
          }
          else {
            signerInfos_ = Util.getVector(ASN.parseSequenceOf(DerCoder.decode(thisObject_),
                SignerInfo.class));
          }
          
          // Parsed SignerInfos are linked back to this object and given its provider, even a null
          // one, so verification can look up digests and certificates here.
          Object[] signerInfos = Util.toArray(signerInfos_);
          for (int i = 0; i < signerInfos.length; i++) {
            SignerInfo current = (SignerInfo)signerInfos[i];
            current.setContentSource(this);
            current.setSecurityProvider(securityProvider_);
          }
          if (Utils.getIaikProviderVersion() >= 3.16d) { 
            thisObject_.readEOC();
          }
          // all SignerInfos have been read
          return;
        }
        
        // Consumes the context-specific tag; certificates ([0]) and CRLs ([1]) are merged into the
        // existing sets, and any other tag fails parsing.
        int tag = thisObject_.readContextSpecific(17); 

        switch(tag) {
          // we have a set of certificates
          case 0:
            CertificateSet certSet = new CertificateSet(thisObject_, hack);
            CertificateChoices[] certs = certSet.getCertificateChoices();
            for(int i=0; i<certs.length; i++) {
              certSet_.addCertificateChoices(certs[i]);
            }
            break;
          // a set of crls      
          case 1:
            RevocationInfoChoices crls 
              = new RevocationInfoChoices(thisObject_, hack);
            RevocationInfoChoice[] crl = crls.getRevocationInfoChoices();
            for(int i=0; i<crl.length; i++) {
              crls_.addRevocationInfoChoice(crl[i]);
            }
            break;
          default:
            throw new CMSParsingException("Invalid implicit tag " 
                    + tag + "!");
        }
      } // while true
    }
    catch (CodingException ce) {
      throw new IOException("Error parsing Object! " + ce.getMessage());
    }
    catch (CMSParsingException cpe) {
      throw new IOException("Error parsing Object! " + cpe.getMessage());
    }
  }
  
  /**
   * Removes a digest algorithm.
   * @param digestAlgorithm The digest algorithm to be removed.
   */
  public boolean removeMessageDigest(AlgorithmID digestAlgorithm) {
    return digestVector.removeAlgorithm(digestAlgorithm);
  }
  
  /**
   * Removes SignerInfos of the given signer found in one pass and returns
   * the last one removed.
   * @param signerIdentifier The signerIdentifier of the SignerInfo.
   * @return The removed SignerInfo or <code>null</code> if no SignerInfo for 
   * this signer has been found.
   */
  private SignerInfo removeOneSignerInfo(CertificateIdentifier signerIdentifier) {
    SignerInfo searched = null;
    if (signerIdentifier != null) {
      Enumeration signerInfosElements = signerInfos_.elements();
      while (signerInfosElements.hasMoreElements()) {
        SignerInfo current = (SignerInfo)signerInfosElements.nextElement();

        // The vector is changed while it is enumerated, so one pass can skip the element after a
        // removal; removeSignerInfo therefore repeats until nothing more is found.
        if (current.getSignerIdentifier().equals(signerIdentifier)) {
          if (signerInfos_.removeElement(current)) {
            searched = current;
            AlgorithmID algorithmID = current.getDigestAlgorithm();
            // keep the digest algorithm if another signer still uses it
            Enumeration remaining = signerInfos_.elements();
            while (remaining.hasMoreElements()) {
              if (((SignerInfo)remaining.nextElement()).getDigestAlgorithm().equals(algorithmID)) {
                algorithmID = null;
              }
            }
            if (algorithmID != null) {
              removeMessageDigest(algorithmID);
            }
            updateVersion();
          } // if
        } // if 
      } // while
    } // if
    return searched;
  }

  /**
   * Removes all SignerInfos of the signer with the specified certificate
   * identifier.
   * @param signerIdentifier The signerIdentifier of the SignerInfo.
   * @return <code>true</code> if a signerinfo for the signer has been found,
   * <code>false</code> otherwise.
   */
  public boolean removeSignerInfo(CertificateIdentifier signerIdentifier) {
    boolean removed = false;
    if (removeOneSignerInfo(signerIdentifier) != null) {
      removed = true;
      while (removeOneSignerInfo(signerIdentifier) != null) {
      }
    }
    return removed;
  }

  /**
   * Sets the block size used when encoding the content.
   *
   * @param blockSize The block size used for implicit objects (only for SignedData).
   */
  public void setBlockSize(int blockSize) {
    blockSize_ = blockSize;
  }
  
  /**
   * Sets the array of X509CRLs included in this SignedData object.
   * @param crls The array of X509CRLs.
   */
  public void setCRLs(X509CRL[] crls) {
    if ( (crls != null) && (crls.length != 0)) {
      crls_.setRevocationInfos(crls);
    }
    else {
      crls_.removeAllRevocationInfos();
    }
    updateVersion();
  }

  /**
   * Sets the CertificateSet of this SignedData object. If <code>null</code>
   * is given all certificates are removed.
   * @param certSet The CertificateSet.
   */
  public void setCertificateSet(CertificateSet certSet) {
    if (certSet == null) {
      // A null argument empties the current set in place instead of replacing it.
      this.certSet_.removeAllCertificates();
    }
    else {
      this.certSet_ = certSet;
    }
    updateVersion();
  }
  
  /**
   * Sets the array of X509Certificates included in this SignedData object.
   * @param certificates The array of X509Certificates.
   */
  public void setCertificates(Certificate[] certificates) {
    if ( (certificates != null) && (certificates.length != 0)) {
      certSet_.setCertificates(certificates);
    }
    else {
      certSet_.removeAllCertificates();
    }
    updateVersion();
  }
  
  /**
   * Sets the InputStream to be read for calculating the digest values.
   */
  public void setInputStream(InputStream content) {
    // Engines are rebuilt for every enabled algorithm on the new stream; if wrapping fails the raw
    // stream is kept and no digests are computed.
    try {
      this.inputStream_ = digestVector.wrapStream(content, true);
    }
    catch (Exception ex) {
      this.inputStream_ = content;
    }
  }
  
  /**
   * Sets the digest value for the specified digest algorithm.
   * @param digestAlgorithm The digest algorithm to be set.
   * @param digestValue The digest value of the content.
   */
  public void setMessageDigest(AlgorithmID digestAlgorithm, 
      byte[] digestValue) throws NoSuchAlgorithmException {
    digestVector.setDigestValue(digestAlgorithm, digestValue);
  }

  /**
   * Sets the set of revocation info choices (CRLs) included in this 
   * SignedData object.
   *
   * @param crls The RevocationInfoChoices object holding the CRL info choices.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices crls) {
    if (crls == null) {
      // A null argument empties the current revocation infos in place.
      this.crls_.removeAllRevocationInfos();
    }
    else {
      this.crls_ = crls;
    }
    updateVersion();
  }

  /**
   * Sets a SDSEncodeListener to the SignedDataStream object. All old 
   * SDSEncodeListener will be removed. 
   * @see #addSDSEncodeListener 
   */
  public void setSDSEncodeListener(SDSEncodeListener sdsl)
      throws NoSuchAlgorithmException {
    if (sdsEncodeListeners == null) {
      sdsEncodeListeners = new ArrayList();
    }
    // Clearing before adding means a null listener leaves an empty list.
    sdsEncodeListeners.clear();
    addSDSEncodeListener(sdsl);
  }

  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider_ = securityProvider;
    
    // there may be SignerInfos in the vector due to lazy parsing 
    // let's update them as well
    if (signerInfos_ != null) {
      Object[] signerInfos = Util.toArray(signerInfos_);
      for (int i = 0; i < signerInfos.length; i++) {
        SignerInfo current = (SignerInfo)signerInfos[i];
        // Providers already set on individual SignerInfos are left in place.
        if (current.getSecurityProvider() == null) {
          current.setSecurityProvider(this.securityProvider_);
        }
      }
    }
  }
  
  /**
   * Sets the array of signer informations.
   * @param signerInfos The array of SignerInfo objects.
   */
  public void setSignerInfos(SignerInfo[] signerInfos)
      throws NoSuchAlgorithmException {
    // Re-adding through addSignerInfo registers each signer's digest algorithm; earlier digest
    // algorithms are not removed.
    signerInfos_.removeAllElements();
    if (signerInfos != null) {
      for (int i = 0; i < signerInfos.length; i++) {
        if (signerInfos[i] != null) {
          addSignerInfo(signerInfos[i]);
        }
      }
    }
    updateVersion();
  }
  
  /**
   * Returns this SignedData as an encoded ASN1Object.
   * @return This SignedData as an ASN1Object.
   * @exception CMSException If the SignedData object cannot be encoded.
   */
  public ASN1Object toASN1Object()
      throws CMSException {
    return toASN1Object(blockSize_);
  }

  /**
   * Returns this SignedData as an encoded ASN1Object and using the specified
   * blocksize for encoding the contents.
   * @param blockSize the block size to use.
   * @return This SignedData as an ASN1Object.
   * @exception CMSException If the SignedData object cannot be encoded.
   */
  protected ASN1Object toASN1Object(int blockSize)
      throws CMSException {

    if (blockSize < 0) {
      blockSize = blockSize_;
    }

    // Digest engines are only added for algorithms that have none yet, so digests already being
    // taken over the stream are kept.
    if (mode_ == IMPLICIT) {
      // if we still have some streams to be wrapped
      // first wrap streams for calculate digest values
      try {
        inputStream_ = digestVector.wrapStream(inputStream_, false);
      }
      catch (NoSuchAlgorithmException ex) {
        throw new CMSException("No implementation for hash algorithm: " +
                               ex.getMessage());
      }
    }

    // A positive block size encodes the content in chunks and defers the signatures until the
    // encoder reaches them; zero reads the whole content into memory first.
    boolean onDemand = (blockSize > 0);

    // set the content
    if ( (mode_ == IMPLICIT) && (inputStream_ != null)) {
      if (onDemand) {
        encapContentInfo_ = new EncapsulatedContentInfoStream(inputStream_,
            contentType_);
      }
      else {
        try {
          byte[] content = Util.readStream(inputStream_);
          encapContentInfo_ = new EncapsulatedContentInfo(content, contentType_);
        }
        catch (IOException ex) {
          throw new CMSException("Error encoding content data: " +
                                 ex.toString());
        }
      }
    }
    else {
      encapContentInfo_ = new EncapsulatedContentInfoStream(contentType_);
    }
    encapContentInfo_.setBlockSize(blockSize);

    // create the signed data asn1 object from scratch
    ConstructedType type = new SEQUENCE(onDemand);

    try {
      type.addComponent(new INTEGER(version_));
      // digest algorithms
      type.addComponent(ASN.createSetOf(digestVector.getAlgorithmIds()));
      // encapsulated content info
      type.addComponent(encapContentInfo_.toASN1Object());

      // On-demand signing has to wait until the content has been streamed through the hash
      // engines, so certificates, CRLs and SignerInfos are added by the encode listener after the
      // content.
      if (onDemand) {
        type.addEncodeListener(this, 1, 2);
      }
      else {
        // Without streaming the content has already been read and hashed, so signatures are
        // computed at once.
        encodeCalled(type, 1);
      }
      return type;
    }
    catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
  }

  /**
   * Returns this SignedData as an string.
   * @return This SignedData as an string.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns this SignedData as an string.
   * @param detailed A flag indicating whether to include details of the
   * encapsulated content info and of the SignerInfos.
   * @return This SignedData as an string.
   */
  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: ").append(version_).append("\n");
    AlgorithmID[] digestAlgorithms = digestVector.getAlgorithmIds();
    if (digestAlgorithms.length > 0) {
      sb.append("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgorithms.length; i++) {
        sb.append(digestAlgorithms[i].getName()).append(",");
      }
      // Removes the trailing comma after the last algorithm name.
      sb.setLength(sb.length() - 1);
      sb.append("\n");
    }
    sb.append("EncapsulatedContentInfo: {\n");
    if (encapContentInfo_ != null) {
      Utils.printIndented(encapContentInfo_.toString(detailed), true, sb);
    }
    sb.append("\n}\n");
    if ( (certSet_ != null) && (!certSet_.isEmpty())) {
      sb.append(certSet_);
    }
    if ( (crls_ != null) && (!crls_.isEmpty())) {
      sb.append(crls_);
    }
    sb.append("SignerInfos: ").append(signerInfos_.size()).append("\n");
    if (detailed) {
      // begin with 1
      int j = 1;
      SignerInfo si = null;
      Enumeration e = signerInfos_.elements();
      while (e.hasMoreElements()) {
        si = (SignerInfo)e.nextElement();
        sb.append("SignerInfo ").append(j).append(": {\n");
        Utils.printIndented(si.toString(detailed), true, sb);
        sb.append("\n}\n");
        j++;
      }
    }
    return sb.toString();
  }

  /**
   * Verifies the signature of the signer at the given index, using the
   * signer certificate included in this SignedData.
   * @param index The signerInfo index.
   * @return The certificate of the signer.
   * @exception CMSSignatureException If the index is wrong, the certificate
   * cannot be found or the signature is invalid.
   */
  public X509Certificate verify(int index)
      throws CMSSignatureException {

    if ( (index >= 0) && (index < signerInfos_.size())) {
      SignerInfo signerInfo = (SignerInfo)signerInfos_.elementAt(index);
      CertificateIdentifier signerId = signerInfo.getSignerIdentifier();
      X509Certificate certificate = null;
      try {
        certificate = getCertificate(signerId);
      }
      catch (Exception ex) {
        throw new CertificateNotFoundException(
            "Certificate for verifying the signature not found!", signerId);
      }
      // verify(PublicKey,int) checks only the signature value; certificate path validation is not
      // done here.
      verify(certificate.getPublicKey(), index);
      return certificate;
    }
    else {
      throw new CMSSignatureException(
          "SignerInfo does not exist. Wrong index.");
    }
  }

  /**
   * Verifies the signature of the signer identified by the given certificate.
   * @param signerCert The signer certificate which contains the required 
   * public signature algorithm in the SubjectPublicKeyInfo field.
   * @return The SignerInfo of the signer.
   * @exception CMSSignatureException If no signer for the certificate exists
   * or the signature is invalid.
   */
  public SignerInfo verify(X509Certificate signerCert)
      throws CMSSignatureException {
    int index = getSignerInfoIndex(signerCert);
    if (index == -1) {
      throw new CMSSignatureException(
          "Cannot do verification. No signer for this certificate!");
    }
    verify(signerCert.getPublicKey(), index);
    return (SignerInfo)signerInfos_.elementAt(index);
  }

  
  /**
   * Verifies the signature of the signer determined by the index within the
   * array of SignerInfo by using the specified public key for verification.
   * @param publicKey The public key of the signer.
   * @param index The signerInfo index.
   * @exception CMSSignatureException If the index is wrong or the signature
   * is invalid.
   */
  public void verify(PublicKey publicKey, int index)
      throws CMSSignatureException {
    if ( (index >= 0) && (index < signerInfos_.size())) {
      SignerInfo signerInfo = (SignerInfo)signerInfos_.elementAt(index);
      if ( !signerInfo.verifySignature(publicKey)) {
        throw new InvalidSignatureValueException(
            "Signature verification error: wrong signature value!",
            signerInfo.getSignerIdentifier());
      }
    }
    else {
      throw new CMSSignatureException(
          "SignerInfo does not exist. Wrong index.");
    }
  }


  /**
   * Writes from the current state; in implicit streaming mode this reads and consumes the content
   * stream.
   */
  public void writeTo(OutputStream output) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(), output);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }


  public void writeTo(OutputStream output, int blockSize) throws IOException {
    try {
      DerCoder.encodeTo(toASN1Object(blockSize), output);
    }
    catch (CMSException ex) {
      throw new IOException(ex.toString());
    }
  }
  
}
