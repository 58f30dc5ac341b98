// Stand-in for the crypto library's iaik.utils.CriticalObject: wipes sensitive buffers.
package iaik.utils;

public final class CriticalObject {
  private CriticalObject() { }

  public static void destroy(byte[] b) { if (b != null) java.util.Arrays.fill(b, (byte) 0); }
  public static void destroy(char[] c) { if (c != null) java.util.Arrays.fill(c, '\0'); }
  public static void destroy(int[] i) { if (i != null) java.util.Arrays.fill(i, 0); }
}
