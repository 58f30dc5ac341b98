// Stand-in for the crypto library's iaik.smime.CryptoContent: a signed/encrypted MIME content that sets its own part headers.
package iaik.smime;

import javax.mail.Part;

public interface CryptoContent {
  void setHeaders(Part part);
  String getContentType();
}
