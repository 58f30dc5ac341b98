// Stand-in for the crypto library's iaik.smime.JMailSMimeSigned: the SignedData of a JavaMail S/MIME message, tied to its content part.
package iaik.smime;

import java.io.InputStream;

public class JMailSMimeSigned extends SMimeSigned {
  private SMimeBodyPart contentPart;

  public JMailSMimeSigned(InputStream content, int mode) { super(content, mode); }

  public void setContentPart(SMimeBodyPart contentPart) { this.contentPart = contentPart; }
  public SMimeBodyPart getContentPart() { return contentPart; }
}
