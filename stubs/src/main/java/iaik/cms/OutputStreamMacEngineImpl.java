// Stand-in for the crypto library's iaik.cms.OutputStreamMacEngineImpl: a JCA Mac fed by the stream it wraps.
package iaik.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.crypto.Mac;

public class OutputStreamMacEngineImpl implements OutputStreamMacEngine {
  private final Mac mac;
  private final OutputStream out;

  public OutputStreamMacEngineImpl(OutputStream target, final Mac mac) {
    this.mac = mac;
    this.out = new FilterOutputStream(target) {
      public void write(int b) throws IOException { mac.update((byte) b); out.write(b); }
      public void write(byte[] buf, int off, int len) throws IOException { mac.update(buf, off, len); out.write(buf, off, len); }
    };
  }

  public OutputStream getOutputStream() { return out; }
  public byte[] getMac() { return mac.doFinal(); }
}
