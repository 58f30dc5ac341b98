// Stand-in for the crypto library's iaik.security.random.SecRandom: the library's SecureRandom, its engine handing on to the JDK's generators.
package iaik.security.random;

import java.security.SecureRandom;

public class SecRandom extends SecureRandom {
  private static SecureRandom defaultRandom;

  protected SecRandom(SecRandomSpi spi) { super(spi, null); }

  /** The shared default generator. */
  public static synchronized SecureRandom getDefault() {
    if (defaultRandom == null) defaultRandom = new SecRandom(new SecRandomSpi.SHA1SP80090RandomSpi());
    return defaultRandom;
  }
}
