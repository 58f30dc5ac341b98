// Stand-in for the crypto library's iaik.security.cipher.DESParameterSpec: DES CBC parameters (the IV; the first two arguments are unused here).
package iaik.security.cipher;

import javax.crypto.spec.IvParameterSpec;

public class DESParameterSpec extends IvParameterSpec {
  public DESParameterSpec(Object unused1, Object unused2, byte[] iv) { super(iv); }
}
