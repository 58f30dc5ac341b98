// Stand-in for the crypto library's iaik.security.rsa.Sha512RSASignature: the IAIK provider's SHA-512 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class Sha512RSASignature extends JdkRSASignature {
  public Sha512RSASignature() { super("SHA512withRSA"); }
}
