// Stand-in for the crypto library's iaik.asn1.structures.RDN: a RelativeDistinguishedName (SET OF AVA).
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.List;

public class RDN implements ASN1Type {
  private final List<AVA> avas = new ArrayList<AVA>();

  public RDN() { }
  public RDN(ASN1Object obj) throws CodingException { decode(obj); }

  public java.util.Enumeration elements() { return java.util.Collections.enumeration(avas); }
  public AVA[] getAVAs() { return avas.toArray(new AVA[0]); }

  public void decode(ASN1Object obj) throws CodingException {
    avas.clear();
    for (int i = 0; i < obj.countComponents(); i++) avas.add(new AVA(obj.getComponentAt(i)));
  }
  public ASN1Object toASN1Object() {
    SET s = new SET(true);
    for (AVA a : avas) s.addComponent(a.toASN1Object());
    return s;
  }
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (AVA a : avas) sb.append(sb.length() > 0 ? "+" : "").append(a);
    return sb.toString();
  }
}
