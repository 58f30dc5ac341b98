// Stand-in for the crypto library's iaik.cms.DataOutputStream: writes the data it gets as a BER constructed, indefinite-length OCTET STRING.
package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

public class DataOutputStream extends OutputStream {
  private final OutputStream out;
  private final boolean closeUnderlying;
  private boolean started, closed;

  public DataOutputStream(OutputStream out, boolean closeUnderlying) { this.out = out; this.closeUnderlying = closeUnderlying; }

  private void start() throws IOException {
    if (!started) { out.write(new byte[] { 0x24, (byte) 0x80 }); started = true; }
  }

  public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }

  public void write(byte[] b, int off, int len) throws IOException {
    start();
    writeOctets(out, b, off, len);
  }

  /** Writes the bytes as one primitive OCTET STRING (a piece of a constructed one); nothing for none. */
  static void writeOctets(OutputStream out, byte[] b, int off, int len) throws IOException {
    if (len <= 0) return;
    out.write(0x04);
    if (len < 0x80) out.write(len);
    else {
      int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
      out.write(0x80 | n);
      for (int i = n - 1; i >= 0; i--) out.write(len >>> (8 * i));
    }
    out.write(b, off, len);
  }

  public void flush() throws IOException { out.flush(); }

  public void close() throws IOException {
    if (closed) return;
    closed = true;
    start();
    out.write(new byte[] { 0, 0 });
    if (closeUnderlying) out.close(); else out.flush();
  }
}
