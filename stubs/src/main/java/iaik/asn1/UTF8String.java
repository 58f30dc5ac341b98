// Stand-in for the crypto library's iaik.asn1.UTF8String: the ASN.1 UTF8String (UTF-8 contents).
package iaik.asn1;

public class UTF8String extends ASN1String {
  public UTF8String() { this(""); }
  public UTF8String(String value) { super(ASN.UTF8String, "UTF-8", value); }

  public static String getStringFromUTF8Encoding(byte[] utf8) { return new String(utf8, java.nio.charset.StandardCharsets.UTF_8); }
  public static byte[] getUTF8EncodingFromCharArray(char[] chars) {
    java.nio.ByteBuffer b = java.nio.charset.StandardCharsets.UTF_8.encode(java.nio.CharBuffer.wrap(chars));
    byte[] r = new byte[b.remaining()];
    b.get(r);
    return r;
  }
}
