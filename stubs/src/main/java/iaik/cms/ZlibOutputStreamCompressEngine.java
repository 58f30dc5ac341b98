// Stand-in for the crypto library's iaik.cms.ZlibOutputStreamCompressEngine: zlib (RFC 3274) via java.util.zip.
package iaik.cms;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class ZlibOutputStreamCompressEngine implements OutputStreamCompressEngine {
  private final OutputStream out;

  public ZlibOutputStreamCompressEngine(OutputStream out, int mode) {
    this.out = mode == SecurityProvider.COMPRESS ? new DeflaterOutputStream(out) : new InflaterOutputStream(out);
  }

  public OutputStream getOutputStream() { return out; }
}
