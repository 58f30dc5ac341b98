package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Output stream for CMS EncryptedData content.
 * <p>
 * To encrypt the the content you have to call setupCipher() before
 * providing data.
 * <p>
 * The recipient of an EncryptedData structure is not provided in
 * this class! The transport of the symmetric content encryption key is therefore
 * the responsibility of the caller. 
 * <p>
 * The content of the EncryptedData structure is provided by encrypting the
 * given data with the given content encryption key and algorithm.
 * <p>
 * Example for using this class for creating encrypted data with a password based
 * encryption key:
 * 
 * <pre>
 * // store here the encrypted data.
 * ByteArrayOutputStream out = new ByteArrayOutputStream();
 * String password = &quot;YourPassword&quot;;
 *  
 * EncryptedDataOutputStream edout = new EncryptedDataOutputStream(out);            
 *         
 * edout.setupCipher(contentEncryptionAlgorithm, password.toCharArray());
 * 
 * InputStream in = new ByteArrayInputStream(data);
 * Util.copyStream(in, edout, null);         
 * 
 * // write encryptedData to destination
 * edout.close();              
 * </pre>
 */
public class EncryptedDataOutputStream extends OutputStream
{
  /**
   *  flag for tracing
   */
  private static boolean debug_ = false;

  static {
    // Tracing can only be on when the global debug mode and the local flag are both true; the
    // local flag is false here, so it stays off.
    debug_ = DebugCMS.getDebugMode() && debug_;
  }
  
  /**
   * The unprotected attributes.
   */
  private Attribute[] unprotectedAttrs;

  
  /**
   * The encrypted content stream.
   */
  private EncryptedContentWriter cipherStream;
  
  private OutputStream out;
  
  private SecurityProvider securityProvider;
  
  /**
   * The EncryptedData version number.
   */
  private int version;

  private boolean headerWritten;
  
  
  private boolean passThroughClose = true;
  
  private EncryptedDataOutputStream() {
    // Version 0 applies while there are no unprotected attributes; setUnprotectedAttributes raises
    // it to 2.
    this.version = 0;
  }
  
  /**
   * Create an OutputStream for providing EncryptedData.
   * <p>
   * Use this constructor if you want to encrypt data with a symmetric key already set up. 
   * 
   * @param contentType the type of the content.
   * @param target where to write encryptedData to.
   * 
   * @see #setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream target)
  {    
    this(contentType, target, null);
  }

  /**
   * Create an OutputStream for providing EncryptedData.
   * <p>
   * Use this constructor if you want to encrypt data with a symmetric key already set up. 
   * 
   * @param contentType the type of the content.
   * @param target where to write encryptedData to.
   * @param securityProvider the security providers to use for algorithms and parameters (e.g. random
   *  number generation or cert factory).
   * 
   * @see #setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)
   */
  public EncryptedDataOutputStream(ObjectID contentType, OutputStream target, SecurityProvider securityProvider)
  {    
    this();
    this.out = target;
    this.securityProvider = securityProvider;
    
    // The inner writer does not close the target, so this stream can append the attributes and the
    // end marker after it finishes.
    cipherStream = new EncryptedContentWriter(contentType, out);
    cipherStream.setPassThroughClose(false);
    cipherStream.setSecurityProvider(securityProvider);
  }
  
  
  /**
   * Create an OutputStream for providing EncryptedData of ContentType Data.
   * <p>
   * Use this constructor if you want to encrypt data with a symmetric key already set up. 
   * 
   * @param target where to write encryptedData to.
   * 
   * @see #setupCipher(AlgorithmID, Key, AlgorithmParameterSpec)
   */
  public EncryptedDataOutputStream(OutputStream target)
  {    
    this(ObjectID.cms_data, target);
  }

  
  /**
   * Complete the EncryptedData structure and write the result to the underlying OutputStream.
   * <p>
   * All provided data is encrypted and placed in an EncryptedData structure that
   * is written to the target given with EncryptedDataOutputStream(...)
   */
  public void close() throws IOException
  {
    // Ensures the SEQUENCE header and version precede the content even if nothing was written
    // before close.
    writeHeader();
    
    // Closing the writer flushes the final cipher block and ends encryptedContentInfo; the
    // attributes can follow only after that.
    cipherStream.close();
    
    // write unprotected attributes
    if ((unprotectedAttrs != null) && (unprotectedAttrs.length > 0)) {
      try {
        ASN1Object attrSet= ASN.createSetOf(unprotectedAttrs);
        // implicitly tagged [1]
        out.write(DerCoder.encode(new CON_SPEC(1, attrSet, true)));
      }
      catch(CodingException ex) {
        throw new IOException(ex.toString());
      }
    }
    
    // write end-of-ASN-content marker (for sequence).
    byte[] endMarker = new byte[2];
    // Two zero bytes are the end-of-contents marker that closes the indefinite-length SEQUENCE
    // opened in writeHeader.
    out.write(endMarker);
    if (passThroughClose) {
      out.close();
    }
  }

  
  private void writeHeader() throws IOException
  {
    // The header is written exactly once, on the first write, flush or close, so the version has
    // to be final before then.
    if (!headerWritten) {
      // write SEQUENCE tag with indefinite length
      byte[] header = new byte[] {0x30, -0x80};
      out.write(header);

      out.write(DerCoder.encode(new INTEGER(version)));
      headerWritten = true;
    }
  }    
    

  public void flush() throws IOException
  {
    writeHeader();
    // Flushes only the bytes the writer has already produced; any partial cipher block stays
    // buffered until close.
    cipherStream.flush();
  }
  
  
  public SecurityProvider getSecurityProvider()
  {
    return securityProvider;
  }
  
  public int getVersion()
  {
    return version;
  }
  
  
  /**
   * Get the passThroughClose flag.
   * <p>
   * If set to <code>true</code>, this ouput stream will close
   * the underlying target, otherwise it will leave the target open.
   * <br>The passThroughClose flag defaults to <code>true</code>.
   * 
   * @return the current setting of passThroughClose
   */
  public boolean isPassThroughClose()
  {
    return passThroughClose;
  }
  
  /**
   * Set the passThroughClose flag.
   * <p>
   * If set to <code>true</code>, this ouput stream will close
   * the underlying target after writing the final EncryptedData structure,
   * otherwise it will leave the target open.
   * <br>The passThroughClose flag defaults to <code>true</code>.
   */
  public void setPassThroughClose(boolean value)
  {
    this.passThroughClose = value;
  }
  
  
  /**
   * Set the security providers to use for algorithms and parameters (e.g. random
   * number generation or cert factory).
   * <p>
   * The security provider needs to be set before one of the setupCipher(...) methods is called.
   * <p>
   * If no security provider is set, the one returned by 
   * SecurityProvider.getSecurityProvider() is used.
   * 
   * @param securityProvider the new security providers.
   */
  public void setSecurityProvider(SecurityProvider securityProvider)
  {
    this.securityProvider = securityProvider;
    // A provider already set on the inner writer is kept; one is passed on only if the writer has
    // none.
    if ((cipherStream != null) && (cipherStream.getSecurityProvider() == null)) {
      cipherStream.setSecurityProvider(securityProvider);
    }
  }
  
  /**
   * Set unprotected attributes to be included in the created EncryptedData structure.
   * 
   * @param attributes the unprotected attributes or <code>null</code> for none.
   */
  public void setUnprotectedAttributes(Attribute[] attributes)
  {
    this.unprotectedAttrs = attributes;
    // Any non-null array, even an empty one, sets version 2, although close writes attributes only
    // when the array is non-empty. This has to happen before the header is written to take effect.
    if (this.unprotectedAttrs != null) {
      this.version = 2;
    }
    else {
      this.version = 0;
    }
  }
  
    
  /**
   * Creates the PBEParameterSpec with a random salt and sets the ASN.1 encoded
   * parameters in the given algorithm ID.
   * 
   * @param pbeAlgorithm the PBE algorithm ID receiving the parameters
   * @param iterationCount the iteration count
   * @return the PBE parameter specification
   * @throws NoSuchAlgorithmException
   * @throws InvalidAlgorithmParameterException
   * @throws InvalidParameterSpecException
   */
  private AlgorithmParameterSpec createPbeParameters(AlgorithmID pbeAlgorithm, int iterationCount)
      throws NoSuchAlgorithmException, 
        InvalidAlgorithmParameterException, InvalidParameterSpecException
  {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    SecureRandom rand = sp.getSecureRandom();

    // random 8 byte salt
    byte[] salt = new byte[8];
    rand.nextBytes(salt);

    PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);

    // now set the params in the algorithm ID
    SEQUENCE params = new SEQUENCE();
    params.addComponent(new OCTET_STRING(salt));
    params.addComponent(new INTEGER(BigInteger.valueOf(iterationCount)));
    // Salt and iteration count are stored in the algorithm ID so a recipient can derive the same
    // key from the password.
    pbeAlgorithm.setParameter(params);
    
    return pbeSpec;
  }
    
  
  /**
   * Setup this EncryptedDataOutputStream for cipher operations using the given parameters and key.
   * 
   * @param contentEncryptionAlgorithm
   *          An AlgorithmID specifying the algorithm used for en-/decrypting the content.
   * @param contentEncryptionKey
   *          the key used for content encryption.
   * @param contentEncryptionParam
   *          the algorithm paramters used for content encryption.
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm or algorithm parameters are not supported.
   * @exception InvalidKeyException
   *              if the key or the parameters are invalid.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, Key contentEncryptionKey,
      AlgorithmParameterSpec contentEncryptionParam) throws NoSuchAlgorithmException, InvalidKeyException
  {
    try {
      cipherStream.setupCipher(contentEncryptionAlgorithm, contentEncryptionKey, contentEncryptionParam);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // reported as InvalidKeyException
      throw new InvalidKeyException(ex.toString());
    }
  }
  
  /**
   * Setup this EncryptedDataOutputStream for password based encryption with a default iterationCount of 2000.
   * 
   * @param contentEncryptionAlgorithm
   *          An AlgorithmID specifying the algorithm used for en-/decrypting the content.
   * @param password the password to use.
   * 
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm or algorithm parameters are not supported.
   * @exception InvalidKeyException
   *              if the key is invalid.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, char[] password) throws NoSuchAlgorithmException,
      InvalidKeyException
  {
    setupCipher(contentEncryptionAlgorithm, password, 2000);
  }
  
  /**
   * Setup this EncryptedDataOutputStream for password based encryption with the given iterationCount.
   * 
   * @param contentEncryptionAlgorithm
   *          An AlgorithmID specifying the PBE algorithm used for en-/decrypting the content.
   * @param password the password to use.
   * @param iterationCount the iterationCount to use for PBE.
   * 
   * @exception NoSuchAlgorithmException
   *              if the specified algorithm or algorithm parameters are not supported.
   * @exception InvalidKeyException
   *              if the key could not be created.
   */
  public void setupCipher(AlgorithmID contentEncryptionAlgorithm, char[] password, int iterationCount) throws NoSuchAlgorithmException,
      InvalidKeyException
  {
    SecurityProvider sp = securityProvider;
    if (sp == null) {
      sp = SecurityProvider.getSecurityProvider();
    }
    try {
      // The parameters have to be created first, since the key is derived from the algorithm ID
      // they update.
      AlgorithmParameterSpec pbeSpec = createPbeParameters(contentEncryptionAlgorithm, iterationCount);
      Key contentEncryptionKey = sp.getPBEKey(password, contentEncryptionAlgorithm);
      cipherStream.setupCipher(contentEncryptionAlgorithm, contentEncryptionKey, pbeSpec);
    }
    catch (Exception ex) {
      // Every failure, including one from parameter creation, is reported as InvalidKeyException.
      throw new InvalidKeyException("Error creating PBE key: " + ex.getMessage());
    } 
  }
  
  
  public String toString()
  {
    return toString(false);
  }

  /**
   * Return the current state as EncryptedData information.
   *
   * @param verbose currently not used.
   * @return the current state as EncryptedData information.
   */
  public String toString(boolean verbose) 
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: " + version + "\n");

    sb.append("EncryptedContentInfo: {\n");
    Utils.printIndented(cipherStream.toString(), true, sb);
    sb.append("\n}");
    if ((unprotectedAttrs != null) && (unprotectedAttrs.length > 0)) {
      sb.append("\nUnprotected attributes: {\n");
      for (int i = 0; i < unprotectedAttrs.length; i++) {
        Utils.printIndented(unprotectedAttrs[i].toString(), false, sb);
      }
      sb.append("\n}");
    }
    return sb.toString();
  }
  
  
  
 
  /**
   * Writes one byte.
   * Note: use write(byte[] chunk) or write(byte[] buffer, int start, int num) for better performance. 
   * 
   * @param       b the <code>byte</code> to be written.
   * @exception   IOException if an I/O error occurs. In particular,
   *              an <code>IOException</code> may be thrown if the
   *              output stream has been closed.
   */
  public void write(int b) throws IOException
  {
    // Only the low 8 bits of b are written, as OutputStream requires.
    byte[] buffer = new byte[] {(byte) (b & 0xFF)};
    write(buffer, 0, 1);
  }

  /**
   * Writes the given buffer by the provided cipher engine.
   *
   * @param buffer the buffer with the data to be written.
   * @throws IOException if some I/O error occurs during
   *          writing of the data.
   */
  public void write(byte[] buffer) throws IOException
  {
    write(buffer, 0, buffer.length);
  }


  /**
   * Writes a byte-block (a subset of the given buffer) by the provided cipher engine.
   *
   * @param buffer The buffer with the data to be written.
   * @param offset The start offset of the data.
   * @param len The number of bytes that are written from the given buffer.
   * @throws IOException If some I/O error occurs during
   *          writing of the data.
   */
  public void write(byte[] buffer, int offset, int len) throws IOException
  {
    // The header has to precede the first ciphertext bytes in the output.
    writeHeader();
    cipherStream.write(buffer, offset, len);
  }

}
