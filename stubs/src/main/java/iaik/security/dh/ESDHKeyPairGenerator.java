// Stand-in for the crypto library's iaik.security.dh.ESDHKeyPairGenerator: ESDH key pairs, made by the JDK's DH generator.
package iaik.security.dh;

import java.security.KeyPair;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class ESDHKeyPairGenerator extends DHKeyPairGenerator {
  public ESDHKeyPairGenerator() { super("ESDH"); }

  public KeyPair generateKeyPair() {
    KeyPair kp = jdk.generateKeyPair();
    return new KeyPair(new ESDHPublicKey((DHPublicKey) kp.getPublic()), new ESDHPrivateKey((DHPrivateKey) kp.getPrivate()));
  }
}
