// Stand-in for the crypto library's iaik.asn1.SET: components written in DER (sorted) order when asked, else as added.
package iaik.asn1;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class SET extends ConstructedType {
  private boolean sort;

  public SET() { asnType = ASN.SET; }
  public SET(boolean sort) { this(); this.sort = sort; }

  List<byte[]> componentEncodings() throws IOException {
    List<byte[]> l = super.componentEncodings();
    if (sort) Collections.sort(l, (a, b) -> {
      for (int i = 0; i < Math.min(a.length, b.length); i++)
        if (a[i] != b[i]) return (a[i] & 0xff) - (b[i] & 0xff);
      return a.length - b.length;
    });
    return l;
  }
}
