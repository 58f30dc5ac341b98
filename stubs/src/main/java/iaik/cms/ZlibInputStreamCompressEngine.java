// Stand-in for the crypto library's iaik.cms.ZlibInputStreamCompressEngine: zlib (RFC 3274) via java.util.zip.
package iaik.cms;

import java.io.InputStream;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

public class ZlibInputStreamCompressEngine implements InputStreamCompressEngine {
  private final InputStream in;

  public ZlibInputStreamCompressEngine(InputStream in, int mode, int bufferSize) {
    int size = bufferSize > 0 ? bufferSize : 1024;
    this.in = mode == SecurityProvider.COMPRESS ? new DeflaterInputStream(in, new java.util.zip.Deflater(), size)
        : new InflaterInputStream(in, new java.util.zip.Inflater(), size);
  }

  public InputStream getInputStream() { return in; }
}
