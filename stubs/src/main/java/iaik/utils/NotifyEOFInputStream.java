// Stand-in for the crypto library's iaik.utils.NotifyEOFInputStream: an input stream that tells its listeners once when the end is read.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NotifyEOFInputStream extends FilterInputStream {
  private final List<EOFListener> listeners = new ArrayList<EOFListener>();
  private boolean notified;

  public NotifyEOFInputStream(InputStream in) { super(in); }

  public void addEOFListener(EOFListener l) { listeners.add(l); }

  private int eof(int r) throws IOException {
    if (r < 0 && !notified) {
      notified = true;
      for (EOFListener l : listeners) l.notifyEOF();
    }
    return r;
  }

  public int read() throws IOException { return eof(super.read()); }
  public int read(byte[] b, int off, int len) throws IOException { return eof(super.read(b, off, len)); }
}
