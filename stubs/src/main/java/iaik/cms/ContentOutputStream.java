// Stand-in for the crypto library's iaik.cms.ContentOutputStream: the content sink of detached (explicit) mode; the data only passes the digest/MAC engines.
package iaik.cms;

import java.io.OutputStream;

public class ContentOutputStream extends OutputStream {
  public void write(int b) { }
  public void write(byte[] b, int off, int len) { }
}
