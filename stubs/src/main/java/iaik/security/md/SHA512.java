// Stand-in for the crypto library's iaik.security.md.SHA512: the IAIK provider's SHA-512 digest, computed by the JDK.
package iaik.security.md;

public class SHA512 extends JdkDigest {
  public SHA512() { super("SHA-512"); }
}
