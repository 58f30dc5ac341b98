// Stand-in for the crypto library's iaik.security.cipher.PBEKey: a password as a key, encoded as ASCII bytes (PKCS#5).
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;

public class PBEKey implements javax.crypto.interfaces.PBEKey {
  protected final char[] password;

  public PBEKey(char[] password) { this.password = password.clone(); }

  public char[] getPassword() { return password.clone(); }
  public byte[] getSalt() { return null; }
  public int getIterationCount() { return 0; }
  public String getAlgorithm() { return "PBE"; }
  public String getFormat() { return "RAW"; }
  public byte[] getEncoded() { return new String(password).getBytes(StandardCharsets.US_ASCII); }
}
