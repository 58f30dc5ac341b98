// Stand-in for the crypto library's iaik.cms.OutputStreamMacEngine: MACs the data written through its stream.
package iaik.cms;

import java.io.OutputStream;

public interface OutputStreamMacEngine {
  OutputStream getOutputStream();
  byte[] getMac();
}
