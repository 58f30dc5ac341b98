// Stand-in for the crypto library's iaik.security.cipher.SecretKey: raw secret key bytes with an algorithm name.
package iaik.security.cipher;

import java.util.Arrays;

public class SecretKey implements javax.crypto.SecretKey {
  private final byte[] key;
  private String algorithm;

  public SecretKey(byte[] key, String algorithm) {
    this.key = key.clone();
    this.algorithm = algorithm;
  }

  public String getAlgorithm() { return algorithm; }
  public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
  public String getFormat() { return "RAW"; }
  public byte[] getEncoded() { return key.clone(); }
  public boolean equals(Object o) { return o instanceof javax.crypto.SecretKey && Arrays.equals(key, ((javax.crypto.SecretKey) o).getEncoded()); }
  public int hashCode() { return Arrays.hashCode(key); }
}
