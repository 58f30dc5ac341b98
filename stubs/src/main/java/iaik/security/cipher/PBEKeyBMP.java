// Stand-in for the crypto library's iaik.security.cipher.PBEKeyBMP: a password as a key, encoded as a BMPString with a trailing zero (PKCS#12).
package iaik.security.cipher;

import java.nio.charset.StandardCharsets;

public class PBEKeyBMP extends PBEKey {
  public PBEKeyBMP(char[] password) { super(password); }

  public byte[] getEncoded() { return (new String(password) + '\0').getBytes(StandardCharsets.UTF_16BE); }
}
