// Stand-in for the crypto library's iaik.security.rsa.RSAPrivateKey: an RSA private key (a JDK key) with its PKCS#8 encoding.
package iaik.security.rsa;

import iaik.pkcs.pkcs8.PrivateKeyInfo;
import java.math.BigInteger;

public class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey {
  public RSAPrivateKey(java.security.interfaces.RSAPrivateKey key) { super(key); }

  public BigInteger getModulus() { return ((java.security.interfaces.RSAPrivateKey) key).getModulus(); }
  public BigInteger getPrivateExponent() { return ((java.security.interfaces.RSAPrivateKey) key).getPrivateExponent(); }
}
