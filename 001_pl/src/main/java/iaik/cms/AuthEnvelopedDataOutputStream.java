package iaik.cms;

import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The AuthEnvelopedDataOutputStream class can be used to write data directly to the content of the resulting <code>AuthEnvelopedData</code>
 * object.
 *
 *
 * @see AuthEnvelopedData
 */
public class AuthEnvelopedDataOutputStream extends OutputStream {

  /**
   * Debugging on?
   */
  private static boolean debugMode = false;

  static {
    // The result can only be true if both the global CMS debug flag and the local default are on;
    // with the local default false, debugging stays off.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  /**
   * The version of this AuthEnvelopedData.
   */
  private int version = 0;

  /**
   * The originator info.
   */
  private OriginatorInfo originatorInfo;

  /**
   * The recipient infos.
   */
  private Vector recipientInfos = new Vector();

  /**
   * Writer of the encrypted content.
   */
  private EncryptedContentWriter encryptor;

  /**
   * The content encryption algorithm.
   */
  AlgorithmID algorithm;

  /**
   * The size of the content encryption key.
   */
  int keySize;

  /**
   * The length of the input data.
   */
  long inputLength = -1;

  /**
   * The authenticated attributes.
   */
  private CMSAttributes authenticatedAttributes;

  /**
   * The message authentication code resulting from authenticated encryption
   */
  byte[] mac;

  /**
   * The unauthenticated attributes.
   */
  private CMSAttributes unauthenticatedAttributes;

  /**
   * The used security provider.
   */
  private SecurityProvider securityProvider;

  /**
   * The target stream; the header, encrypted content, attributes, MAC and end-of-contents octets
   * are all written to it in that order.
   */
  private OutputStream out;

  /**
   * Guards writeHeader so the header, cipher setup and recipient key encryption happen exactly
   * once, on the first write, flush or close.
   */
  private boolean headerWritten;

  private boolean passThroughClose = true;

  private boolean closed;


  /**
   * Private constructor.
   */
  private AuthEnvelopedDataOutputStream() {
  }

  /**
   * Constructor that wraps the specified OutputStream into an AuthEnvelopedDataOutputStream.
   * @param contentType the type of the encrypted content.
   * @param out the target OutputStream
   * @param contentEncryptionAlgorithm the symmetric algorithm used to encrypt the content
   */
  public AuthEnvelopedDataOutputStream (ObjectID contentType, OutputStream out,
                                 AlgorithmID contentEncryptionAlgorithm) {
    this(contentType, out, contentEncryptionAlgorithm, -1, null);
  }

  /**
   * Constructor that wraps the specified OutputStream into an AuthEnvelopedDataOutputStream
   * and uses type 1.2.840.113549.1.7.1 (cms-data) for the encrypted content.
   * @param out the target OutputStream
   * @param contentEncryptionAlgorithm the symmetric algorithm used to encrypt the content
   * @see ObjectID#cms_data
   */
  public AuthEnvelopedDataOutputStream (OutputStream out, AlgorithmID contentEncryptionAlgorithm) {
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, -1);
  }

  /**
   * Constructor that wraps the specified OutputStream into an AuthEnvelopedDataOutputStream
   * and uses type 1.2.840.113549.1.7.1 (cms-data) for the encrypted content.
   * @param out the target OutputStream
   * @param contentEncryptionAlgorithm the symmetric algorithm used to encrypt the content
   * @param keySize the size of the encryption key
   * @see ObjectID#cms_data
   */
  public AuthEnvelopedDataOutputStream (OutputStream out, AlgorithmID contentEncryptionAlgorithm, int keySize) {
    this(ObjectID.cms_data, out, contentEncryptionAlgorithm, keySize, null);
  }

  /**
   * Constructor that wraps the specified OutputStream into an AuthEnvelopedDataOutputStream.
   * @param contentType the type of the encrypted content.
   * @param out the target OutputStream
   * @param contentEncryptionAlgorithm the symmetric algorithm used to encrypt the content
   * @param keySize the size of the encryption key
   */
  public AuthEnvelopedDataOutputStream (ObjectID contentType, OutputStream out,
                                 AlgorithmID contentEncryptionAlgorithm, int keySize) {
    this(contentType, out, contentEncryptionAlgorithm, keySize, null);
  }

  /**
   * Main constructor.
   * @param contentType the type of the encrypted content.
   * @param out the target OutputStream
   * @param contentEncryptionAlgorithm the symmetric algorithm used to encrypt the content
   * @param keySize the size of the encryption key
   * @param provider the security provider
   */
  public AuthEnvelopedDataOutputStream (ObjectID contentType, OutputStream out,
                                 AlgorithmID contentEncryptionAlgorithm, int keySize,
                                 SecurityProvider provider) {
    this();
    this.out = out;
    this.securityProvider = provider;
    encryptor = new EncryptedContentWriter(contentType, out);
    // The content writer must not close out, because the attributes, MAC and end octets still
    // follow the content.
    encryptor.setPassThroughClose(false);
    encryptor.setSecurityProvider(securityProvider);
    encryptor.setAuthenticatedEncryption(true);
    algorithm = contentEncryptionAlgorithm;
    this.keySize = keySize;
  }

  /**
   * Add a RecipientInfo object for a recipient to the AuthEnvelopedData.
   * This method should be called for all intended recipients of the
   * resulting AuthEnvelopedData object before this DataStream is used.
   *
   * @param recipientInfo A RecipientInfo object containing the key
   * transport data for an intended recipient.
   */
  public void addRecipientInfo (RecipientInfo recipientInfo) {
    // A recipient with its own provider keeps it; only those with none inherit this stream's
    // provider.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(recipientInfo);
  }

  private void checkNotClosed() throws IOException {
    if (this.closed){
      throw new IOException("Stream already closed!");
    }
  }

  /**
   * Closes this stream.
   * @exception IOException if the underlying stream cannot be closed or the content of this
   *  AuthEnvelopedDataOutputStream cannot be written.
   */
  public void close()
    throws IOException {

    checkNotClosed();
    // The flag is set before any writing, so a failure part way through close still leaves the
    // stream closed and a second close throws.
    this.closed = true;
    // Called here so that an empty message, with no write before close, still gets a full header
    // and recipient infos.
    writeHeader();
    // close writing encrypted content
    encryptor.close();
    //write authenticated attributes, mac value and unauthenticated attributes
    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
      try {
        // The attributes go out as [1] here, after the content, but they were already fed to the
        // cipher as AAD in writeHeader; changing them after the first write makes the MAC cover
        // other bytes than those written.
        SET autenticatedAttributesAsn1 = authenticatedAttributes.toAsn1SET(true);
        out.write(iaik.asn1.DerCoder.encode(new CON_SPEC(1, autenticatedAttributesAsn1, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding authenticated attributes: " + ex.toString());
      }
    }

    //MAC
    if(mac == null){
      // A MAC set earlier is kept; otherwise it is taken from the writer, which only has it once
      // the writer is closed.
      mac = encryptor.getMac();
    }
    // With no MAC, an empty OCTET STRING is written so the mac field is still present.
    OCTET_STRING macString =
        mac == null
        ? new OCTET_STRING(new byte[0])
        : new OCTET_STRING(mac);
    out.write(DerCoder.encode(macString));

    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
      try {
        SET unautenticatedAttributesAsn1 = unauthenticatedAttributes.toAsn1SET(true);
        out.write(iaik.asn1.DerCoder.encode(new CON_SPEC(2, unautenticatedAttributesAsn1, true)));
      } catch (CodingException ex) {
        throw new IOException("Error encoding unauthenticated attributes: " + ex.toString());
      }
    }
    //end tag indefinite length data
    out.write(new byte[] {0, 0});

    if (this.passThroughClose) {
      out.close();
    }
  }

  /**
   * Writes the header, sets up the content encryption and encrypts the key
   * for all recipients; done only once.
   * @throws IOException if writing or the encryption setup fails
   */
  private void writeHeader() throws IOException {
    if (!headerWritten) {
      try {
        //SEQUENCE header with indefinite length
        out.write(new byte[] {48, -128});
        out.write(DerCoder.encode(new INTEGER(version)));
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
          out.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), true)));
        }
        try {
          AlgorithmParameterSpec parameterSpec=null;
          byte [] aadData=null;
          SecretKey contentEncryptionKey;
          // Parameters are built only when there is AAD or a known length; otherwise null is
          // passed and the writer picks its own defaults.
          boolean verifyActivated= authenticatedAttributes!=null && authenticatedAttributes.size()>0;
          if(verifyActivated || inputLength>=0){
            if(verifyActivated){
              // The AAD is the DER encoding of the SET of authenticated attributes, the same SET
              // that close later writes under tag [1].
              aadData= DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
              encryptor.setAdditionalAuthenticatedData(aadData);
            }
            parameterSpec=AuthEnvelopedDataStream.buildParameterSpec(algorithm, aadData, inputLength);
          }

          contentEncryptionKey = encryptor.setupCipher(algorithm, keySize, parameterSpec);

          //set/encrypt keys for recipients
          Enumeration en = recipientInfos.elements();
          while (en.hasMoreElements()) {
            RecipientInfo recipientInfo = (RecipientInfo) en.nextElement();
            // Recipients whose key is already encrypted are left alone; all others get the content
            // key made just above.
            if (recipientInfo.getEncryptedKey(null) == null) {
              recipientInfo.encryptKey(contentEncryptionKey);
            }
          }
        } catch (CMSException ex) {
          // A CMSException is rethrown as it is; any other setup failure is wrapped into one, and
          // the outer catch turns it into an IOException.
          throw ex; //let it out
        } catch (NoSuchAlgorithmException ex) {
          throw new CMSException(
              "Cannot setup cipher for encryption: " + ex.toString());
        } catch (Exception ex) {
          throw new CMSException(ex.toString());
        }

        // The recipient infos are written after the key setup because encryptKey fills them in.
        out.write(
            iaik.asn1.DerCoder.encode(
                RecipientInfo.createRecipientInfos(recipientInfos)));
        // The flag is set only after everything succeeds; if setup fails, a later call will try
        // the whole header again.
        headerWritten = true;
      } catch (CMSException ex) {
        throw new IOException(ex.toString());
      }
    }
  }

  /**
   * Flushing writes the header first, so after it the cipher and recipients are fixed.
   */
  public void flush() throws IOException {
    checkNotClosed();
    writeHeader();
    encryptor.flush();
  }

  /**
   * Returns the security provider used by this AuthEnvelopedDataOutputStream.
   * @return the security provider used by this AuthEnvelopedDataOutputStream
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }

  /**
   * Returns the version of this AuthEnvelopedData object.
   * @return the version of this AuthEnvelopedData object.
   */
  public int getVersion() {
    return version;
  }

/**
 * Returns whether closing this AuthEnvelopedDataOutputStream also closes the underlying
 * OutputStream.
 * @return <code>true</code> if closing this AuthEnvelopedDataOutputStream also closes
 * the underlying OutputStream; <code>false</code> otherwise.
 */
public boolean isPassThroughClose(){
  return this.passThroughClose;
}


  /**
   * Sets the authenticated attributes; <code>null</code> removes them.
   *<br>Example for the authenticated attribute 'unstructuredName':<br><code>
   * Attribute[] attributes = new Attribute[]{
   *   new Attribute(ObjectID.unstructuredName, "Example for the authenticated attribute unstructuredName")
   * };</code>
   * @param attributes The attributes to set.
   */
  public void setAuthenticatedAttributes (Attribute[] attributes) {
    authenticatedAttributes = (attributes == null) ? null : new CMSAttributes(attributes);
  }

  /**
   * Sets the length of the input data.
   * @param inputLength The number of bytes of the input data
   */
  public void setInputLength (long inputLength) throws IllegalArgumentException {
    // Only non-negative lengths are allowed; the -1 default means the length is unknown.
    if (inputLength < 0) {
      throw new IllegalArgumentException(
          "Data input Length must not be negative");
    }
    this.inputLength = inputLength;
  }

  /**
   * Sets the OriginatorInfo to be included in the AuthEnvelopedData object.
   * @param originatorInfo the OriginatorInfo to be included in the created
   * AuthEnvelopedData object
   */
  public void setOriginatorInfo (OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;
  }

  /**
   * Set whether closing this AuthEnvelopedDataOutputStream also closes the underlying
   * OutputStream; by default, passing through close is used.
   * @param passThroughClose <code>true</code>, to close the underlying stream too; <code>false</code>,
   *  to leave the underlying stream open
   */
  public void setPassThroughClose(boolean passThroughClose){
    this.passThroughClose = passThroughClose;
  }

  /**
   * Sets all RecipientInfo for this AuthEnvelopedDataOutputStream. This removes any
   * previously added RecipientInfos to this AuthEnvelopedDataOutputStream
   * @param recipientInfos the RecipientInfos
   * @see #addRecipientInfo(RecipientInfo)
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos){
	  // Every recipient goes through addRecipientInfo, so each one gets the stream's provider if
	  // it has none. A null array throws after the list has already been cleared.
	  this.recipientInfos.removeAllElements();
	  for (int i=0;i<recipientInfos.length;i++){
		  addRecipientInfo(recipientInfos[i]);
	  }
  }

  /**
   * Set the security provider for this AuthEnvelopedDataOutputStream and all of those
   * RecipientInfos which security provider was not set yet or null
   * @param securityProvider the provider
   */
  public void setSecurityProvider(SecurityProvider securityProvider){
    this.securityProvider = securityProvider;
    if (recipientInfos != null){
    	Object[] ris = Util.toArray(this.recipientInfos);
    	for (int i=0;i<ris.length;i++){
    		RecipientInfo ri = (RecipientInfo) ris[i];
    		if (ri.getSecurityProvider() == null){
    			ri.setSecurityProvider(this.securityProvider);
    		}
    	}
    }
    // An encryptor that already has a provider keeps it.
    if (this.encryptor != null && this.encryptor.getSecurityProvider() == null){
      this.encryptor.setSecurityProvider(securityProvider);
    }
  }

  /**
   * Sets the unauthenticated attributes; <code>null</code> removes them.
   *<br>Example for the unauthenticated attribute 'unstructuredName':<br><code>
   * Attribute[] attributes = new Attribute[]{
   *   new Attribute(ObjectID.unstructuredName, "Example for the unauthenticated attribute unstructuredName")
   * };</code>
   * @param attributes The attributes to set.
   */
  public void setUnauthenticatedAttributes (Attribute[] attributes) {
    unauthenticatedAttributes = (attributes == null) ? null : new CMSAttributes(attributes);
  }

  public String toString () {
    return toString(false);
  }

  public String toString (boolean printContent) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: " + version + "\n");
    if (originatorInfo != null && !originatorInfo.isEmpty()) {
      buf.append("originatorInfo: " + originatorInfo + "\n");
    }
    if(printContent){
      for (int i=0; i<recipientInfos.size(); i++) {
        buf.append("RecipientInfo " + (i+1) + ": {\n");
        Utils.printIndented(recipientInfos.elementAt(i).toString(), true, buf);
        buf.append("\n}\n");
      }
    }else{
      buf.append("RecipientInfos: " +  recipientInfos.size() + "\n");
    }

    buf.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptor.toString(), true, buf);
    buf.append("\n}");
    // The second closing brace has no matching opening brace in this output.
    buf.append("\n}");

    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
        buf.append("\nAuthenticated attributes: {\n");
        Utils.printIndented(authenticatedAttributes.toString(), false, buf);
        buf.append("\n}");
    }

    buf.append("Mac: ");
    if (mac != null) {
      buf.append(mac.length + " bytes [" + iaik.utils.Util.toString(mac, 0, 5) + "...]\n");
    }

    if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
        buf.append("\nUnauthenticated attributes: {\n");
        Utils.printIndented(unauthenticatedAttributes.toString(), false, buf);
        buf.append("\n}");
    }

    return buf.toString();
  }

  public void write (int b) throws IOException {
    checkNotClosed();
    // The int is masked to its low eight bits, as OutputStream.write(int) requires.
    write(new byte[]{(byte) (b & 0xff)}, 0, 1);
  }

  public void write (byte[] content) throws IOException {
    write(content, 0, content.length);
  }

  /**
   * Writes content octets to the data stream of this
   * AuthEnvelopedDataOutputStream.<br>
   * Any parameter has the same meaning as for the according write method of a
   * normal <code>OutputStream</code>.
   */
  public void write (byte[] b, int off, int len) throws IOException {
    checkNotClosed();
    writeHeader();
    encryptor.write(b, off, len);
  }

}
