// Stand-in for the crypto library's iaik.security.md.SHA256: the IAIK provider's SHA-256 digest, computed by the JDK.
package iaik.security.md;

public class SHA256 extends JdkDigest {
  public SHA256() { super("SHA-256"); }
}
