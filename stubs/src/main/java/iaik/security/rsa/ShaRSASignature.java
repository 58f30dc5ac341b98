// Stand-in for the crypto library's iaik.security.rsa.ShaRSASignature: the IAIK provider's SHA-1 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class ShaRSASignature extends JdkRSASignature {
  public ShaRSASignature() { super("SHA1withRSA"); }
}
