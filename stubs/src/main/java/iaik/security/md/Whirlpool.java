// Stand-in for the crypto library's iaik.security.md.Whirlpool: the Whirlpool digest, computed by BouncyCastle's WhirlpoolDigest.
package iaik.security.md;

import java.security.MessageDigest;
import org.bouncycastle.crypto.digests.WhirlpoolDigest;

public class Whirlpool extends MessageDigest implements Cloneable {
  private WhirlpoolDigest d = new WhirlpoolDigest();

  public Whirlpool() { super("WHIRLPOOL"); }

  protected void engineUpdate(byte b) { d.update(b); }
  protected void engineUpdate(byte[] b, int off, int len) { d.update(b, off, len); }
  protected byte[] engineDigest() {
    byte[] out = new byte[d.getDigestSize()];
    d.doFinal(out, 0);
    return out;
  }
  protected void engineReset() { d.reset(); }
  protected int engineGetDigestLength() { return d.getDigestSize(); }

  public Object clone() throws CloneNotSupportedException {
    Whirlpool w = (Whirlpool) super.clone();
    w.d = new WhirlpoolDigest(d);
    return w;
  }
}
