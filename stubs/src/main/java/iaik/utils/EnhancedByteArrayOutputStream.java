// Stand-in for the crypto library's iaik.utils.EnhancedByteArrayOutputStream: a ByteArrayOutputStream giving access to its buffer.
package iaik.utils;

import java.io.ByteArrayOutputStream;

public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream {
  public EnhancedByteArrayOutputStream() { }
  public EnhancedByteArrayOutputStream(int size) { super(size); }

  public byte[] getBytesFrom(int start) {
    byte[] r = new byte[count - start];
    System.arraycopy(buf, start, r, 0, r.length);
    return r;
  }
}
