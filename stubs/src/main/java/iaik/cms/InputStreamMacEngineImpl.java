// Stand-in for the crypto library's iaik.cms.InputStreamMacEngineImpl: a JCA Mac fed by the stream it wraps.
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.crypto.Mac;

public class InputStreamMacEngineImpl implements InputStreamMacEngine {
  private final Mac mac;
  private final InputStream in;

  public InputStreamMacEngineImpl(InputStream source, final Mac mac) {
    this.mac = mac;
    this.in = new FilterInputStream(source) {
      public int read() throws IOException {
        int b = super.read();
        if (b != -1) mac.update((byte) b);
        return b;
      }
      public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        if (n > 0) mac.update(buf, off, n);
        return n;
      }
    };
  }

  public InputStream getInputStream() { return in; }
  public byte[] getMac() { return mac.doFinal(); }
}
