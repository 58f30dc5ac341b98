// Stand-in for the crypto library's iaik.asn1.ASN1Object: base of the ASN.1 object model; DER/BER writing, decoding via BouncyCastle (see DerCoder).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ASN1Object implements Cloneable {
  protected ASN asnType;
  protected boolean constructed;
  protected boolean indefinite_length;

  protected ASN1Object() { }

  public ASN getAsnType() { return asnType; }
  public boolean isA(ASN type) { return asnType != null && asnType.equals(type); }
  public boolean isConstructed() { return constructed; }
  public abstract Object getValue();
  public abstract void setValue(Object value);

  public int countComponents() { return 0; }
  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }
  public void addComponent(ASN1Object component) { throw new UnsupportedOperationException(asnType + " has no components"); }
  public void addComponent(ASN1Object component, int index) { throw new UnsupportedOperationException(asnType + " has no components"); }
  public void setIndefiniteLength(boolean indefinite) { indefinite_length = indefinite; }
  public boolean indefiniteLength() { return indefinite_length; }

  /** The contents octets of a primitive (definite length) encoding. */
  abstract byte[] contents() throws IOException;

  /** Writes this object's encoding (DER unless indefinite length was asked for) to os. */
  void encode(OutputStream os) throws IOException {
    writeTLV(os, (constructed ? 0x20 : 0) | asnType.getTagClass(), asnType.getTag(), contents());
  }

  /** Writes the contents octets only (used under an implicit [n] tag). */
  void encodeContents(OutputStream os) throws IOException { os.write(contents()); }

  byte[] encoded() throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    encode(bo);
    return bo.toByteArray();
  }

  static void writeIdentifier(OutputStream os, int flags, int tag) throws IOException {
    if (tag < 31) { os.write(flags | tag); return; }
    os.write(flags | 0x1f);
    int shift = 28;
    while (shift > 0 && (tag >>> shift) == 0) shift -= 7;
    for (; shift > 0; shift -= 7) os.write(0x80 | ((tag >>> shift) & 0x7f));
    os.write(tag & 0x7f);
  }

  static void writeLength(OutputStream os, int len) throws IOException {
    if (len < 0x80) { os.write(len); return; }
    int n = 1;
    while (n < 4 && (len >>> (8 * n)) != 0) n++;
    os.write(0x80 | n);
    for (int i = n - 1; i >= 0; i--) os.write(len >>> (8 * i));
  }

  static void writeTLV(OutputStream os, int flags, int tag, byte[] content) throws IOException {
    writeIdentifier(os, flags, tag);
    writeLength(os, content.length);
    os.write(content);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() { return asnType + ": " + getValue(); }
}
