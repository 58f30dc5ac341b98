// Stand-in for the crypto library's iaik.security.rsa.Sha224RSASignature: the IAIK provider's SHA-224 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class Sha224RSASignature extends JdkRSASignature {
  public Sha224RSASignature() { super("SHA224withRSA"); }
}
