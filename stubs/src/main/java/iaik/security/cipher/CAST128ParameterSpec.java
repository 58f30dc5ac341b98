// Stand-in for the crypto library's iaik.security.cipher.CAST128ParameterSpec: CAST-128 CBC parameters (key length in bits, IV).
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

public class CAST128ParameterSpec extends IvParameterSpec {
  private final int keyLength;

  public CAST128ParameterSpec(int keyLength, byte[] iv) {
    super(iv);
    this.keyLength = keyLength;
  }

  public int getKeyLength() { return keyLength; }
}
