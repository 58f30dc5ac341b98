// Stand-in for the crypto library's iaik.security.dh.DHKeyPairGenerator: the IAIK provider's DH key pair generator, handing on to the JDK's.
package iaik.security.dh;

import java.security.*;
import java.security.spec.AlgorithmParameterSpec;

public class DHKeyPairGenerator extends KeyPairGenerator {
  protected final KeyPairGenerator jdk;

  public DHKeyPairGenerator() { this("DH"); }
  protected DHKeyPairGenerator(String name) {
    super(name);
    try {
      jdk = KeyPairGenerator.getInstance("DH", "SunJCE");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public void initialize(int keysize, SecureRandom random) { jdk.initialize(keysize, random); }
  public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException { jdk.initialize(params, random); }
  public KeyPair generateKeyPair() { return jdk.generateKeyPair(); }
}
