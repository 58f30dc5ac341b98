// Stand-in for the crypto library's iaik.tsp.PKIFreeText: SEQUENCE SIZE (1..MAX) OF UTF8String.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import java.util.ArrayList;
import java.util.List;

public class PKIFreeText {
  private final List<String> texts = new ArrayList<String>();

  public PKIFreeText(String text) { texts.add(text); }
  public PKIFreeText(ASN1Object obj) throws CodingException {
    if (!(obj instanceof SEQUENCE)) throw new CodingException("PKIFreeText is no SEQUENCE");
    for (int i = 0; i < obj.countComponents(); i++) texts.add(String.valueOf(obj.getComponentAt(i).getValue()));
  }

  public int getSize() { return texts.size(); }
  public String getStringAt(int index) { return texts.get(index); }

  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (String t : texts) seq.addComponent(new UTF8String(t));
    return seq;
  }
  public String toString() { return String.join("\n", texts); }
}
