// Stand-in for the crypto library's iaik.security.dsa.DSAPublicKey: a DSA public key with its SubjectPublicKeyInfo encoding.
package iaik.security.dsa;

import iaik.x509.PublicKeyInfo;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class DSAPublicKey extends PublicKeyInfo implements java.security.interfaces.DSAPublicKey {
  public DSAPublicKey(java.security.interfaces.DSAPublicKey key) { super(key); }

  public BigInteger getY() { return ((java.security.interfaces.DSAPublicKey) key).getY(); }
  public DSAParams getParams() { return ((java.security.interfaces.DSAPublicKey) key).getParams(); }
  /** The DER encoded SubjectPublicKeyInfo. */
  public byte[] encode() { return getEncoded(); }
}
