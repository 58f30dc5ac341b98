package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.Utils;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.crypto.SecretKey;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePartDataSource;

/**
 * An encrypted message body part.
 * This class can be used to encrypt messages and also to decrypt messages.
 */
public class EncryptedContent extends SMimeContent {

  /**
   * The internally used encrypted content.
   */
  private SMimeEncrypted encrypted;

  /**
   * Creates an EncryptedContent object. This simply creates an empty object which
   * is filled when an input stream or a data source is set.
   */
  public EncryptedContent()
  {
    this.contentType = new ContentType("application", SMimeParameters.encryptedContentSubtype, null);
    this.contentType.setParameter("name", "smime.p7m");
    setSMimeType();
  }


  /**
   * Creates an EncryptedContent object from the given CryptoContent.
   * @param contentToEncrypt the CryptoContent.
   * @throws MessagingException
   */
  public EncryptedContent(CryptoContent contentToEncrypt)
                            throws MessagingException {
    this();
    setContent(contentToEncrypt, contentToEncrypt.getContentType());
    setSMimeType();

  }


  /**
   * Creates an EncryptedContent object from the data in the given
   * input stream.
   * @param inStream the input stream.
   * @exception IOException if an error with the input stream occurs.
   */
  public EncryptedContent(InputStream inStream)
                            throws IOException {
    // The stream is parsed as a MIME message first, so only its body is handed on as the data
    // source.
    this(new MimePartDataSource(SMimeUtil.parseMimeMessage(inStream)));
  }


  /**
   * Creates an EncryptedContent object from the data located behind the given
   * DataSource.
   * @param dSource the DataSource.
   * @exception IOException if an error with the data source occurs.
   */
  public EncryptedContent(DataSource dSource)
                            throws IOException {
    this();
    // Parsing happens eagerly, so a malformed stream fails in the constructor with IOException.
    encrypted = new SMimeEncrypted(dSource.getInputStream());
    // Kept so writeTo can copy the original bytes unchanged instead of re-encrypting.
    dataSource = dSource;
    try {
      // A bad Content-Type is ignored and the default from this() stays in effect.
      this.contentType = new ContentType(dSource.getContentType());
    }
    catch (Exception ex) {}
  }


  /**
   * Adds the given RecipientInfo.
   * @param recipientInfo the RecipientInfo.
   */
  public void addRecipient (RecipientInfo recipientInfo)
  {
    // Lazy creation: any setter may be the first call on an empty object.
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.addRecipientInfo(recipientInfo);

    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;
  }


  /**
   * Adds an entry for another recipient to the EnvelopedData.
   * @param holderCert The certificate of the recipient.
   * @param encryptAlgorithm the key transport algorithm used.
   * @see #addRecipient(RecipientInfo)
   */
  public void addRecipient (X509Certificate holderCert, AlgorithmID encryptAlgorithm)
  {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.addRecipient(holderCert, encryptAlgorithm);

    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;
  }


  /**
   * Adds an entry for another recipient to the EnvelopedData.
   * @param holderCert The certificate of the recipient.
   * @param encryptAlgorithm the key agreement algorithm used.
   * @param keyEncryptionAlgorithm the algorithm for key encryption
   * @param keyEncAlgKeyLength the bit length of the key encryption key.
   * @return the key pair returned by the underlying encrypted content
   * @see #addRecipient(RecipientInfo)
   */
  public KeyPair addRecipient (X509Certificate holderCert, AlgorithmID encryptAlgorithm,
                           AlgorithmID keyEncryptionAlgorithm, int keyEncAlgKeyLength)
                           throws SMimeException {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;

    return encrypted.addRecipient(holderCert, encryptAlgorithm, keyEncryptionAlgorithm, keyEncAlgKeyLength);
  }


  /**
   * Decrypts the symmetric key used to encrypt the message by using the
   * recipient's private key for the i-th recipient.
   *
   * @param key the recipient's private key.
   * @param index the index of the recipient info, where the symmetric key is located.
   * @return the decrypted key.
   * @exception SMimeException if the encrypted content does not contain
   *                          an EnvelopedData object.
   * @exception InvalidKeyException
   */
  public SecretKey decryptSymmetricKey(Key key,int index)
         throws SMimeException, InvalidKeyException {
    // Only content parsed from a stream or data source, or built by a setter, has an envelope to
    // decrypt.
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    return encrypted.decryptSymmetricKey(key,index);
  }


  /**
   * Decrypts the symmetric key used to encrypt the message by using the
   * recipient's private key for the recipient with the given identifier.
   *
   * @param key the recipient's private key.
   * @param rid the identifier of the recipient.
   * @return the decrypted key.
   * @exception SMimeException if the encrypted content does not contain
   *                          an EnvelopedData object.
   * @exception InvalidKeyException
   */
  public SecretKey decryptSymmetricKey(Key key, KeyIdentifier rid)
                  throws SMimeException, InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    return encrypted.decryptSymmetricKey(key,rid);
  }


  /**
   * Decrypts the symmetric key used to encrypt the message by using the
   * recipient's private key for the recipient with the given certificate.
   *
   * @param key the recipient's private key.
   * @param recipientCertificate the recipient's certificate.
   * @return the decrypted key.
   * @exception SMimeException if the encrypted content does not contain
   *                          an EnvelopedData object.
   * @exception InvalidKeyException
   */
  public SecretKey decryptSymmetricKey(Key key, X509Certificate recipientCertificate)
                  throws SMimeException, InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot decrypt key; no EnvelopedData included");
    }
    return encrypted.decryptSymmetricKey(key,recipientCertificate);
  }


  /**
   * Gets an InputStream that makes the encrypted data available in
   * decoded form.
   * If no DataHandler is set, this returns the input stream of the
   * encrypted content; otherwise the message is written into a pipe
   * that is read by the returned stream.
   * @return an InputStream which outputs the decoded message data.
   * @exception IOException if an error occurs while reading the content.
   */
  public InputStream getContentInputStream()
          throws IOException {
    InputStream contentInputStream = null;
    if (dataHandler == null) {
      // With no DataHandler, encrypted must already exist, or this throws NullPointerException.
      contentInputStream = encrypted.getInputStream();
    }
    else {
      if (message == null) {
        throw new NullPointerException("No message to read!");
      }
      MessageWriter writer = null;
      try {
        // The message is written by a separate thread into the pipe; reading on the same thread
        // could deadlock once the pipe buffer fills.
        PipedOutputStream pipeOut = new PipedOutputStream();
        PipedInputStream pipeIn = new PipedInputStream(pipeOut);
        writer = new MessageWriter(message, pipeOut);
        writer.start();
        contentInputStream = pipeIn;
      }
      finally {
        if (writer != null) {
          // This check runs right after start, so it only catches errors the writer hit before
          // returning; later failures surface on the read side.
          Throwable throwable = writer.getError();
          if (throwable != null) {
            throw new IOException("Error reading content: "+throwable.toString());
          }
        }
      }
    }
    return contentInputStream;
  }


  /**
   * Returns a DataHandler whose content is the decrypted content.
   * This has to be already decrypted, so you have to call the decryptSymmetricKey
   * and the setupCipher method before you generate the DataHandler.
   * @return a DataHandler whose content is the decrypted content.
   */
  public DataHandler getDataHandler()
                    throws MessagingException {
    // Decryption happens once; later calls return the cached handler.
    if (dataHandler == null) {
      // no data handler has been set already -> decrypt message now
      if (encrypted != null) {
        InputStream inStream = encrypted.getInputStream();
        if (inStream != null) {
          // Buffered because MimeMessage parsing reads in small pieces.
          inStream = new BufferedInputStream(inStream);
          if (SMimeParameters.getBufferStreams()) {
            try {
              // Optionally reads the whole decrypted stream into memory first, so it can be read
              // again.
              inStream = SMimeUtil.bufferStream(inStream);
            }
            catch (IOException ex) {
              // Converted because the method signature allows only MessagingException.
              throw new MessagingException(ex.toString());
            }
          }
          message = new MimeMessage(null, inStream);
          dataHandler = message.getDataHandler();
          SMimeParameters.setDataHandlerCommandMap(dataHandler);
        }
      }
    }
    return dataHandler;
  }


  /**
   * Gets the encryption algorithm used.
   * @return the encryption algorithm used.
   */
  public AlgorithmID getEncryptionAlgorithm() {
    AlgorithmID algID = null;
    if (encrypted != null) {
      EncryptedContentInfoStream eci = encrypted.getEncryptedContentInfo();
      if (eci != null) {
        algID = eci.getContentEncryptionAlgorithm();
      }
    }
    return algID;
  }


  /**
   * Gets the OriginatorInfo.
   * @return the OriginatorInfo, or null if there is none.
   */
  public OriginatorInfo getOriginatorInfo() {
    OriginatorInfo oInfo = null;
    if (encrypted != null) {
      oInfo = encrypted.getOriginatorInfo();
    }
    return oInfo;
  }


  /**
   * Gets the recipient info index.
   */
  public int getRecipientInfoIndex(X509Certificate certificate) {
    int retval = -1;
    if (encrypted != null) {
      retval = encrypted.getRecipientInfoIndex(certificate);
    }
    return retval;
  }


  /**
   * Gets the RecipientInfos.
   * @return the RecipientInfos, or an empty array if there are none.
   * @see RecipientInfo
   */
  public RecipientInfo[] getRecipientInfos() {
    RecipientInfo[] rInfos = null;
    if (encrypted != null) {
      rInfos = encrypted.getRecipientInfos();
    }
    else {
      // Returns an empty array rather than null when nothing is set, so callers can iterate.
      rInfos = new RecipientInfo[0];
    }
    return rInfos;
  }


  /**
   * The SMIMEType String that should be added as the smime-type parameter.
   * @return the SMIME type of the given content.
   */
  public String getSMimeType() {
    return "enveloped-data";
  }


  /**
   * Sets the encryption algorithm used.
   * @param algID the algorithm identifier of the encryption algorithm used.
   * @param keyLength the required key length.
   */
  public void setEncryptionAlgorithm (AlgorithmID algID, int keyLength)
                 throws NoSuchAlgorithmException {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    // A null third argument leaves that setting to SMimeEncrypted.
    encrypted.initEncryption(algID,keyLength,null);

    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;
  }


  /**
   * Sets the encryption algorithm used.
   * @param algID the algorithm identifier of the encryption algorithm used.
   * @param symmKey the symmetric content encryption key.
   */
  public void setEncryptionAlgorithm (AlgorithmID algID, SecretKey symmKey)
                 throws NoSuchAlgorithmException {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.initEncryption(algID,symmKey,null);

    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;
  }


  /**
   * Sets the headers (disposition, encoding, filename) at the given part.
   * @param part the part into which the headers will be set.
   */
  public void setHeaders(Part part)
  {
    try {
      // These headers match the smime.p7m name set in the Content-Type.
      part.setDisposition(Part.ATTACHMENT);
      part.setFileName("smime.p7m");
      part.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      // Wrapped unchecked, since setHeaders declares no exceptions.
      throw new iaik.utils.InternalErrorException(ex);
    }
  }


  /**
   * Sets the originator info.
   * @param oInfo the OriginatorInfo
   */
  public void setOriginatorInfo (OriginatorInfo oInfo) {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    // The output is not cleared here, so a cached data source still wins in writeTo.
    encrypted.setOriginatorInfo(oInfo);
  }


  /**
   * Sets the recipientInfo array.
   * @param rInfos the new array of RecipientInfos.
   */
  public void setRecipients (RecipientInfo[] rInfos) {
    if (encrypted == null) {
      encrypted = new SMimeEncrypted();
    }
    encrypted.setRecipientInfos(rInfos);

    // clear this, forcing parse or regeneration depending on what is and is not available
    dataSource = null;
  }


  /**
   * Sets the smime-type parameter of the Content-Type.
   */
  public void setSMimeType()
  {
    this.contentType.setParameter("smime-type", "enveloped-data");
  }


  /**
   * Sets up the cipher engine to decode the content.
   * @param symKey the symmetric key.
   * @exception SMimeException if this doesn't contain an EnvelopedData
   *                           or the cipher cannot be set up.
   */
  public void setupCipher (Key symKey)
                            throws SMimeException,
                                   NoSuchAlgorithmException,
                                   InvalidKeyException {
    if (encrypted == null) {
      throw new SMimeException("Cannot setup cipher; no EnvelopedData included");
    }
    try {
      encrypted.setupCipher(symKey);
    }
    catch (InvalidKeyException ex1) {
      // Rethrown as is so callers can tell a bad key from other setup failures.
      throw ex1;
    }
    catch (Exception ex2) {
      // Every other failure, including NoSuchAlgorithmException, is wrapped in SMimeException.
      throw new SMimeException("Cipher setup error: "+ex2.toString());
    }
  }


  /**
   * Writes this EncryptedContent to the given stream.
   * @exception IOException if an error occurs while writing the data.
   */
  public void writeTo(OutputStream outStream)
                throws IOException, MessagingException {
    InputStream dataStream = null;
    MessageWriter writer = null;
    // The cached data source takes priority: the original encoding is copied byte for byte.
    if (dataSource != null) {
      dataStream = dataSource.getInputStream();
      if (dataStream != null) {
        try {
          Utils.copyStream(dataStream, outStream, new byte[8192]);
        }
        finally {
          if (dataStream != null) {
            try {
              dataStream.close();
            }
            catch (IOException ex) {}
          }
        }
        // The data source is used only if it yields a stream; a null stream falls through to
        // re-encryption.
        return;
      }
    }

    // no data source available, so encrypt the message again
    if ((dataHandler != null) && (message != null)) {
      if (encrypted == null) {
        throw new NullPointerException("Cannot encrypt message! Missing encryption information (algorithm, recipientInfo...)");
      }
      try {
        // Must come before the stream is set, so that the cipher and recipient keys are ready.
        encrypted.prepareEncryption();
      }
      catch (NoSuchAlgorithmException ex) {
        throw new MessagingException("Cannot encrypt message; cipher setup error: "+ex.toString());
      }
      PipedOutputStream pipeOut = new PipedOutputStream();
      dataStream = new PipedInputStream(pipeOut);
      // The cleartext message is produced on its own thread while this thread encrypts from the
      // pipe's read end.
      writer = new MessageWriter(message, pipeOut);
      writer.start();
      try {
        encrypted.setInputStream(dataStream);
        encrypted.writeTo(outStream,blockSize);
      }
      catch (Exception ex2) {
        throw new MessagingException(ex2.toString());
      }
      finally {
        if (dataStream != null) {
          try {
            // Closing the read end also lets a blocked writer thread fail instead of hanging.
            dataStream.close();
          }
          catch (IOException ex) {}
        }
        if (writer != null) {
          Throwable throwable = writer.getError();
          // Writer errors are reported only after encryption ends; an error here replaces any
          // earlier exception from the try block.
          if (throwable != null) {
            throw new MessagingException(throwable.toString());
          }
        }
      }
      return;
    }

    // neither a data source nor a message is available
    throw new NullPointerException("Cannot send message! No content data available!");
  }



}
