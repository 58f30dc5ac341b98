// Stand-in for the crypto library's iaik.utils.CryptoUtils: byte block helpers (compare, wipe, xor).
package iaik.utils;

import java.security.MessageDigest;

public final class CryptoUtils {
  private CryptoUtils() { }

  /** Compares in constant time; two nulls are equal. */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == null || b == null) return a == b;
    return MessageDigest.isEqual(a, b);
  }
  public static boolean equalsBlock(byte[] a, int aOff, byte[] b, int bOff, int len) {
    if (a == null || b == null || aOff + len > a.length || bOff + len > b.length) return false;
    int d = 0;
    for (int i = 0; i < len; i++) d |= a[aOff + i] ^ b[bOff + i];
    return d == 0;
  }
  public static void zeroBlock(byte[] b) { if (b != null) java.util.Arrays.fill(b, (byte) 0); }
  public static void zeroBlock(int[] b) { if (b != null) java.util.Arrays.fill(b, 0); }
  /** out[outOff+i] = a[aOff+i] ^ b[bOff+i] for i < len. */
  public static void xorBlock(byte[] a, int aOff, byte[] b, int bOff, byte[] out, int outOff, int len) {
    for (int i = 0; i < len; i++) out[outOff + i] = (byte) (a[aOff + i] ^ b[bOff + i]);
  }
}
