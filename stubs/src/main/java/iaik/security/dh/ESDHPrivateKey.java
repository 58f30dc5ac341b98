// Stand-in for the crypto library's iaik.security.dh.ESDHPrivateKey: an Ephemeral-Static DH private key (a DH key of the JDK with ESDH domain parameters).
package iaik.security.dh;

import java.math.BigInteger;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

public class ESDHPrivateKey implements DHPrivateKey {
  private final DHPrivateKey key;

  public ESDHPrivateKey(DHPrivateKey key) { this.key = key; }

  public BigInteger getX() { return key.getX(); }
  public DHParameterSpec getParams() { return key.getParams(); }
  public String getAlgorithm() { return "ESDH"; }
  public String getFormat() { return key.getFormat(); }
  public byte[] getEncoded() { return key.getEncoded(); }
}
