// Stand-in for the crypto library's iaik.cms.InputStreamMacEngine: MACs the data read through its stream.
package iaik.cms;

import java.io.InputStream;

public interface InputStreamMacEngine {
  InputStream getInputStream();
  byte[] getMac();
}
