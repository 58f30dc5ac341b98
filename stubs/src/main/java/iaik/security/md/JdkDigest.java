// Helper of the iaik.security.md stand-ins: a provider digest class that hands the work on to the JDK's (SUN provider) digest of the same algorithm.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

abstract class JdkDigest extends MessageDigest implements Cloneable {
  private MessageDigest md;

  JdkDigest(String algorithm) {
    super(algorithm);
    try {
      md = MessageDigest.getInstance(algorithm, "SUN");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new IllegalStateException(e);
    }
  }

  protected void engineUpdate(byte b) { md.update(b); }
  protected void engineUpdate(byte[] b, int off, int len) { md.update(b, off, len); }
  protected byte[] engineDigest() { return md.digest(); }
  protected void engineReset() { md.reset(); }
  protected int engineGetDigestLength() { return md.getDigestLength(); }

  public Object clone() throws CloneNotSupportedException {
    JdkDigest d = (JdkDigest) super.clone();
    d.md = (MessageDigest) md.clone();
    return d;
  }
}
