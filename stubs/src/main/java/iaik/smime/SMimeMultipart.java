// Stand-in for the crypto library's iaik.smime.SMimeMultipart: a MimeMultipart whose parts are written canonically inside signed content.
package iaik.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {
  public SMimeMultipart() { }
  public SMimeMultipart(String subtype) { super(subtype); }
  public SMimeMultipart(DataSource ds) throws MessagingException { super(ds); }
}
