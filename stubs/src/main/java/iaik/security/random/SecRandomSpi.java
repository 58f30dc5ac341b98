// Stand-in for the crypto library's iaik.security.random.SecRandomSpi: the engine behind SecRandom; here the JDK's generators do the work.
package iaik.security.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

abstract class SecRandomSpi extends SecureRandomSpi {
  private final SecureRandom jdk;

  SecRandomSpi(String jdkAlgorithm) {
    try {
      jdk = SecureRandom.getInstance(jdkAlgorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineSetSeed(byte[] seed) { jdk.setSeed(seed); }
  protected void engineNextBytes(byte[] bytes) { jdk.nextBytes(bytes); }
  protected byte[] engineGenerateSeed(int n) { return jdk.generateSeed(n); }

  /** NIST SP 800-90A generator: the JDK's DRBG. */
  static final class SHA1SP80090RandomSpi extends SecRandomSpi {
    SHA1SP80090RandomSpi() { super("DRBG"); }
  }

  static final class SHA1PRNG extends SecRandomSpi {
    SHA1PRNG() { super("SHA1PRNG"); }
  }
}
