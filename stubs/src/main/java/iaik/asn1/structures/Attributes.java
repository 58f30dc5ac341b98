// Stand-in for the crypto library's iaik.asn1.structures.Attributes: a SET OF Attribute.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Attributes implements ASN1Type {
  protected Vector attributes_ = new Vector();

  public Attributes() { }
  public Attributes(Attribute[] attributes) { addAttributes(attributes); }

  public void addAttribute(Attribute a) { addAttribute(a, true); }
  /** Adds a; with append false it replaces the attributes of the same type. */
  public void addAttribute(Attribute a, boolean append) {
    if (!append) removeAttributes(a.getType());
    attributes_.addElement(a);
  }
  public void addAttributes(Attribute[] a) { if (a != null) for (Attribute x : a) attributes_.addElement(x); }
  public void insertAttributeAt(Attribute a, int index) { attributes_.insertElementAt(a, index); }
  public void clearAll() { attributes_.removeAllElements(); }
  public int size() { return attributes_.size(); }

  public Attribute getAttribute(ObjectID type) {
    Attribute[] a = getAttributes(type);
    return a.length == 0 ? null : a[0];
  }
  public Attribute[] getAttributes() { return (Attribute[]) attributes_.toArray(new Attribute[0]); }
  public Attribute[] getAttributes(ObjectID type) {
    List<Attribute> l = new ArrayList<Attribute>();
    for (Object a : attributes_) if (((Attribute) a).getType().equals(type)) l.add((Attribute) a);
    return l.toArray(new Attribute[0]);
  }
  public Attribute[] toArray() { return getAttributes(); }

  /** Removes the first attribute of the type and returns it (null if none). */
  public Attribute removeAttribute(ObjectID type) {
    Attribute a = getAttribute(type);
    if (a != null) attributes_.removeElement(a);
    return a;
  }
  public boolean removeAttribute(Attribute a) { return attributes_.removeElement(a); }
  public Attribute[] removeAttributes(ObjectID type) {
    Attribute[] a = getAttributes(type);
    for (Attribute x : a) attributes_.removeElement(x);
    return a;
  }
  public boolean removeAttributes(Attribute a) {
    boolean found = false;
    while (attributes_.removeElement(a)) found = true;
    return found;
  }

  public void decode(ASN1Object obj) throws CodingException {
    attributes_ = new Vector();
    for (int i = 0; i < obj.countComponents(); i++) attributes_.addElement(new Attribute(obj.getComponentAt(i)));
  }
  public ASN1Object toASN1Object() throws CodingException {
    SET s = new SET(true);
    for (Object a : attributes_) s.addComponent(((Attribute) a).toASN1Object());
    return s;
  }
  public String toString() { return attributes_.toString(); }
}
