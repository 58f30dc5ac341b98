// Stand-in for the crypto library's iaik.security.rsa.RSAPublicKey: an RSA public key with its SubjectPublicKeyInfo encoding.
package iaik.security.rsa;

import iaik.x509.PublicKeyInfo;
import java.math.BigInteger;

public class RSAPublicKey extends PublicKeyInfo implements java.security.interfaces.RSAPublicKey {
  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) { super(key); }

  public BigInteger getModulus() { return ((java.security.interfaces.RSAPublicKey) key).getModulus(); }
  public BigInteger getPublicExponent() { return ((java.security.interfaces.RSAPublicKey) key).getPublicExponent(); }
  /** The DER encoded SubjectPublicKeyInfo. */
  public byte[] encode() { return getEncoded(); }
}
