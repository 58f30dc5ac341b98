// Stand-in for the crypto library's iaik.asn1.CON_SPEC: a context specific [n] tag, explicit or implicit.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CON_SPEC extends ConstructedType {
  private boolean implicit;

  public CON_SPEC(int tag, ASN1Object value) { this(tag, value, false); }

  public CON_SPEC(int tag, ASN1Object value, boolean implicitlyTagged) {
    asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC);
    implicit = implicitlyTagged;
    if (value != null) content.add(value);
  }

  public boolean isA(ASN type) {
    return type.getTagClass() == ASN.CONTEXT_SPECIFIC && (type.getTag() < 0 || type.getTag() == asnType.getTag());
  }

  public boolean isImplicitlyTagged() { return implicit; }

  public Object getValue() { return content.isEmpty() ? null : content.get(0); }

  public void setValue(Object value) {
    content.clear();
    if (value != null) content.add((ASN1Object) value);
  }

  /**
   * Reads the tagged contents as an implicitly tagged value of the given universal type
   * (the decoder cannot tell implicit from explicit tagging) and returns it.
   */
  public ASN1Object forceImplicitlyTagged(ASN type) throws CodingException {
    ASN1Object v = (ASN1Object) getValue();
    if (v == null || (implicit && v.isA(type))) { implicit = true; return v; }
    try {
      byte[] inner;
      boolean cons;
      if (implicit) { inner = v.contents(); cons = v.isConstructed(); }
      else { inner = contents(); cons = true; }
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      writeTLV(bo, cons ? 0x20 : 0, type.getTag(), inner);
      v = DerCoder.decode(bo.toByteArray());
    } catch (IOException e) {
      throw new CodingException("Cannot read [" + asnType.getTag() + "] as " + type + ": " + e.getMessage(), e);
    }
    setValue(v);
    implicit = true;
    return v;
  }

  byte[] contents() throws IOException {
    ASN1Object v = (ASN1Object) getValue();
    if (v == null) return new byte[0];
    if (!implicit) return v.encoded();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    v.encodeContents(bo);
    return bo.toByteArray();
  }

  void encode(OutputStream os) throws IOException {
    ASN1Object v = (ASN1Object) getValue();
    boolean cons = v == null || !implicit || v.isConstructed();
    if (!indefinite_length && (v == null || !v.indefinite_length)) {
      writeTLV(os, ASN.CONTEXT_SPECIFIC | (cons ? 0x20 : 0), asnType.getTag(), contents());
      return;
    }
    writeIdentifier(os, ASN.CONTEXT_SPECIFIC | 0x20, asnType.getTag());
    os.write(0x80);
    if (implicit) v.encodeContents(os); else v.encode(os);
    os.write(0);
    os.write(0);
  }

  public String toString() { return "[" + asnType.getTag() + "]" + (implicit ? " IMPLICIT " : " ") + getValue(); }
}
