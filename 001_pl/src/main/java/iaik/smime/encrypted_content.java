package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;
import iaik.smime.ess.ReceiptContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * Mime type handler for the <code>application/pkcs7-mime</code> type.
 * Can handle EncryptedContent, SignedContent, ReceiptContent and
 * CompressedContent.
 * 
 * The DataContentHandler for the "application/pkcs7-mime" MIME type.
 * <br>
 * Converts the input to an instance of EncryptedContent, SignedContent,
 * ReceiptContent or CompressedContent depending on the smime-type given in the
 * content type. If the content type does not tell it, the CMS content type is
 * read from the data itself.
 * 
 */
public class encrypted_content
  implements DataContentHandler
{
  private ActivationDataFlavor dataFlavor;

  static Class stringClass;

  /**
   * Constructor.
   */
  public encrypted_content()
  {
    // The flavor maps this MIME type to String as its representation class; getTransferData
    // answers only this flavor.
    dataFlavor = new ActivationDataFlavor((stringClass != null)
                                          ? stringClass
                                          : (stringClass = classForName("java.lang.String")),
                                          "application/pkcs7-mime",
                                          "application/pkcs7-mime");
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
   * EncryptedContent or SignedContent or ReceiptContent or CompressedContent.
   * 
   * @param ds
   *          the DataSource conatining the content.
   * @return EncryptedContent or SignedContent or ReceiptContent or
   *         CompressedContent Object.
   * 
   * @exception IOException
   */
  public Object getContent(DataSource ds)
    throws IOException
  {
    Object result = null;

    String type = ds.getContentType();
    if (type != null)
      {
        type = type.toLowerCase();
        // Matching is by substring after lower-casing, so parameters such as smime-type can be
        // found anywhere in the header value.
        if ((type.indexOf("application/pkcs7-mime") != -1)
            || (type.indexOf("application/x-pkcs7-mime") != -1))
          {
            // The order matters: the first smime-type keyword found picks the class, and
            // certs-only is also handled as SignedContent.
            if (type.indexOf("signed-data") != -1)
              {
                result = new SignedContent(ds);
              }
            else if (type.indexOf("enveloped-data") != -1)
              {
                result = new EncryptedContent(ds);
              }
            else if (type.indexOf("certs-only") != -1)
              {
                result = new SignedContent(ds);
              }
            else if (type.indexOf("signed-receipt") != -1)
              {
                result = new iaik.smime.ess.ReceiptContent(ds);
              }
            else if (type.indexOf("compressed-data") != -1)
              {
                result = new CompressedContent(ds);
              }
          }
      }

    // No usable smime-type, so the CMS content type is read from the start of the encoded data: a
    // SEQUENCE with an OID first.
    if (result == null)
      {
        // cant get content properly form the given content type
        // - read the CMS content type from the data source ...

        DerInputStream derIn = new DerInputStream(ds.getInputStream());

        DerInputStream sequence = derIn.readSequence();

        ObjectID contentType = sequence.readObjectID();

        if (contentType.equals(ObjectID.cms_signedData))
          {
            result = new SignedContent(ds);
          }
        else if (contentType.equals(ObjectID.cms_envelopedData))
          {
            result = new EncryptedContent(ds);
          }
        else if (contentType.equals(CompressedDataStream.contentType))
          {
            // Receipts are not detected from the data; without a signed-receipt smime-type, only
            // signed, enveloped and compressed data are known.
            result = new CompressedContent(ds);
          }
        else
          {
            // we cannot create any instances of EncryptedContent or
            // SignedContent
            // or CompressedContent
            throw new IOException("Unsupported CMS type!");
          }
      }

    return result;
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
    try
      {
        if (obj instanceof EncryptedContent)
          {
            ((EncryptedContent) obj).writeTo(os);
          }
        else if (obj instanceof SignedContent)
          {
            ((SignedContent) obj).writeTo(os);
          }
        else if (obj instanceof iaik.smime.ess.ReceiptContent)
          {
            ((iaik.smime.ess.ReceiptContent) obj).writeTo(os);
          }
        else if (obj instanceof CompressedContent)
          {
            ((CompressedContent) obj).writeTo(os);
          }
        else
          {
            // Failure is raised as MessagingException only so the catch below can turn it into an
            // IOException subclass.
            throw new MessagingException("Cannot write this object. "
                                         + "It has to be an instance of "
                                         + "iaik.smime.EncryptedContent or iaik.smime.SignedContent or "
                                         + "iaik.smime.ess.ReceiptContent!");
          }
      }
    catch (MessagingException e)
      {
        // The DataContentHandler contract allows only IOException, so messaging errors are
        // wrapped.
        throw new EncryptedContentClosure(e, e.toString());
      }
  }
}
