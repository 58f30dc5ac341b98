// Stand-in for the crypto library's iaik.utils.EOFListener: told when a NotifyEOFInputStream reaches its end.
package iaik.utils;

import java.io.IOException;

public interface EOFListener {
  void notifyEOF() throws IOException;
}
