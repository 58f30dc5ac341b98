// Stand-in for the crypto library's iaik.security.rsa.Sha256RSASignature: the IAIK provider's SHA-256 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class Sha256RSASignature extends JdkRSASignature {
  public Sha256RSASignature() { super("SHA256withRSA"); }
}
