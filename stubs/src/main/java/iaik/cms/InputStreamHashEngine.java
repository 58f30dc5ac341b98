// Stand-in for the crypto library's iaik.cms.InputStreamHashEngine: digests the data read through its stream.
package iaik.cms;

import java.io.InputStream;

public interface InputStreamHashEngine {
  InputStream getInputStream();
  byte[] getHash();
}
