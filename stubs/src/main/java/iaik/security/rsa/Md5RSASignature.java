// Stand-in for the crypto library's iaik.security.rsa.Md5RSASignature: the IAIK provider's MD5 with RSA (PKCS#1 v1.5) signature, computed by the JDK.
package iaik.security.rsa;

public class Md5RSASignature extends JdkRSASignature {
  public Md5RSASignature() { super("MD5withRSA"); }
}
