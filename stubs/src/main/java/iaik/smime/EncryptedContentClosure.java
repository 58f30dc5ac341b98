// Stand-in for the crypto library's iaik.smime.EncryptedContentClosure: an IOException carrying a MessagingException out of a content handler.
package iaik.smime;

import java.io.IOException;

public class EncryptedContentClosure extends IOException {
  public EncryptedContentClosure(Exception cause, String msg) { super(msg, cause); }
}
