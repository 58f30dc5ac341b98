// Stand-in for the crypto library's iaik.security.random.MD5Random: a digest-based random generator; here the JDK's SHA1PRNG does the work.
package iaik.security.random;

public class MD5Random extends SecRandom {
  public MD5Random() { super(new SecRandomSpi.SHA1PRNG()); }
}
