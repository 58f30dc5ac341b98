// Stand-in for the crypto library's iaik.utils.LineInputStream: a filter stream that reads lines.
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LineInputStream extends FilterInputStream {
  public LineInputStream(InputStream in) { super(in); }

  /** The next line without its CR/LF ending; null at the end of the stream. */
  public String readLine() throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int c;
    while ((c = read()) >= 0 && c != '\n') if (c != '\r') bo.write(c);
    return c < 0 && bo.size() == 0 ? null : bo.toString("ISO-8859-1");
  }
}
