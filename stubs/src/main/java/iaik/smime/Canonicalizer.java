// Stand-in for the crypto library's iaik.smime.Canonicalizer: MIME canonical form (CRLF line ends) of the signed part, read up to a boundary or written out.
package iaik.smime;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Canonicalizer {

  /** The lines of in up to (not including) the "--boundary" line, with CRLF between them and none before the boundary. */
  public InputStream canonicalizeInputStream(final InputStream in, String boundary) {
    final byte[] delimiter = ("--" + boundary).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    return new InputStream() {
      private byte[] line = new byte[0];
      private int pos;
      private boolean first = true, done;

      private boolean next() throws IOException {
        if (done) return false;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') bo.write(b);
        byte[] l = bo.toByteArray();
        int len = l.length > 0 && l[l.length - 1] == '\r' ? l.length - 1 : l.length;
        if (b == -1 && len == 0 || startsWith(l, delimiter)) { done = true; return false; }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!first) out.write('\r'); if (!first) out.write('\n');
        out.write(l, 0, len);
        first = false;
        line = out.toByteArray();
        pos = 0;
        return true;
      }

      public int read() throws IOException {
        while (pos >= line.length) if (!next()) return -1;
        return line[pos++] & 0xff;
      }
    };
  }

  private static boolean startsWith(byte[] l, byte[] p) {
    if (l.length < p.length) return false;
    for (int i = 0; i < p.length; i++) if (l[i] != p[i]) return false;
    return true;
  }

  /** Text written through it gets CRLF line ends (bare CR or LF become CRLF); other types pass unchanged. */
  public OutputStream canonicalizeOutputStream(OutputStream os, String type, String encoding) {
    boolean text = type == null || type.toLowerCase().startsWith("text/");
    if (!text || "binary".equalsIgnoreCase(encoding)) return os;
    return new FilterOutputStream(os) {
      private int last = -1;
      public void write(int b) throws IOException {
        if (b == '\n' && last != '\r') out.write('\r');
        if (last == '\r' && b != '\n') out.write('\n');
        out.write(b);
        last = b;
      }
      public void write(byte[] b, int off, int len) throws IOException { for (int i = 0; i < len; i++) write(b[off + i]); }
      public void flush() throws IOException {
        out.flush();
      }
    };
  }
}
