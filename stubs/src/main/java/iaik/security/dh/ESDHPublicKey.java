// Stand-in for the crypto library's iaik.security.dh.ESDHPublicKey: an Ephemeral-Static DH public key (a DH key of the JDK with ESDH domain parameters).
package iaik.security.dh;

import java.math.BigInteger;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class ESDHPublicKey implements DHPublicKey {
  private final DHPublicKey key;

  public ESDHPublicKey(DHPublicKey key) { this.key = key; }

  public BigInteger getY() { return key.getY(); }
  public DHParameterSpec getParams() { return key.getParams(); }
  public String getAlgorithm() { return "ESDH"; }
  public String getFormat() { return key.getFormat(); }
  public byte[] getEncoded() { return key.getEncoded(); }
}
