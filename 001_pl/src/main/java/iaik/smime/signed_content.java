package iaik.smime;

import iaik.asn1.DerCoder;
import iaik.cms.ContentInfo;
import iaik.cms.SignedData;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * Mime type handler for the <code>multipart/signed</code> type. The object
 * to write is either an iaik.smime.JMailSMimeSigned, an
 * iaik.smime.SignedContent, or an iaik.cms.SignedData object.
 * 
 * The DataContentHandler for the "multipart/signed" MIME type.
 * <br>
 * Converts the input to an instance of SignedContent.
 * 
 */
public class signed_content
  implements DataContentHandler
{
  private ActivationDataFlavor dataFlavor;

  static Class stringClass;

  /**
   * Constructor.
   */
  public signed_content()
  {
    dataFlavor = new ActivationDataFlavor((stringClass != null)
                                          ? stringClass
                                          : (stringClass = classForName("java.lang.String")),
                                          "multipart/signed",
                                          "multipart/signed");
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


  /**
   * Return a Java Object representing the content. Returns an object of type
   * SignedContent.
   * 
   * @param ds
   *          the DataSource conatining the content.
   * @return SignedContent object.
   * 
   * @exception IOException
   */
  public Object getContent(DataSource ds)
    throws IOException
  {
    // Content of multipart/signed is always read as SignedContent; the type header is not checked.
    SignedContent sc = new SignedContent(ds);
    return sc;
  }


  /**
   * Return an object representing the requested data. The type of the returned
   * object is associated with the specific requested DataFlavor.
   * 
   * @param df
   *          the requested DataFLavor.
   * @param ds
   *          the DataSource containing the data.
   * @return the content, or null if the requested DataFlavor is not supported.
   * 
   * @exception IOException
   *              if the content cannot be read.
   */
  public Object getTransferData(DataFlavor df, DataSource ds)
    throws IOException
  {
    if (dataFlavor.equals(df))
      {
        return getContent(ds);
      }
    else
      {
        return null;
      }
  }


  /**
   * Return the DataFLavors for this DataContentHandler.
   * 
   * @return DataFlavors.
   */
  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[]
      {dataFlavor};
  }


  /**
   * Convert the object to a byte stream of the specified MIME Type and write it
   * to the output stream.
   * 
   * @param obj
   *          the object.
   * @param mimeType
   * @param os
   * @exception IOException
   */
  public void writeTo(Object obj, String mimeType, OutputStream os)
    throws IOException
  {
    // The type test decides the writer; each branch maps its own exceptions to IOException.
    if (obj instanceof JMailSMimeSigned)
      {
        try
          {
            ((JMailSMimeSigned) obj).writeTo(os);
          }
        catch (Exception e)
          {
            throw new IOException(e.toString());
          }
      }
    else if (obj instanceof SignedContent)
      {
        try
          {
            ((SignedContent) obj).writeTo(os);
          }
        catch (MessagingException e)
          {
            throw new IOException(e.toString());
          }
      }
    else if (obj instanceof iaik.cms.SignedData)
      {
        try
          {
            // A bare SignedData is written wrapped in a ContentInfo so the output is a full CMS
            // structure in DER.
            SignedData signedData = (SignedData) obj;

            // build ContentInfo
            ContentInfo ci = new ContentInfo(signedData);

            DerCoder.encodeTo(ci.toASN1Object(), os);
          }
        catch (Exception e)
          {
            throw new IOException(e.toString());
          }
      }
    else
      {
        // SignedData is accepted too, though the message names only the first two types.
        throw new IOException("Cannot write this object. It has to be an "
                              + "instance of iaik.smime.JMailSMimeSigned or "
                              + "iaik.smime.SignedContent!");
      }
  }

}
