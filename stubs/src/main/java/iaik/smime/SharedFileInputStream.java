// Stand-in for the crypto library's iaik.smime.SharedFileInputStream: JavaMail's shared file stream that may delete a temporary file once closed.
package iaik.smime;

import java.io.File;
import java.io.IOException;

public class SharedFileInputStream extends javax.mail.util.SharedFileInputStream {
  private final File file;
  private boolean tempFile;

  public SharedFileInputStream(File file) throws IOException { super(file); this.file = file; }
  public SharedFileInputStream(String file) throws IOException { this(new File(file)); }

  public void setTempFile(boolean tempFile) { this.tempFile = tempFile; }

  public void close() throws IOException {
    super.close();
    if (tempFile) file.delete();
  }
}
