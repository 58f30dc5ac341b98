// Stand-in for the crypto library's iaik.utils.TracedInputStream: an input stream that records the bytes read through it.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TracedInputStream extends FilterInputStream {
  private ByteArrayOutputStream trace;

  public TracedInputStream(InputStream in) { this(in, 1024); }
  public TracedInputStream(InputStream in, int initialSize) { super(in); trace = new ByteArrayOutputStream(initialSize); }

  public int read() throws IOException {
    int b = super.read();
    if (b >= 0) trace.write(b);
    return b;
  }
  public int read(byte[] b, int off, int len) throws IOException {
    int r = super.read(b, off, len);
    if (r > 0) trace.write(b, off, r);
    return r;
  }
  public long skip(long n) throws IOException {
    long i = 0;
    while (i < n && read() >= 0) i++;
    return i;
  }
  public boolean markSupported() { return false; }
  public byte[] getTracedData() { return trace.toByteArray(); }
}
