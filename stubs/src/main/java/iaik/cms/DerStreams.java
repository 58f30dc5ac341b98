// Helper of the CMS stand-ins: the DerInputStream to read a component from (the accumulating stream's own, if any).
package iaik.cms;

import iaik.asn1.DerInputStream;
import java.io.InputStream;

final class DerStreams {
  private DerStreams() { }

  static DerInputStream of(InputStream in) {
    if (in instanceof AccumulatingInputStream && ((AccumulatingInputStream) in).getDerStream() != null)
      return ((AccumulatingInputStream) in).getDerStream();
    return in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in);
  }
}
