package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * The EnvelopedDataOutputStream is used to create a CMS EnvelopedData structure.
 * The user wraps an EnvelopedDataOutputStream around an OutputStream, adds the
 * RecipientInfos and streams the content to the EnvelopedDataOutputStream.
 * After close() has been called a complete envelopedData
 * object has been written to the given OutputStream.
 * <p>
 * Example:<br>
 * <code>
 *    EnvelopedDataOutputStream envelopedDataOut =<br>
 *    new EnvelopedDataOutputStream(outputStream, encryptionAlgorithm);<br>
 *    &nbsp;<br>
 *    // add the recipients<br>
 *    envelopedDataOut.addRecipientInfo(recipientInfo1)<br>
 *    envelopedDataOut.addRecipientInfo(recipientInfo2)<br>
 *    &nbsp;<br>
 *    // write the data<br>
 *    envelopedDataOut.write(dataBytes);<br>
 *    envelopedDataOut.close();<br>
 *    &nbsp;<br> 
 * </code> 
 *
 */
public class EnvelopedDataOutputStream extends OutputStream {

  /**
   * Output stream.
   */
  private OutputStream out;

  /**
   * The version number.
   */
  private int version = 0;
  
  /**
   * The OriginatorInfo.
   */
  private OriginatorInfo originatorInfo;
  
  /**
   * The RecipientInfos.
   */
  private Vector recipientInfos = new Vector();
  
  /**
   * The encryptedContentInfo.
   */
  private EncryptedContentWriter encryptedContent;
  
  /**
   * True, if the EnvelopedData Structure is already closed.
   */
  private boolean closed;

  /**
   * The content key.
   */
  private SecretKey contentKey;
  
  /**
   * The unprotected Attributes.
   */
  private Attribute[] unprotectedAttributes;
  
  /**
   * The security provider.
   */
  private SecurityProvider securityProvider;
  
  /**
   * Have we already written the header to the OutputStream?
   */
  private boolean headerWritten;
  
  /**
   * Should we pass close() to the underlying stream.
   */
  private boolean passThroughClose = true;
  
  /**
   * Debug flag, only enabled if the DebugCMS debug mode is on.
   */
  private static boolean debugMode = false;

  static {
    // Because the field starts as false, the AND keeps debug output off even when DebugCMS debug
    // mode is on; enabling it needs the initializer changed as well.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }
  
  /**
   * Private constructor used by the other constructors.
   */
  private EnvelopedDataOutputStream() {
  }

  /**
   * Creates a new EnvelopedDataOutputStream with a default keysize.
   *
   * @param contentType The content type.
   * @param out The output stream.
   * @param encryptionAlgorithm The algorithm for content encryption.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, 
                                   AlgorithmID encryptionAlgorithm) 
    throws NoSuchAlgorithmException {
    // A keySize of -1 is passed on to setupCipher, which picks the key size.
    this(contentType, out, encryptionAlgorithm, -1, null);
  }
  
  /**
   * Creates a new EnvelopedDataOutputStream with a specific keysize.
   *
   * @param contentType The content type.
   * @param out The output stream.
   * @param encryptionAlgorithm The algorithm for content encryption.
   * @param keySize The size of the secret key for content encryption.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, 
                                   AlgorithmID encryptionAlgorithm, 
                                   int keySize) 
    throws NoSuchAlgorithmException {
    this(contentType, out, encryptionAlgorithm, keySize, null);
  }
  
  /**
   * Creates a new EnvelopedDataOutputStream with a specific keysize.
   *
   * @param contentType The content type.
   * @param out The output stream.
   * @param encryptionAlgorithm The algorithm for content encryption.
   * @param keySize The size of the secret key for content encryption.
   * @param securityProvider The SecurityProvider.
   */
  public EnvelopedDataOutputStream(ObjectID contentType, OutputStream out, 
                                   AlgorithmID encryptionAlgorithm, 
                                   int keySize, SecurityProvider securityProvider) 
    throws NoSuchAlgorithmException {
    this();
    this.out = out;
    this.securityProvider = securityProvider;
    // Content encryption shares out with this stream, so bytes must be written in order: header
    // first, then the writer's output, then the trailer from close().
    encryptedContent = new EncryptedContentWriter(contentType, out);
    // the underlying stream is closed by this class, not by the writer
    encryptedContent.setPassThroughClose(false);
    encryptedContent.setSecurityProvider(securityProvider);
    // The content key is made here, before any recipient is known, and kept until the header is
    // written. A null key means no recipient key is encrypted.
    this.contentKey = encryptedContent.setupCipher(encryptionAlgorithm, keySize);
  }
  
  /**
   * Creates a new default EnvelopedDataOutputStream with
   * content type 'cms_data'.
   * 
   * @param out The output stream.
   * @param encryptionAlgorithm The algorithm for content encryption.
   */
  public EnvelopedDataOutputStream(OutputStream out, 
                                   AlgorithmID encryptionAlgorithm) 
    throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, 
         out, encryptionAlgorithm, -1);
  }
  
  /**
   * Creates a new default EnvelopedDataOutputStream with
   * content type 'cms_data'.
   * 
   * @param out The output stream.
   * @param encryptionAlgorithm The algorithm for content encryption.
   * @param keySize The size of the secret key for content encryption.
   */
  public EnvelopedDataOutputStream(OutputStream out, 
                                   AlgorithmID encryptionAlgorithm,
                                   int keySize) 
    throws NoSuchAlgorithmException {
    this(ObjectID.cms_data, 
         out, encryptionAlgorithm, keySize);
  }
  
  /**
   * Adds a RecipientInfo to list.
   *
   * @param recipientInfo The RecipientInfo.
   */
  public void addRecipientInfo(RecipientInfo recipientInfo) {
    // A RecipientInfo that has its own provider keeps it; only ones without a provider get this
    // stream's provider.
    if (recipientInfo.getSecurityProvider() == null) {
      recipientInfo.setSecurityProvider(securityProvider);
    }
    recipientInfos.addElement(recipientInfo);

    updateVersion();
  }

  /**
   * Updates the version number according to the current content.
   */
  private void updateVersion() {
    // The version is rebuilt from zero on each change, so removing an OriginatorInfo or attributes
    // can also lower it again. Rules are checked from the highest to the lowest, and none of them
    // lowers a value set earlier.
    version = 0;

    // version must be at least 2 if OriginatorInfo is present
    if (originatorInfo != null) {
      version = 2;
      
      // version must be 4 if a revocationInfoChoice is present that contains 
      // OtherRevocationInfo
      if (originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
        version = 4;
      }
      else {
        CertificateSet certificateSet = originatorInfo.getCertificateSet();
        // version must be 4 if the certificateSet contains other certificate formats
        if (certificateSet.containsOtherCertificates()) {
          version = 4;
        }
        // version must be 3 if the certificateSet contains attribute certificates of type 2
        else if (certificateSet.getAttributeCertificateType() == 2) {
          version = 3;
        }
      }
    }

    // version must be 3 if a RecipientInfo of a type above 2 is present
    if (version < 3) {
      Enumeration recipients = recipientInfos.elements();
      while (recipients.hasMoreElements()) {
        RecipientInfo recipientInfo = (RecipientInfo)recipients.nextElement();
        int rInfoType = recipientInfo.getRecipientInfoType();
        if (rInfoType > 2) {
          version = 3;
          break;
        }
        // version must be at least 2 if a RecipientInfo of a type above 0 is present
        else if (rInfoType > 0) {
          version = 2;
        }
      }
    }

    // version must be 2 if unprotectedAttributes are present
    if ((version < 2) && (unprotectedAttributes != null) && 
        (unprotectedAttributes.length > 0)) {
      version = 2;
    }
  }
  
  /**
   * Checks open state of the stream.
   * 
   * @exception IOException Thrown if the stream is already closed.
   */
  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream already closed!");
    }
  }
  
  /**
   * Closes the EnvelopedDataOutputStream.
   * The EnvelopedDataOutputStream must be closed after all data is
   * written to complete the structure. The underlying OutputStream is
   * only closed if pass-through close is enabled.
   */
  public void close() throws IOException {
    // A second close() throws instead of writing the trailer twice. closed is set before any
    // output, so if writing fails the stream cannot be retried or closed again.
    checkOpen();
    closed = true;
    
    // The header is written here too, so closing without writing any content still gives a
    // complete structure with empty encrypted content.
    writeHeader();
    // The writer was set not to pass close through, so this ends only the EncryptedContentInfo,
    // and the attributes and trailer can still follow on out.
    encryptedContent.close();
    
    if ((unprotectedAttributes != null) && (unprotectedAttributes.length > 0)) {
      // unprotectedAttributes
      try {
        ASN1Object unprotAttrs = ASN.createSetOf(unprotectedAttributes);
        // Unprotected attributes are the [1] IMPLICIT element after the EncryptedContentInfo, so
        // they can only be written once the content is complete.
        byte[] outStream = DerCoder.encode(new CON_SPEC(1, unprotAttrs, true));
        out.write(outStream);
      }
      catch (CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
    
    // end-of-contents octets of the indefinite length SEQUENCE
    out.write(new byte[2]);
    
    // With pass-through close off, the caller keeps ownership of out and can write more data after
    // this structure.
    if (!passThroughClose) {
      // leave the underlying stream open
      return;
    }
    
    out.close();
  }
  
  /**
   * Writes the structure before the encrypted content.
   */
  private void writeHeader() throws IOException {
    // if header was not written
    if (!headerWritten) {
      // Everything in this block is written once, before the first content byte, so the version,
      // OriginatorInfo and RecipientInfos must be final by then. Setters called after the first
      // write, flush or close still change the fields and getVersion(), but not the bytes already
      // sent.
      try {
        // SEQUENCE with indefinite length
        out.write(new byte[] {(byte)0x30, (byte)0x80});
        // write the version number
        out.write(DerCoder.encode(new INTEGER(version)));
        // adds certs and crls if needed
        if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
          out.write(DerCoder.encode(new CON_SPEC(0, originatorInfo.toASN1Object(), 
                                                 true)));
        }

        // encrypt the content key for each recipient
        if (contentKey != null) {
          // The content key is wrapped for each recipient only now, so recipients added after
          // construction still receive it. A recipient added after the header is written never
          // gets the key.
          for (Enumeration e = recipientInfos.elements();
               e.hasMoreElements(); ) {
            ((RecipientInfo)e.nextElement()).encryptKey(contentKey);
          }
        }

        // write the recipientInfos
        out.write(DerCoder.encode(RecipientInfo.createRecipientInfos(recipientInfos)));

        headerWritten = true;
      }
      catch (CMSException ex) {
        throw new IOException(ex.toString());
      }
    }
  }
  
  /**
   * Flushes the EnvelopedDataOutputStream.
   */
  public void flush() throws IOException {
    checkOpen();
    // Flushing writes the header, so the recipient set and version are fixed after the first
    // flush.
    writeHeader();
    encryptedContent.flush();
  }
  
  /**
   * Returns the used SecurityProvider.
   *
   * @return The SecurityProvider used with the CMS structure.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }
  
  /**
   * Return the envelopedData version.
   *
   * @return The envelopedData version.
   */
  public int getVersion() {
    return version;
  }
  
  /**
   * Returns whether close() also closes the underlying OutputStream.
   *
   * @return True, if close() also closes the underlying OutputStream,
   * false else.
   */
  public boolean isPassThroughClose() {
    return passThroughClose;
  }
  
  /**
   * Sets the OriginatorInfo.
   *
   * @param originatorInfo The new OriginatorInfo.
   */
  public void setOriginatorInfo(OriginatorInfo originatorInfo) {
    this.originatorInfo = originatorInfo;

    updateVersion();
  }
  
  /**
   * Sets if the underlying OutputStream should be closed, if
   * EnvelopedDataOutputStream.close() is called
   *
   * @param passThroughClose true if the underlying OutputStream
   * should be closed, if EnvelopedDataOutputStream.close() is
   * called, false else.
   */
  public void setPassThroughClose(boolean passThroughClose) {
    this.passThroughClose = passThroughClose;
  }
 
  /**
   * Sets the RecipientInfos.
   *
   * @param recipientInfos The recipientInfos.
   */
  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Elements are replaced by calling addRecipientInfo, so the provider default and the version
    // update apply to each one; an empty array leaves the list empty and resets the version from
    // the other fields.
    this.recipientInfos.removeAllElements();
    for (int i = 0; i < recipientInfos.length; i++) {
      addRecipientInfo(recipientInfos[i]);
    }
  }
  
  /**
   * Sets the SecurityProvider.
   *
   * @param securityProvider The SecurityProvider to set.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    if (recipientInfos != null) {
      // Only recipients with no provider of their own get the new one. The writer is updated only
      // when it has no provider yet, so the one given to the constructor stays.
      Object[] recipientInfoArray = Util.toArray(recipientInfos);
      for (int i = 0; i < recipientInfoArray.length; i++) {
        RecipientInfo recipientInfo = (RecipientInfo)recipientInfoArray[i];
        if (recipientInfo.getSecurityProvider() == null) {
          recipientInfo.setSecurityProvider(this.securityProvider);
        }
      }
    }
    if ((encryptedContent != null) && (encryptedContent.getSecurityProvider() == null)) {
      encryptedContent.setSecurityProvider(securityProvider);
    }
  }
  
  /**
   * Sets the unprotected attributes.
   * 
   * @param attributes The attributes to set.
   */
  public void setUnprotectedAttributes(Attribute[] attributes) {
    this.unprotectedAttributes = attributes;

    updateVersion();
  }
  
  /**
   * Returns a string representation of the EnvelopedData-Structure.
   */
  public String toString() {
    return toString(false);
  }
  
  /**
   * Returns a string representation of the EnvelopedData-Structure.
   */
  public String toString(boolean showRecipientInfos) {
    StringBuffer out = new StringBuffer();
    out.append("Version: " + version + "\n");

    if ((originatorInfo != null) && (!originatorInfo.isEmpty())) {
      out.append("originatorInfo: " + originatorInfo + "\n");
    }
    
    if (showRecipientInfos) {
      for (int i = 0; i < recipientInfos.size(); i++) {
        out.append("RecipientInfo " + (i + 1) + ": {\n");
        Utils.printIndented(((RecipientInfo)recipientInfos.elementAt(i)).toString(), true, out);
        out.append("\n}\n");
      }
    }
    else {
      out.append("RecipientInfos: " + recipientInfos.size() + "\n");
    }
    
    out.append("EncryptedContentInfo: {\n");
    Utils.printIndented(encryptedContent.toString(), true, out);
    out.append("\n}");

    if ((unprotectedAttributes != null) && (unprotectedAttributes.length > 0)) {
      out.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttributes.length; i++) {
        Utils.printIndented(unprotectedAttributes[i].toString(), false, out);
      }
      out.append("\n}");
    }
    
    return out.toString();
  }
  
  /**
   * Writes the byte to the internal EncryptedContentWriter.
   */
  public void write(int b) throws IOException {
    checkOpen();
    // Masking keeps just the low 8 bits, as OutputStream.write(int) requires; for example 0x1FF is
    // written as 0xFF.
    write(new byte[] {(byte)(b&0xff)}, 0, 1);
  }

  /**
   * Writes the bytes to the internal EncryptedContentWriter.
   */
  public void write(byte data[]) throws IOException {
    write(data, 0, data.length);
  }

  /**
   * Writes the bytes to the internal EncryptedContentWriter.
   */
  public void write(byte data[], int offset, int length) throws IOException {
    checkOpen();
    // The header must be written before any encrypted content so the byte order of the SEQUENCE is
    // right.
    writeHeader();
    encryptedContent.write(data, offset, length);
  }
}
