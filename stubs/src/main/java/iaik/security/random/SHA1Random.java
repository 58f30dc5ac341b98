// Stand-in for the crypto library's iaik.security.random.SHA1Random: a digest-based random generator; here the JDK's SHA1PRNG does the work.
package iaik.security.random;

public class SHA1Random extends SecRandom {
  public SHA1Random() { super(new SecRandomSpi.SHA1PRNG()); }
}
