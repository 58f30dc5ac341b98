// Stand-in for the crypto library's iaik.utils.Base64OutputStream: writes Base64 text in lines of 64 characters (JDK MIME encoder).
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class Base64OutputStream extends FilterOutputStream {
  public Base64OutputStream(OutputStream out) { this(out, new byte[] { '\r', '\n' }); }
  /** lineSeparator: written between lines; an empty one writes a single line. */
  public Base64OutputStream(OutputStream out, byte[] lineSeparator) {
    super(lineSeparator.length == 0 ? Base64.getEncoder().wrap(out) : Base64.getMimeEncoder(64, lineSeparator).wrap(out));
  }
  public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
}
