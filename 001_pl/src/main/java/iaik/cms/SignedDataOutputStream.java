package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Output stream that creates a CMS SignedData structure. The header is written to the
 * underlying output stream on the first write, the content is digested while it is written,
 * and certificates, CRLs and signer infos are written when this stream is closed.
 */
public class SignedDataOutputStream
    extends OutputStream
    implements SignedDataContent {

  /**
   * Constants for debug output.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  // modes of operation...
  /**
   * Implicit content creation, i.e the encoded content is written to the output stream.
   * @see #SignedDataOutputStream(OutputStream, ObjectID, int)
   */
  public final static int IMPLICIT = 1;

  /**
   * Explicit content creation, i.e the content is not written to the output stream.
   * @see #SignedDataOutputStream(OutputStream, ObjectID, int)
   */
  public final static int EXPLICIT = 2;

  /**
   * The version of this CMS SignedData construct.
   */
  private int version = 1; // version number for cms compliance
  /**
   * Stored Digest results.
   */
  private DigestVector digestVector = new DigestVector();

  /**
   * EncapsulatedContentInfo eContentType field. This field denotes
   * the type of data that was signed by this Cryptographic Message Syntax (CMS) content
   */
  private ObjectID contentType;

  /**
   * certificates included into this SignedData message.
   * Note: certificates are ONLY encoded, if there are some!
   */
  private CertificateSet certificateSet;

  /* crls' included into this SignedData message.
   * Note: crls' are ONLY encoded, if there are some!
   */
  private RevocationInfoChoices revocationInfoChoices;

  /**
   * signerInfos of this SignedData message.
   */
  private Vector signerInfos = new Vector();

  /**
   * The output stream to output CMS binary data to.
   */
  private OutputStream outputStream;

  /**
   * Sink for the encoded content data.
   */
  private OutputStream contentStream;

  /**
   * mode of operation
   */
  private int mode = IMPLICIT;

  /**
   * Security Provider to be used.
   */
  private SecurityProvider securityProvider;


  /**
   *  header info written.
   *  (algorithms, content etc)
   */
  private boolean headerWritten;

  /**
   * flag to indicate close behavior.
   */
  private boolean passThroughClose = true;

  /**
   * flag indicating stream open/closed state.
   */
  private boolean closed;


  /**
   * Creates empty certificate and revocation info sets.
   */
  private SignedDataOutputStream () {
    // Both sets exist from construction on, so the add, set and version methods never see null
    // here.
    certificateSet = new CertificateSet ();
    revocationInfoChoices = new RevocationInfoChoices ();
  }


  /**
   * Creates a SignedDataOutputStream with the given output stream
   * and mode for content of type data.
   * If the mode is IMPLICIT, the content is included.
   *
   * @param out the output stream to output the CMS data to
   * @param mode the mode this SignedDataOutputStream operates in
   *
   **/
  public SignedDataOutputStream (OutputStream out, int mode) {
    this (out, ObjectID.cms_data, mode, null);
  }

  /**
   * Creates a SignedDataOutputStream with the given output stream,
   * <tt>con type</tt> und <tt>mode</tt>
   * If the mode is IMPLICIT, the content is included.
   *
   * @param out the output stream to output the CMS data to
   * @param contentType the content type of the data included into this process
   * @param mode the mode this SignedDataOutputStream operates in
   *
   **/
  public SignedDataOutputStream (OutputStream out, ObjectID contentType, int mode) {
    this (out, contentType, mode, null);

  }

  /**
   * Creates a SignedDataOutputStream with the given output stream,
   * <tt>con type</tt> und <tt>mode</tt> using the given security provider.
   * If the mode is IMPLICIT, the content is included.
   *
   * @param out the output stream to output the CMS data to
   * @param contentType the content type of the data included into this process
   * @param mode the mode this SignedDataOutputStream operates in
   * @param securityProvider The security provider to be used for cryptographic operations.
   *
   */
  public SignedDataOutputStream (OutputStream out, ObjectID contentType, int mode, SecurityProvider securityProvider){

    // Calls this() first so the sets exist before any argument is checked.
    this ();
    if (out == null) {
      throw new NullPointerException ("Output stream must not be null!");
    }
    if (mode != IMPLICIT &&
        mode != EXPLICIT) {
      throw new IllegalArgumentException (
          "Illegal mode specification: " + mode + "! " +
          "Expected " + IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");
    }

    this.contentType = contentType;

    // this is the stream where to put the encoded data
    this.outputStream = out;

    // if the content is included into the SignedData instance, include enc. content into output stream
    this.contentStream = (mode == IMPLICIT)
        ? ((OutputStream) new DataOutputStream (outputStream, false))
        : ((OutputStream) new ContentOutputStream ());

    this.mode = mode;

    // A null content type fails here with a NullPointerException. Any type other than data forces
    // version 3.
    if (!this.contentType.equals (ObjectID.cms_data)) {
      version = 3;
    }

    this.securityProvider = securityProvider;

  }

  static SecurityProvider securityProviderOf(SignedDataOutputStream instance){
    return instance.securityProvider;
  }

  /**
   * Adds the specified CRLs to this SignedDatas revocationInfo field.
   *
   * @param theCRLs the CRLs to be set
   *
   * @see iaik.cms.SignedData#setCRLs
   */
  public void addCRLs (X509CRL[] theCRLs) {
    if ((theCRLs != null) && (theCRLs.length > 0)) {
      revocationInfoChoices.addRevocationInfos (theCRLs);
      updateVersion ();
    }
  }

  /**
   * Adds the specified certificate(s) to this SignedData's
   * certificateset field.
   *
   * @param theCertificates the certificate(s) to be set
   *
   * @see iaik.cms.SignedData#setCertificates
   * @see iaik.cms.SignedData#addSignerInfo
   */
  public void addCertificates (Certificate[] theCertificates) {
    if ((theCertificates != null) && (theCertificates.length > 0)) {
      certificateSet.addCertificates (theCertificates);
      updateVersion ();
    }
  }

  /**
   * Add a bag of signer informations to this signed data's signer info field.
   * The digest algorithm of the signer info is registered for digesting the content.
   *
   * @param signerInfo the signer info to be added to this signed data's
   * signer info field
   *
   * @exception NoSuchAlgorithmException if the selected digest algorithm is not
   * supported.
   *
   */
  public void addSignerInfo (SignerInfo signerInfo) throws NoSuchAlgorithmException {

    try {
      // A CMSException is reported as NoSuchAlgorithmException to keep the declared exception
      // list.
      signerInfo.updateSignedAttribute(contentType);
    } catch (CMSException ex) {
      throw new NoSuchAlgorithmException (ex.getMessage());
    }

    signerInfo.setContentSource(this);

    if (signerInfo.getSecurityProvider() == null){
      signerInfo.setSecurityProvider(securityProvider);
    }

    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // Digesting is enabled only if the signer info has no signature value yet; an already signed
    // info needs no digest of the content.
    boolean doEnable = signerInfo.getSignatureValue() == null;
    // The result is true only for an entry that is new or newly enabled, and only when digesting
    // was requested.
    boolean engineAdded = ((digestVector.addAlgorithm(digestAlgorithm, doEnable)) && doEnable);

    if (engineAdded){
      // digest vector must get the content stream
      contentStream = digestVector.attachHashEngines(contentStream, false);
    }


    signerInfos.addElement (signerInfo);

    // Here the version can only be raised. updateVersion recomputes it from scratch.
    if (version < 3){
      if (signerInfo.getVersion() == 3){
        version = 3;
      }
    }



  }

  /**
   * The version is derived from all components. Other certificate or revocation formats give 5.
   * Attribute certificate type 2 gives 4. Type 1, a version-3 signer info or a content type other
   * than data gives 3. Anything else gives 1. For example, plain certificates with data content
   * give 1.
   */
  private void updateVersion(){
    version = 1;
    if (certificateSet.containsOtherCertificates() ||
        revocationInfoChoices.containsOtherRevocationInfos()
       ) {
       version = 5;
    } else {
      int k = certificateSet.getAttributeCertificateType();
      if (k == 1){
        version = 3;
      } else if (k == 2){
        version = 4;
      }

      if (version < 3){
        version_signerinfos:
          for (Enumeration e = signerInfos.elements(); e.hasMoreElements();){
            if( ((SignerInfo ) e.nextElement()).getVersion() == 3){
              version = 3;
              break version_signerinfos;
            }
          }
      }

      if (version < 3 && (! contentType.equals(ObjectID.cms_data))){
        version = 3;
      }
    }
  }

  private void ensureOpen() throws IOException {
    if (closed){
      throw new IOException("Stream already closed!");
    }
  }
    
  /**
   * Closes this output stream. The header is written if not done yet, the content
   * stream is closed and certificates, revocation infos and signer infos are written.
   * The underlying output stream is closed if pass through close is enabled.
   * @exception IOException if an I/O error occurs or the stream is already closed.
   */
  public void close() throws IOException{

    // The stream is marked closed before any writing, so a second close fails even if this one
    // throws.
    ensureOpen();
    closed = true;

    // The header is written even if no content was ever written, so an empty message is still well
    // formed.
    writeHeader();

    contentStream.close();

    // Closes the [0] explicit content tag that the header opened in IMPLICIT mode.
    if (mode == IMPLICIT) {
      // implicit
      outputStream.write(new byte[]{ 0, 0 });  // EOC
    }

    // Closes the indefinite-length EncapsulatedContentInfo SEQUENCE.
    outputStream.write(new byte[]{ 0, 0 });  // EOC

    try {

      // certificates
      if (this.certificateSet != null &&
          ! this.certificateSet.isEmpty()) {
        outputStream.write(DerCoder.encode(
            new CON_SPEC(0, this.certificateSet.toASN1Object(), true)));
      }

      // revocation Info choice
      if (revocationInfoChoices != null &&
          ! revocationInfoChoices.isEmpty()) {
        outputStream.write(DerCoder.encode(
            new CON_SPEC(1, revocationInfoChoices.toASN1Object(), true)));
      }

      // signerinfos
      outputStream.write(DerCoder.encode(
          ASN.createSetOf(signerInfos)  ));


      // Closes the outer indefinite-length SignedData SEQUENCE.
      outputStream.write(new byte[]{  0, 0  });
      // close
      if (passThroughClose){
        outputStream.close();
      }


    } catch (CodingException ex) {
      throw new IOException (ex.toString ());
    }

  }

  /**
   * Write the header, that is all values as specified by CMS.
   */
  private void writeHeader()  throws IOException {

    if (headerWritten){
      return;
    }

    try{

      // version
      outputStream.write(new byte[]{  0x30, (byte)0x80  });
      outputStream.write(DerCoder.encode(new INTEGER (version)));

      // digest algorithms
      outputStream.write(DerCoder.encode(
          ASN.createSetOf(digestVector.getAlgorithms())  ));
      
      // encapsulated content info
      outputStream.write(new byte[]{  0x30, (byte)0x80  });
      outputStream.write(DerCoder.encode(contentType));

      if (mode == IMPLICIT) {
        // content if implicit
        outputStream.write(new byte[]{  (byte)0xa0, (byte)0x80  });
      }

      // Set only after every header byte has been written; a coding failure leaves it false.
      headerWritten = true;
      
    }catch (CodingException ex){
      throw new IOException(ex.toString());
    }
  }

  /**
   * Flushes this output stream. The header is written if not done yet and
   * the content stream is flushed.
   * @exception IOException if an I/O error occurs or the stream is already closed.
   */
  public void flush() throws IOException{
    ensureOpen();
    writeHeader();
    contentStream.flush();
  }

  /**
   * Returns the message digest calculated over this stream's content for the given
   * digest algorithm.
   *
   * @param digestAlgorithm The identifier of the desired digest algorithm.
   *
   * @return The calculated message digest as byte array.
   *
   * @exception NoSuchAlgorithmException if no digest is registered for the given digest algorithm.
   * @exception CMSRuntimeException if the digest engine is not initialized or its output stream is not set.
   */
  public byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException,
  CMSRuntimeException{

    return digestVector.getDigest(digestAlgorithm);

  }

  /**
   * @return the security provider used for this SignedData, or null if not provider specified.
   */
  public SecurityProvider getSecurityProvider(){
    return securityProvider;
  }
 
  /**
   * @return <code>true</code> if the associated output stream is closed if this stream is closed.
   */
  public boolean isPassThroughClose(){
    return passThroughClose;
  }
  
  /**
   * Set the CRLs to this SignedData's revocationInfo field.
   *
   * @param crls the CRLs to be set.
   */
  public void setCRLs (X509CRL[] crls) {
    if ((crls != null) && (crls.length != 0)) {
      revocationInfoChoices.setRevocationInfos (crls);
    } else {
      // removes all CRLs
      revocationInfoChoices.removeAllRevocationInfos ();
    }

    updateVersion ();

  }

  /**
   * Sets the CertificateSet
   *
   * @param cs the certificate set to be set
   *
   * @see iaik.cms.CertificateSet
   * @see iaik.cms.SignedData#setCertificates
   */
  public void setCertificateSet (CertificateSet cs) {
    // A null argument empties the current set instead of storing null.
    if (cs == null){
      certificateSet.removeAllCertificates ();
    } else {
      certificateSet = cs;
    }
    updateVersion ();
  }

  /**
   * Set the certificates to this SignedData's certificateSet field.
   *
   * @param theCertificates the certificates to be set.
   *
   * @see #setCertificateSet(CertificateSet)
   */
  public void setCertificates (Certificate[] theCertificates) {
    if ((theCertificates != null) && (theCertificates.length != 0)) {
      certificateSet.setCertificates (theCertificates);
    } else {
      // removes all certificates
      certificateSet.removeAllCertificates ();
    }
    updateVersion ();
  }

  /**
   * Set the message digest for the given algorithm to this signed data instance. This should
   * be done if the content of this signed data is transmitted separately, hence the
   * OutputStream of this SignedData instance doesn't get any data, so the message digest value
   * can't be calculated during the write process!
   */
  public void setMessageDigest(AlgorithmID digestAlgorithm, byte[] digestValue)
  throws NoSuchAlgorithmException{

    digestVector.setDigest(digestAlgorithm, digestValue);

  }
  
  /**
   * @param close <code>true</code> if the associated output stream shall be closed if this stream is closed.
   */
  public void setPassThroughClose(boolean close){
    passThroughClose = close;
  }
  

  /**
   * Set the RevocationInfoChoices object for this SignedData instance.
   * If null is given, all revocation infos are removed.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revocationChoices){

    if (revocationChoices == null){
      revocationInfoChoices.removeAllRevocationInfos ();
    } else {
      // A null argument clears the existing choices, so the field never becomes null.
      revocationInfoChoices = revocationChoices;
    }

    updateVersion ();

  }

  /**
   * Explicitly set the security provider to be used with this SignedDataOutputStream.
   * The provider is also set to all added {@link SignerInfo}s that have no security provider yet.
   */
  public void setSecurityProvider(SecurityProvider provider) {
    this.securityProvider = provider;
    if (signerInfos != null) {

      // The loop iterates over an array copy of the signer infos.
      Object[] infos = Util.toArray(signerInfos);

      for (int i = 0; i < infos.length; i++) {
        SignerInfo info = (SignerInfo) infos[i];
        if (info.getSecurityProvider() == null) {
          info.setSecurityProvider(securityProvider);
        }
      }

    }
  }

  /**
   * Set a bag of signer infos to this signed data's signer info field.
   * Previously added signer infos are removed.
   *
   * @param theSignerInfos the signer info to be added to this signed data's
   * signer info field
   *
   * @exception NoSuchAlgorithmException if the selected digest algorithm is not
   * supported.
   *
   * @see #setMessageDigest(AlgorithmID, byte[])
   * @see #setSecurityProvider(SecurityProvider)
   */
  public void setSignerInfos (SignerInfo[] theSignerInfos)  throws NoSuchAlgorithmException {

    // Only the signer infos are removed. Digest entries registered by earlier signer infos stay.
    signerInfos.removeAllElements ();

    if (theSignerInfos != null) {
      for (int i = 0; i < theSignerInfos.length; i++) {
        if (theSignerInfos[i] != null) {
          addSignerInfo(theSignerInfos[i]);
        }
      }
    }

    updateVersion ();

  }

  /**
   * Get a human readable representation of CMS SignedData, with contents of included optional
   * values. If you want signer infos printed in detail, call {@link #toString(boolean)} with
   * true as argument.
   *
   * @return the SignedData struct in a human readable string form.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get a human readable representation of CMS SignedData.
   * The same as {@link #toString()} but if <tt>printSignerinfo</tt> is <code>true</code>,
   * the signer infos are printed in detail as well.
   *
   * @return the SignedData struct in a human readable string form.
   */
  public String toString(boolean printSignerinfo) {
    StringBuffer result = new StringBuffer();
    result.append ("Version: " + version + "\n");
    AlgorithmID[] digestAlgorithms = digestVector.getAlgorithms();

    if (digestAlgorithms.length > 0){
      result.append ("DigestAlgorithms: ");
      for (int i = 0; i < digestAlgorithms.length; i++){
        result.append(digestAlgorithms[i].getName() + ",");
      }
      // Removes the trailing comma. For example, "SHA,MD5," becomes "SHA,MD5".
      result.setLength(result.length() - 1);
      result.append("\n");
    }

    

    // encapsulated content info
    result.append ("EncapsulatedContentInfo: {\n");
    Utils.printIndented (
        "ContentType: " + contentType.getName() +
        (mode == IMPLICIT
         ? ", content included\n"
         : ", no content\n"
        ), true, result);

    // cert set
    if ((certificateSet != null)  && ! certificateSet.isEmpty()) {
      result.append (certificateSet);
    }

    // revocation infos
    if((revocationInfoChoices != null) && ! revocationInfoChoices.isEmpty()) {
      result.append (revocationInfoChoices);
    }

    result.append ("SignerInfos: " + signerInfos.size () + "\n");

    if (printSignerinfo) {
      int i = 1;

      for (Enumeration e = signerInfos.elements (); e.hasMoreElements (); ) {
        result.append ("SignerInfo " + (i++) + ": {\n");
        Utils.printIndented (
            ( (SignerInfo) e.nextElement ()).toString (true),
            true, result);
        result.append ("\n}\n");
      }
    }

    return result.toString ();
  }

  public void write(int b) throws IOException {
    ensureOpen();
    // Only the low 8 bits of b are written, as the OutputStream contract requires.
    write(new byte[]{(byte)(b & 0xff)}, 0, 1);
  }

  public void write(byte[] body) throws IOException {
    // A null body throws a NullPointerException here.
    write(body, 0, body.length);
  }
  
  public void write(byte[] b, int off, int len) throws IOException{
    ensureOpen();
    writeHeader();
    contentStream.write(b, off, len);
  }


  // entry of the digest table: digest algorithm, hash engine and calculated value
  class DigestEntry {

    /**
     * algorithm_ for this entry
     */
    AlgorithmID algorithm;

    OutputStreamHashEngine hashEngine;

    byte[] hash;
    
    boolean enabled;


    DigestEntry() {
      enabled = true;
    }


    /**
     * Creates an entry for the given digest algorithm.
     */
    DigestEntry(AlgorithmID theAlgorithm) {
      this();
      algorithm = theAlgorithm;
    }



    /**
     * Compares the implementation name of this entry's algorithm with that of
     * the given entry or algorithm id.
     *
     * @param toCompare the entry or algorithm id to compare with
     */
    public boolean equals (Object toCompare) {
      try{
        if (toCompare instanceof DigestEntry) {
          // Entries match by implementation name. Any exception during the comparison counts as
          // not equal.
          return (algorithm.getImplementationName().equals(
              ((DigestEntry)toCompare).algorithm.getImplementationName()));
        } else if (toCompare instanceof AlgorithmID){
          return (algorithm.getImplementationName().equals(
              ((AlgorithmID)toCompare).getImplementationName()));
        }
      } catch (Exception ex){
        return false;
      }
      
      return false;
      
    }

    boolean isEnabled(){
      return enabled;
    }

    byte[] computeHash() throws CMSRuntimeException {

      // The hash is computed once and then cached. A value set through setHash is returned without
      // consulting the engine.
      if (hash == null){
        if (hashEngine == null){
          throw new CMSRuntimeException("MessageDigest engine not initialized yet!");
        }

        if (hashEngine.getOutputStream() == null){

          throw new CMSRuntimeException("Cannot calculate message digest value." +
              " OututStream not set yet!");

        }

        hash = hashEngine.getHash();

      }
      return hash;
    }

    
    public int hashCode (){
      return algorithm.getAlgorithm().hashCode ();
    }


    void setEnabled(boolean enable){
      enabled = enable;
    }

    void setHash(byte[] hash){
      this.hash = hash;
    }


  }




  class DigestVector extends Vector{

    DigestVector(){
      super();
    }


    /**
     * Returns true for a new entry, even one created disabled, and for a disabled entry that gets
     * enabled. The caller combines the result with its own enable flag.
     */
    boolean addAlgorithm(AlgorithmID digestAlgorithm, boolean enable){
      boolean added = false;
      if (! containsAlgorithm(digestAlgorithm) ){
        DigestEntry newEntry = new DigestEntry(digestAlgorithm);
        newEntry.setEnabled(enable);
        this.addElement(newEntry);
        added = true;
      } else if (enable){
        // just enable
        try{
          DigestEntry existentEntry = findEntry(digestAlgorithm);
          if (! existentEntry.isEnabled()){
            existentEntry.setEnabled(enable);
            added = true;
          }
        } catch (NoSuchAlgorithmException ex){
                  
        }
      }

      return added;
    }

    boolean containsAlgorithm(AlgorithmID digestAlgorithm){
      try{
        findEntry(digestAlgorithm);
      } catch (Exception ex){
        return false;
      }
      return true;
    }


    /**
     * Get the digest value calculated for the given algorithm.
     */
    byte[] getDigest (AlgorithmID digestAlgoID) throws NoSuchAlgorithmException, CMSRuntimeException{
      return findEntry(digestAlgoID).computeHash();
    }

    private DigestEntry findEntry(AlgorithmID digestAlgoID) throws NoSuchAlgorithmException{


      DigestEntry result = null;

      // A linear search that returns the first matching entry.
      for (int i = 0; i < elementCount; i++){
        DigestEntry digestEntry = (DigestEntry)elementData[i];
        if (digestEntry.equals(digestAlgoID)){
          result = digestEntry;
          break;
        }

      }

      if (result == null){
        throw new NoSuchAlgorithmException("No such MessageDigest: " + digestAlgoID.getName());
      }

      return result;
    }

    /**
     * Returns the algorithm ids of all entries.
     */
    AlgorithmID[] getAlgorithms(){
      AlgorithmID[] result = new AlgorithmID[elementCount];
      for (int i = 0; i< elementCount; i++){
        result[i] = ((DigestEntry)elementData[i]).algorithm;
      }
      return result;    
    }


    /**
     * Set the calculated message digest value for the given digest algorithm ID.
     */
    void setDigest(AlgorithmID digestAlgoID, byte[] digestValue)
        throws NoSuchAlgorithmException{

      findEntry(digestAlgoID).setHash(digestValue);

    }



    /**
     * Attach HashEngines to the given OuputStream
     * @param out the OuputStream to be hashed
     * @param reattach if true, also already attached HashEngines of this instance
     * are assigned to be attached to the hashed OuputStream.
     * @return the hashing stream, or null if the given stream is null
     * @throws NoSuchAlgorithmException
     */
    OutputStream attachHashEngines(OutputStream out, boolean reattach) throws NoSuchAlgorithmException{

      if (out != null){

        // Falls back to the default provider when this stream has none.
        SecurityProvider prov = securityProviderOf(SignedDataOutputStream.this);
        if (prov == null){
          prov = SecurityProvider.getSecurityProvider();
        }
        DigestEntry digestEntry;
        OutputStream stream = out;
        for (int i = 0; i < elementCount; i++){

          digestEntry = (DigestEntry)elementData[i];
          if (! digestEntry.isEnabled()){
            continue;
          }

          // Entries that already have an engine are skipped unless reattach is set. Each new
          // engine wraps the stream returned by the previous one.
          if (reattach || (digestEntry.hashEngine == null)){
            try{
              digestEntry.hashEngine = prov.getOutputStreamHashEngine(
                  digestEntry.algorithm, stream);
              stream = digestEntry.hashEngine.getOutputStream();

            }catch (Exception ex){
              // Any provider failure is reported as NoSuchAlgorithmException.
              throw new NoSuchAlgorithmException(ex.toString());
            }
          }

        }

        return stream;
        
      }

      return out;

    }


  }
  
}
