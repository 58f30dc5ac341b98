// Stand-in for the crypto library's iaik.asn1.structures.GeneralNames: SEQUENCE OF GeneralName.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.Enumeration;
import java.util.Vector;

public class GeneralNames implements ASN1Type {
  private Vector<GeneralName> names = new Vector<GeneralName>();

  public GeneralNames() { }
  public GeneralNames(GeneralName name) { names.add(name); }
  public GeneralNames(ASN1Object obj) throws CodingException { decode(obj); }

  public void addName(GeneralName name) { names.add(name); }
  public Enumeration getNames() { return names.elements(); }
  public GeneralName[] getNames(int type) {
    java.util.List<GeneralName> l = new java.util.ArrayList<GeneralName>();
    for (GeneralName n : names) if (n.getType() == type) l.add(n);
    return l.toArray(new GeneralName[0]);
  }
  public int size() { return names.size(); }

  public void decode(ASN1Object obj) throws CodingException {
    names = new Vector<GeneralName>();
    for (int i = 0; i < obj.countComponents(); i++) names.add(new GeneralName(obj.getComponentAt(i)));
  }
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    for (GeneralName n : names) s.addComponent(n.toASN1Object());
    return s;
  }
  public boolean equals(Object o) { return o instanceof GeneralNames && names.equals(((GeneralNames) o).names); }
  public int hashCode() { return names.hashCode(); }
  public String toString() { return names.toString(); }
}
