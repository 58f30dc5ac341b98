// Stand-in for the crypto library's iaik.smime.MessageWriter: writes a MIME message to a (piped) stream in its own thread.
package iaik.smime;

import java.io.IOException;
import java.io.OutputStream;
import javax.mail.internet.MimeMessage;

public class MessageWriter extends Thread {
  private final MimeMessage message;
  private final OutputStream out;
  private volatile Throwable error;

  public MessageWriter(MimeMessage message, OutputStream out) {
    this.message = message;
    this.out = out;
    setDaemon(true);
  }

  public void run() {
    try {
      message.writeTo(out);
    } catch (Throwable t) {
      error = t;
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        if (error == null) error = e;
      }
    }
  }

  public Throwable getException() { return error; }
  public Throwable getError() { return error; }
}
