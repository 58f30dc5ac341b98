// Stand-in for the crypto library's iaik.smime.ess.utils.EnvelopedESSLayer: the enveloped layer of a nested S/MIME message; a mail list agent re-envelopes its content for the list.
package iaik.smime.ess.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeContent;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class EnvelopedESSLayer extends ESSLayer {
  private boolean decrypted;

  public EnvelopedESSLayer(EncryptedContent content) { super(content, ENVELOPED); }

  /** Marks whether the content could be decrypted (the library's package-private a). */
  void setDecrypted(boolean decrypted) { this.decrypted = decrypted; }
  public boolean isDecrypted() { return decrypted; }

  /** The (decrypted) inner content enveloped anew for the given recipients. */
  public SMimeContent expand(OriginatorInfo originatorInfo, RecipientInfo[] recipientInfos, AlgorithmID contentEncryptionAlgorithm, int keyLength)
      throws MessagingException, NoSuchAlgorithmException {
    if (!decrypted) throw new MessagingException("Enveloped layer not decrypted; cannot expand it");
    EncryptedContent expanded = new EncryptedContent();
    try {
      MimeMessage inner = new MimeMessage(null, ((EncryptedContent) content_).getContentInputStream());
      expanded.setContent(inner.getContent(), inner.getContentType());
    } catch (IOException e) {
      throw new MessagingException("Cannot read enveloped content: " + e.getMessage(), e);
    }
    expanded.setEncryptionAlgorithm(contentEncryptionAlgorithm, keyLength);
    if (originatorInfo != null) expanded.setOriginatorInfo(originatorInfo);
    expanded.setRecipients(recipientInfos);
    return expanded;
  }
}
