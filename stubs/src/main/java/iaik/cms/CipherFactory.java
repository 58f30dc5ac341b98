// Stand-in for the crypto library's iaik.cms.CipherFactory: JCA Cipher instances, from a named provider or from any.
package iaik.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class CipherFactory {
  private static final CipherFactory INSTANCE = new CipherFactory();

  public static CipherFactory getInstance() { return INSTANCE; }

  public Cipher getCipher(String transformation, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
    return provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
  }
}
