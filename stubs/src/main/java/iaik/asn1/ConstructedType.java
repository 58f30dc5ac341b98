// Stand-in for the crypto library's iaik.asn1.ConstructedType: an ASN.1 object made of components (SEQUENCE, SET, [n]).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {
  protected List<ASN1Object> content = new ArrayList<ASN1Object>();
  private List<Object[]> listeners;

  protected ConstructedType() { constructed = true; }

  public void addComponent(ASN1Object c) { content.add(c); }
  public void addComponent(ASN1Object c, int index) { content.add(index, c); }
  public void setComponent(int index, ASN1Object c) { content.set(index, c); }
  public void removeComponent(int index) { content.remove(index); }
  public void removeComponent(ASN1Object c) { content.remove(c); }
  public int countComponents() { return content.size(); }
  public ASN1Object getComponentAt(int index) { return content.get(index); }
  public Enumeration getComponents() { return Collections.enumeration(new ArrayList<ASN1Object>(content)); }
  public Object getValue() { return content.toArray(new ASN1Object[0]); }
  public void setValue(Object value) {
    content.clear();
    for (ASN1Object o : (ASN1Object[]) value) content.add(o);
  }

  /**
   * Calls l.encodeCalled(this, id) while this object is encoded, right after the component at
   * index afterComponent is written; components the listener adds are written after it.
   */
  public void addEncodeListener(EncodeListener l, int id, int afterComponent) {
    if (listeners == null) listeners = new ArrayList<Object[]>();
    listeners.add(new Object[] { l, id, afterComponent });
  }

  private void fire(int index) throws IOException {
    if (listeners == null) return;
    for (Object[] l : listeners) {
      if ((Integer) l[2] != index) continue;
      try {
        ((EncodeListener) l[0]).encodeCalled(this, (Integer) l[1]);
      } catch (CodingException e) {
        throw new IOException("Encode listener failed: " + e.getMessage(), e);
      }
    }
  }

  /** The components' encodings, in the order they are written. */
  List<byte[]> componentEncodings() throws IOException {
    List<byte[]> l = new ArrayList<byte[]>();
    fire(-1);
    for (int i = 0; i < content.size(); i++) {
      l.add(content.get(i).encoded());
      fire(i);
    }
    return l;
  }

  byte[] contents() throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    for (byte[] b : componentEncodings()) bo.write(b);
    return bo.toByteArray();
  }

  void encode(OutputStream os) throws IOException {
    if (!indefinite_length) { super.encode(os); return; }
    writeIdentifier(os, 0x20 | asnType.getTagClass(), asnType.getTag());
    os.write(0x80);
    encodeContents(os);
    os.write(0);
    os.write(0);
  }

  void encodeContents(OutputStream os) throws IOException {
    if (!indefinite_length) { os.write(contents()); return; }
    fire(-1);
    for (int i = 0; i < content.size(); i++) {
      content.get(i).encode(os);
      fire(i);
    }
  }

  public Object clone() {
    ConstructedType c = (ConstructedType) super.clone();
    c.content = new ArrayList<ASN1Object>(content);
    c.listeners = null;
    return c;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(String.valueOf(asnType)).append(" {");
    for (ASN1Object o : content) sb.append("\n  ").append(String.valueOf(o).replace("\n", "\n  "));
    return sb.append("\n}").toString();
  }
}
