// Stand-in for the crypto library's iaik.cms.InputStreamCompressEngine: (de)compresses the data read through its stream.
package iaik.cms;

import java.io.InputStream;

public interface InputStreamCompressEngine {
  InputStream getInputStream();
}
