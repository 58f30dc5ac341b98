// Stand-in for the crypto library's iaik.asn1.ASN1String: base of the ASN.1 character string types.
package iaik.asn1;

import java.nio.charset.Charset;

public abstract class ASN1String extends ASN1Object {
  /** A String, or the contents octets when a subclass stores them itself. */
  protected Object value;
  private final Charset charset;

  protected ASN1String(ASN type, String charset, String value) {
    asnType = type;
    this.charset = Charset.forName(charset);
    this.value = value;
  }

  public Object getValue() { return toString(); }
  public void setValue(Object v) { value = (String) v; }
  byte[] contents() { return value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(charset); }
  void decodeContents(byte[] c) { value = new String(c, charset); }
  public String toString() { return value instanceof byte[] ? new String((byte[]) value, charset) : (String) value; }
}
