package iaik.smime;

import iaik.cms.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * A MIME content that contains a PKCS#10 certificate signing request.
 * File name is smime.p10, disposition is attachment
 * and encoding is base64.
 *
 * @see iaik.pkcs.pkcs10.CertificateRequest
 */
public class PKCS10Content
{

  /**
   * The internal certificate request.
   */
  private CertificateRequest certRequest;

  /**
   * The static debug flag
   */
  private static boolean debug = false;

  /**
   * The content type of this content.
   */
  private ContentType contentTypeValue;


  static {
    // Because debug starts false, this always yields false; debugging needs code changes, not just
    // the CMS debug mode.
    debug = DebugCMS.getDebugMode() && debug;
  }


  /**
   * Creates a PKCS10Content object.
   */
  public PKCS10Content()
  {
    super();
    // The name parameter matches the smime.p10 file name set in setHeaders.
    this.contentTypeValue = new ContentType("application", SMimeParameters.pkcs10ContentSubtype, null);
    this.contentTypeValue.setParameter("name", "smime.p10");
  }


  /**
   * Creates a PKCS10Content object containing the PKCS#10 certificate request parsed from the
   * given DataSource.
   * @param dSource the DataSource the data is parsed from.
   * @exception IOException if an error reading from the DataSource occurs.
   */
  public PKCS10Content(DataSource dSource)
      throws IOException {
    this();
    try {
      // The request is parsed eagerly, so a malformed DER fails here.
      this.certRequest = new CertificateRequest(dSource.getInputStream());
    }
    catch (PKCSParsingException ex) {
      // Only the message is kept, and the parsing exception becomes an IOException.
      throw new IOException(ex.getMessage());
    }
  }


  /**
   * Gets the certRequest.
   * @return Returns a CertificateRequest
   */
  public CertificateRequest getCertRequest()
  {
    return this.certRequest;
  }


  /**
   * Gets the content type.
   * @return the content type.
   */
  public String getContentType()
  {
    // Built fresh on each call from the ContentType, including the name parameter.
    return this.contentTypeValue.toString();
  }


  /**
   * Sets the certificate request.
   * @param certRequest The certRequest to set
   */
  public void setCertRequest(CertificateRequest certRequest)
  {
    this.certRequest = certRequest;
  }


  /**
   * Sets the headers (disposition, encoding, filename) at the given part.
   * @param part the part into which the headers will be set.
   */
  public void setHeaders(Part part)
  {
    try {
      part.setDisposition(Part.ATTACHMENT);
      part.setFileName("smime.p10");
      part.setHeader("Content-Transfer-Encoding", "base64");
    }
    catch (MessagingException ex) {
      // Wrapped unchecked because setHeaders declares no exceptions.
      throw new InternalErrorException(ex);
    }
  }


  /**
   * Writes this PKCS10Content to the given stream.
   * @param outStream the stream which receives the data of this part.
   * @exception IOException if an error occurs.
   */
  public void writeTo(OutputStream outStream)
                throws IOException, MessagingException
  {
    // Throws NullPointerException if no request was parsed or set.
    this.certRequest.writeTo(outStream);
  }

}
