// Stand-in for the crypto library's iaik.security.rsa.RawRSASignature: the IAIK provider's raw RSA (PKCS#1 v1.5 block type 1 over the given bytes), computed by the JDK's NONEwithRSA.
package iaik.security.rsa;

public class RawRSASignature extends JdkRSASignature {
  public RawRSASignature() { super("NONEwithRSA", "SunJCE"); }
}
