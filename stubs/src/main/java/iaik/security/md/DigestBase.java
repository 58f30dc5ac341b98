// Stand-in for the crypto library's iaik.security.md.DigestBase: block buffering base of the library's own digests (001's Md5, Md5Old).
package iaik.security.md;

import java.security.MessageDigest;

abstract class DigestBase extends MessageDigest implements Cloneable {
  static final byte[] padding = new byte[128];
  static { padding[0] = (byte) 0x80; }
  /** Bytes fed so far. */
  long count;
  byte[] buffer;
  private final int digestLength, blockLength;

  DigestBase(String algorithm, int digestLength, int blockLength) {
    super(algorithm);
    this.digestLength = digestLength;
    this.blockLength = blockLength;
    buffer = new byte[blockLength];
  }

  abstract void padMessage();
  abstract void transformBlock(byte[] input, int offset);
  abstract void encodeState(byte[] output, int offset);

  protected void engineUpdate(byte b) { engineUpdate(new byte[] { b }, 0, 1); }

  protected void engineUpdate(byte[] input, int offset, int len) {
    while (len > 0) {
      int fill = (int) (count % blockLength), n = Math.min(blockLength - fill, len);
      if (fill == 0 && n == blockLength) transformBlock(input, offset);
      else {
        System.arraycopy(input, offset, buffer, fill, n);
        if (fill + n == blockLength) transformBlock(buffer, 0);
      }
      count += n;
      offset += n;
      len -= n;
    }
  }

  protected byte[] engineDigest() {
    padMessage();
    byte[] out = new byte[digestLength];
    encodeState(out, 0);
    engineReset();
    return out;
  }

  protected int engineGetDigestLength() { return digestLength; }

  public Object clone() throws CloneNotSupportedException {
    DigestBase d = (DigestBase) super.clone();
    d.buffer = buffer.clone();
    return d;
  }
}
