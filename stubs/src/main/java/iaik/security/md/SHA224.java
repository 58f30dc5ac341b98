// Stand-in for the crypto library's iaik.security.md.SHA224: the IAIK provider's SHA-224 digest, computed by the JDK.
package iaik.security.md;

public class SHA224 extends JdkDigest {
  public SHA224() { super("SHA-224"); }
}
