/*
 * Handles the application/pkcs10 MIME type for the JavaBeans Activation Framework. Reading wraps
 * the data source in a PKCS10Content, and writing accepts only a PKCS10Content, which writes
 * itself to the stream.
 */
package iaik.smime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * Mime type handler for the "application/pkcs10" type.
 * 
 * The DataContentHandler for the "application/pkcs10" MIME type.
 * <br>
 * Converts the input to a PKCS10Content object representing a
 * PKCS#10 CertificationRequest.
 * 
 */
public class pkcs10_content
  implements DataContentHandler
{
  private ActivationDataFlavor dataFlavor;

  static Class stringClass;

  /**
   * Constructor.
   */
  public pkcs10_content()
  {
    // The flavor uses String as its representation class, with the MIME type and a display name;
    // getTransferData serves only requests equal to this flavor.
    dataFlavor = new ActivationDataFlavor((stringClass != null)
                                          ? stringClass
                                          : (stringClass = classForName("java.lang.String")),
                                          "application/pkcs10",
                                          "PKCS10 CertificateRequest");
  }


  static Class classForName(String paramName)
  {
    try
      {
        return Class.forName(paramName);
      }
    catch (ClassNotFoundException classnotfoundexception)
      {
        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
  }


  public Object getContent(DataSource dataSource)
    throws IOException
  {
    // A null source is rejected with IOException rather than passed on to PKCS10Content.
    if (dataSource != null)
      {
        return new PKCS10Content(dataSource);
      }
    else
      {
        throw new IOException("Cannot get content form null dataSource!");
      }
  }


  public Object getTransferData(DataFlavor flavor, DataSource dataSource)
    throws IOException
  {
    // Any other flavor gets null instead of an exception.
    if (dataFlavor.equals(flavor))
      {
        return getContent(dataSource);
      }
    else
      {
        return null;
      }

  }


  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[]
      {dataFlavor};
  }


  public void writeTo(Object obj, String mimeType, OutputStream outputStream)
    throws IOException
  {
    try
      {
        if (obj instanceof PKCS10Content)
          {
            ((PKCS10Content) obj).writeTo(outputStream);
          }
        else
          {
            throw new MessagingException("This data content handler only can "
                                         + "process instances of PKCS10Content!");
          }
      }
    catch (MessagingException e)
      {
        // The MessagingException is rethrown as IOException because writeTo may only declare
        // IOException; only its text is kept, not the cause.
        throw new IOException(e.toString());
      }
  }

}
