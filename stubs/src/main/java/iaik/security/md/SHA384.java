// Stand-in for the crypto library's iaik.security.md.SHA384: the IAIK provider's SHA-384 digest, computed by the JDK.
package iaik.security.md;

public class SHA384 extends JdkDigest {
  public SHA384() { super("SHA-384"); }
}
