// Stand-in for the crypto library's iaik.smime.CompressedContent: an application/pkcs7-mime; smime-type=compressed-data body (RFC 3274 CompressedData, zlib).
package iaik.smime;

import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CompressedData;
import iaik.cms.ContentInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

public class CompressedContent implements CryptoContent {
  private static final String TYPE = "application/" + SMimeParameters.pkcs7MimeSubType + "; smime-type=compressed-data; name=\"smime.p7z\"";
  private byte[] content;

  public CompressedContent(byte[] content) { this.content = content; }
  public CompressedContent(DataSource ds) throws IOException {
    try (InputStream in = ds.getInputStream()) {
      content = ((CompressedData) new ContentInfo(in).getContent()).getContent();
    } catch (CMSException | ClassCastException e) {
      throw new IOException("No CompressedData: " + e.getMessage(), e);
    }
  }

  /** The uncompressed content, a MIME entity. */
  public MimeMessage getContent() throws MessagingException {
    return new MimeMessage(null, new java.io.ByteArrayInputStream(content));
  }

  public String getContentType() { return TYPE; }

  public void setHeaders(Part part) {
    try {
      part.setHeader("Content-Type", TYPE);
      part.setHeader("Content-Disposition", "attachment; filename=\"smime.p7z\"");
      part.setHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException e) {
      throw new SMimeRuntimeException("Cannot set headers: " + e.getMessage(), e);
    }
  }

  public void writeTo(OutputStream os) throws IOException, MessagingException {
    try {
      os.write(new ContentInfo(new CompressedData(content, CMSAlgorithmID.zlib_compress)).getEncoded());
    } catch (CMSException e) {
      throw new MessagingException("Cannot encode CompressedData: " + e.getMessage(), e);
    }
  }
}
