// Stand-in for the crypto library's iaik.security.md.SHA: the IAIK provider's SHA-1 digest, computed by the JDK.
package iaik.security.md;

public class SHA extends JdkDigest {
  public SHA() { super("SHA-1"); }
}
