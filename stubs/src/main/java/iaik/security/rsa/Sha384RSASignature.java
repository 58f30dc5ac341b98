// Stand-in for the crypto library's iaik.security.rsa.Sha384RSASignature: the IAIK provider's SHA-384 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class Sha384RSASignature extends JdkRSASignature {
  public Sha384RSASignature() { super("SHA384withRSA"); }
}
