package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * This abstract base class defines the general content of an S/MIME message.
 */
public abstract class SMimeContent implements CryptoContent {

  /**
   * Indicates whether debugging is enabled.
   */
  static boolean debugEnabled = false;

  /**
   * Whether data handlers of the class MimePartDataHandler are replaced by plain data handlers over their data source.
   * Determined once by the static initializer.
   */
  private static boolean unwrapEnabled;

  /**
   * Encoded MIME message which the static initializer parses and writes to probe the JavaMail implementation.
   */
  private static String encodedSample = "RGF0ZTogRnJpLCA2IERlYyAyMDEzIDE0OjU5OjE3ICswMTAwIChDRVQpDQpGcm9tOiB0ZXN0QG1pbWUudGVzdA0KVG86IHRlc3RAbWltZS50ZXN0DQpNZXNzYWdlLUlEOiA8MjY3OTA3MTcuMS4xMzg2MzM4MzU3NDI1LkphdmFNYWlsLmRicmF0a29AY2FtdWxvcz4NClN1YmplY3Q6IE9yaWdpbmFsIG1lc3NhZ2UNCk1JTUUtVmVyc2lvbjogMS4wDQpDb250ZW50LVR5cGU6IG11bHRpcGFydC9taXhlZDsgDQoJYm91bmRhcnk9Ii0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3Ig0KDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgZmlyc3QgYm9keSBwYXJ0LgoKDQotLS0tLS09X1BhcnRfMF8xMDI4NDQzMC4xMzg2MzM4MzU3MzQ3DQpDb250ZW50LVR5cGU6IHRleHQvcGxhaW47IGNoYXJzZXQ9dXMtYXNjaWkNCkNvbnRlbnQtVHJhbnNmZXItRW5jb2Rpbmc6IDdiaXQNCg0KVGhpcyBpcyB0aGUgc2Vjb25kIGJvZHkgcGFydC4KCg0KLS0tLS0tPV9QYXJ0XzBfMTAyODQ0MzAuMTM4NjMzODM1NzM0Ny0tDQo=";

  static {
    // Debugging is on only if both the CMS debug mode and this class's own flag are set.
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;

    // The probe starts from enabled. It ends enabled only if the sample part accepts the handler
    // and then fails to write with a MessagingException.
    unwrapEnabled = true;
    byte[] ourBytes = Util.decodeByteArray(encodedSample);
    MimeBodyPart ourPart = new MimeBodyPart();
    try {
      // This hands the data handler of a whole parsed message, created without a session, to
      // another part. Writing that part is what tests whether such handlers work outside their own
      // part.
      ourPart.setDataHandler(new MimeMessage(null, new ByteArrayInputStream(ourBytes)).getDataHandler());
    }
    catch (Exception ex) {
      // If the handler cannot even be set, the probe gives no evidence, so unwrapping is turned
      // off.
      unwrapEnabled = false;
    }
    try {
      // unwrapping stays enabled only if writing the part fails with a MessagingException
      ourPart.writeTo(new ByteArrayOutputStream());
      // Writing succeeded, so handlers work unchanged and are not replaced.
      unwrapEnabled = false;
    }
    catch (MessagingException ex) {
    }
    catch (IOException ex) {
      // An I/O failure is not taken as evidence either, so unwrapping is turned off.
      unwrapEnabled = false;
    }
  }

  /**
   * The DataHandler containing the MIME object.
   */
  DataHandler dataHandler;

  /**
   * The Content Type of the DataHandler object of this object.
   */
  ContentType contentType;

  /**
   * The data source needed for creating a DataHandler from the content object.
   */
  DataSource dataSource;

  /**
   * A MIME object containing and providing a view of the DataHandler of this object.
   */
  MimeMessage message;

  /**
   * The crypto content of this object, if present.
   */
  CryptoContent cryptoContent;

  /**
   * The content headers which should be propagated to the underlying MIME object.
   */
  ContentHeaderHolder contentHeaders;

  /**
   * The block size for this object.
   */
  int blockSize = 2048;

  /**
   * Create an empty SMimeContent object.
   */
  protected SMimeContent() {
  }

  /**
   * Returns the content of the data handler of this object, creating the data handler first if necessary.
   * 
   * @return The content of this object, or <code>null</code> if there is no data handler.
   * @throws MessagingException
   *           If an error occurs accessing the content of this object.
   * @throws IOException
   *           If an error occurs accessing the content of this object.
   */
  public Object getContent() throws IOException, MessagingException {
    Object ourValue = null;

    if (dataHandler == null) {
      // The return value is ignored. This relies on getDataHandler storing its result in the
      // dataHandler field, and the result stays null if it does not.
      getDataHandler();
    }
    if (dataHandler != null) {
      ourValue = dataHandler.getContent();
    }
    return ourValue;
  }

  /**
   * Returns the Content-Type of this object.
   * 
   * @return The Content-Type of this object.
   */
  public String getContentType() {
    // Throws NullPointerException while contentType is still null.
    return contentType.toString();
  }

  /**
   * Return a DataHandler for this object.
   * 
   * @return A DataHandler for this object.
   * @throws MessagingException
   *           If an error occurs generating the DataHandler.
   */
  public abstract DataHandler getDataHandler() throws MessagingException;

  /**
   * Replaces a data handler of the class MimePartDataHandler by a plain data handler over the same data source, if
   * unwrapping is enabled.
   */
  static final DataHandler unwrapDataHandler(DataHandler inDataHandler) {
    DataHandler ourDataHandler = inDataHandler;
    String ourClassName;

    // When the probe disabled unwrapping, every handler is returned as passed in.
    if (unwrapEnabled) {
      ourClassName = inDataHandler.getClass().getName();
      // The match is by substring of the fully qualified class name, so any class whose name
      // contains the text is replaced, not one specific type.
      if (ourClassName != null && ourClassName.indexOf("MimePartDataHandler") != -1) {
        // The new handler keeps the same data source, so the content is unchanged and only the
        // wrapper class is dropped.
        ourDataHandler = new DataHandler(inDataHandler.getDataSource());
      }
    }

    return ourDataHandler;
  }

  /**
   * Get the content of this object as a stream.
   * 
   * @return The input stream containing the content.
   * @throws IOException
   *           If an error occurs accessing the content.
   * @throws MessagingException
   *           If an error occurs generating the data handler.
   */
  public InputStream getInputStream() throws IOException, MessagingException {
    InputStream ourStream = null;

    if (dataHandler == null) {
      // As in getContent, the field is read afterwards, so a null dataHandler yields a null
      // stream.
      getDataHandler();
    }
    if (dataHandler != null) {
      ourStream = dataHandler.getInputStream();
    }

    return ourStream;
  }

  /**
   * Return the S/MIME type of this object.
   * 
   * @return The S/MIME type of this object.
   */
  public abstract String getSMimeType();

  /**
   * Set the block size for this object.
   * 
   * @param inBlockSize
   *          The new block size to use.
   */
  public void setBlockSize(int inBlockSize) {
    // Any int is stored as given, including zero or negative values.
    blockSize = inBlockSize;
  }

  /**
   * Set a new value and type for this object.
   * 
   * @param inContent
   *          The object.
   * @param inContentType
   *          The MIME type of the object.
   * @throws MessagingException
   *           If an error occurs setting the content.
   */
  public void setContent(Object inContent, String inContentType) throws MessagingException {
    boolean ourFlag = false;
    DataHandler ourDataHandler;
    Part ourPart;

    // A Part brings its own data handler and all its headers. inContentType is used only if the
    // part has no Content-Type of its own.
    if (inContent instanceof Part) {
      try {
        ourPart = (Part) inContent;
        ourDataHandler = ourPart.getDataHandler();
        if (ourDataHandler != null) {
          if (ourPart.getContentType() == null) {
            ourPart.setHeader("Content-Type", inContentType);
          }

          // The crypto content is derived from the part's handler, and the part's headers are set
          // on the resulting MIME object.
          setContentInternal(ourDataHandler, true, true, true, ((Part) inContent).getAllHeaders());
          ourFlag = true;
        }
      }
      catch (Exception ex) { // the content is then set as a plain object below
      }
    }
    // Reached for non-Part content, for a Part without a handler, or when any step above threw.
    if (!ourFlag) {
      if (inContent instanceof CryptoContent) {
        cryptoContent = (CryptoContent) inContent;
      }
      else {
        cryptoContent = null;
      }

      // cryptoContent was just set explicitly, so it is not derived again from the new handler.
      setContentInternal(new DataHandler(inContent, inContentType), false, true, true, null);
    }
  }

  /**
   * Set the contents to the given Multipart object.
   * 
   * @param inContent
   *          The Multipart object containing the contents of this object.
   * @throws MessagingException
   *           If an error occurs setting the content.
   */
  public void setContent(Multipart inContent) throws MessagingException {
    // Only a SignedContent multipart counts as crypto content; any other multipart clears it.
    if (inContent instanceof SignedContent) {
      cryptoContent = (SignedContent) inContent;
    }
    else {
      cryptoContent = null;
    }
    setContentInternal(new DataHandler(inContent, inContent.getContentType()), false, true, true, null);
  }

  /**
   * Set the content headers which should be inserted into the MIME object.
   * 
   * @param inHeaders
   *          The headers which should be propagated to the MIME object.
   */
  public void setContentContentHeaders(Header[] inHeaders) {
    InternetHeaders ourHeaders;
    if (contentHeaders == null) {
      contentHeaders = new ContentHeaderHolder();
    }

    // Nothing changes unless the holder reports true for the new headers. Then the stored data
    // source is dropped so it is not reused with the old headers.
    if (contentHeaders.setHeaders(inHeaders)) {
      dataSource = null;

      ourHeaders = contentHeaders.getHeaders();
      if (ourHeaders != null && message != null) {
        try {
          SMimeUtil.copyHeaders(message, ourHeaders, true);
        }
        catch (MessagingException ex) {
          // The method declares no checked exceptions, so a failure surfaces as an unchecked
          // SMimeRuntimeException.
          throw new SMimeRuntimeException(("Error setting header: " + ex.toString()), ex);
        }
      }
    }
  }

  /**
   * Set the content transfer encoding header.
   * 
   * @param inContentTransferEncoding
   *          The encoding for setting the content transfer encoding header.
   */
  public void setContentContentTransferEncoding(String inContentTransferEncoding) {
    if (contentHeaders == null) {
      contentHeaders = new ContentHeaderHolder();
    }
    // Same rule as for the headers: only a reported change clears the data source and updates the
    // MIME object.
    if (contentHeaders.setContentTransferEncoding(inContentTransferEncoding)) {
      dataSource = null;

      if (message != null) {
        try {
          message.setHeader("Content-Transfer-Encoding", inContentTransferEncoding);
          // saveChanges makes the MimeMessage update its headers after the new encoding is set.
          message.saveChanges();
        }
        catch (MessagingException ex) {
          throw new SMimeRuntimeException(("Error setting header: " + ex.toString()), ex);
        }
      }
    }
  }

  /**
   * Set the data handler for this object.
   * 
   * @param inDataHandler
   *          The data handler of the encapsulated content.
   * @throws MessagingException
   *           If an error occurs setting the data handler.
   */
  public void setDataHandler(DataHandler inDataHandler) throws MessagingException {
    setContentInternal(inDataHandler, true, true, true, null);
  }

  /**
   * Set the data handler for this object.
   * 
   * @param inDataHandler
   *          The data handler of the content.
   * @param inSetCryptoContent
   *          Whether the crypto content is to be determined from the new data handler.
   * @param inSaveChanges
   *          Whether the changes of the MIME object are to be saved.
   * @param inCopyContentHeaders
   *          Whether the stored content headers are to be copied to the MIME object.
   * @param inHeaders
   *          The headers that must be explicitly set on the resulting MIME object.
   * @throws MessagingException
   *           If an error occurs setting the data handler.
   */
  private void setContentInternal(DataHandler inDataHandler, boolean inSetCryptoContent, boolean inSaveChanges,
      boolean inCopyContentHeaders, Enumeration inHeaders) throws MessagingException {
    String ourContentType;
    Object ourContent = null;
    boolean ourSet = false;
    Header ourHeader;

    // A null handler is rejected before any field is touched, so the previous state stays intact.
    if (inDataHandler == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // The handler is unwrapped before anything else uses it. The command map and the crypto
    // content therefore see the stored handler.
    dataHandler = unwrapDataHandler(inDataHandler);
    SMimeParameters.setDataHandlerCommandMap(dataHandler);

    // When false, the crypto content chosen by the caller is kept.
    if (inSetCryptoContent) {
      cryptoContent = SMimeParameters.getCryptoContent(dataHandler);
    }

    dataSource = null;
    ourContentType = dataHandler.getContentType();

    // The match is case-sensitive. For message types the content may already be a MimeMessage,
    // which is then used directly instead of being wrapped.
    if (ourContentType.startsWith("message")) {
      try {
        ourContent = dataHandler.getContent();
        if (ourContent instanceof MimeMessage) {
          message = (MimeMessage) ourContent;
          ourSet = true;
        }
      }
      catch (IOException ex) {
        throw new MessagingException(ex.getMessage());
      }
      finally {
        // A stream was fetched only to test the content type, so it is closed here. Errors while
        // closing are ignored.
        if (ourContent != null && ourContent instanceof InputStream) {
          try {
            ((InputStream) ourContent).close();
          }
          catch (IOException ex) {
          }
        }
      }
    }

    if (!ourSet) {
      // All other content is wrapped in a new session-less MimeMessage.
      message = new MimeMessage((Session) null);
      message.setDataHandler(dataHandler);
    }

    // Order matters. Explicit headers go first, then the stored content headers, then the crypto
    // content's headers, so later steps can overwrite earlier ones.
    if (inHeaders != null) {
      while (inHeaders.hasMoreElements()) {
        ourHeader = (Header) inHeaders.nextElement();
        message.setHeader(ourHeader.getName(), ourHeader.getValue());
      }
    }

    if (contentHeaders != null && inCopyContentHeaders) {
      SMimeUtil.copyHeaders(message, contentHeaders.getHeaders(), false);
    }
    if (cryptoContent != null) {
      cryptoContent.setHeaders(message);
    }
    if (inSaveChanges) {
      message.saveChanges();
    }

    if (!ourSet) {
      message.removeHeader("Message-ID");
      message.removeHeader("Mime-Version");
    }
  }

  /**
   * Set the headers of this object on the given part.
   * 
   * @param inPart
   *          The part to set the headers on.
   */
  public abstract void setHeaders(Part inPart);

  /**
   * Set the text for this object.
   * 
   * @param inText
   *          The text to set.
   * @throws MessagingException
   *           If an error occurs setting the text.
   */
  public void setText(String inText) throws MessagingException {
    // Goes through setDataHandler, so the crypto content is derived again and the crypto content
    // set before is replaced.
    setDataHandler(new DataHandler(inText, "text/plain"));
  }
}
