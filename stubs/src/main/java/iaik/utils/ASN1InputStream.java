// Stand-in for the crypto library's iaik.utils.ASN1InputStream: yields DER bytes from DER or from Base64/PEM text input.
package iaik.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class ASN1InputStream extends FilterInputStream {
  public ASN1InputStream(InputStream in) throws IOException { super(open(in)); }

  private static InputStream open(InputStream in) throws IOException {
    BufferedInputStream b = new BufferedInputStream(in);
    b.mark(1);
    int first = b.read();
    b.reset();
    if (first == 0x30 || first < 0) return b;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    StringBuilder line = new StringBuilder();
    for (int c; (c = b.read()) >= 0; ) {
      if (c != '\n' && c != '\r') { line.append((char) c); continue; }
      if (!line.toString().startsWith("-----") && line.indexOf(":") < 0) text.write(line.toString().getBytes("US-ASCII"));
      line.setLength(0);
    }
    if (!line.toString().startsWith("-----")) text.write(line.toString().getBytes("US-ASCII"));
    return new ByteArrayInputStream(Base64.getMimeDecoder().decode(text.toByteArray()));
  }
}
