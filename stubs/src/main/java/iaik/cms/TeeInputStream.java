// Stand-in for the crypto library's package-private iaik.cms.e (here named TeeInputStream): an InputStream that copies all it reads to an OutputStream.
package iaik.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TeeInputStream extends FilterInputStream {
  private final OutputStream copy;

  TeeInputStream(InputStream in, OutputStream copy) { super(in); this.copy = copy; }

  public int read() throws IOException {
    int b = in.read();
    if (b != -1) copy.write(b);
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    int n = in.read(buf, off, len);
    if (n > 0) copy.write(buf, off, n);
    return n;
  }

  public long skip(long n) throws IOException {
    long done = 0;
    while (done < n && read() != -1) done++;
    return done;
  }
}
