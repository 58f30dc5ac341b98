// Stand-in for the crypto library's iaik.cms.OutputStreamCompressEngine: (de)compresses the data written through its stream.
package iaik.cms;

import java.io.OutputStream;

public interface OutputStreamCompressEngine {
  OutputStream getOutputStream();
}
