// Stand-in for the crypto library's iaik.cms.OutputStreamHashEngine: digests the data written through its stream.
package iaik.cms;

import java.io.OutputStream;

public interface OutputStreamHashEngine {
  OutputStream getOutputStream();
  byte[] getHash();
}
