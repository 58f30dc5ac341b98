// Stand-in for the crypto library's iaik.security.dh.ESDHParameterSpec: Ephemeral-Static DH domain parameters (p, g, q).
package iaik.security.dh;

import java.math.BigInteger;
import javax.crypto.spec.DHParameterSpec;

public class ESDHParameterSpec extends DHParameterSpec {
  private final BigInteger q;

  public ESDHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
    super(p, g);
    this.q = q;
  }

  public BigInteger getQ() { return q; }
  public boolean equals(Object o) {
    return o instanceof DHParameterSpec && getP().equals(((DHParameterSpec) o).getP()) && getG().equals(((DHParameterSpec) o).getG());
  }
  public int hashCode() { return getP().hashCode(); }
}
