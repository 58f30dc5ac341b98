// Stand-in for the crypto library's iaik.smime.ess.MLExpansionHistory: the mlExpansionHistory attribute, SEQUENCE OF MLData (RFC 2634 4.2.1).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.util.ArrayList;
import java.util.List;

public class MLExpansionHistory extends ESSAttributeValue {
  public static final ObjectID oid = ObjectID.mlExpandHistory;
  private final List<MLData> mlData = new ArrayList<MLData>();

  public MLExpansionHistory() { }
  public MLExpansionHistory(MLData data) { mlData.add(data); }
  public MLExpansionHistory(ASN1Object obj) throws CodingException { decode(obj); }

  public void addMLData(MLData data) { mlData.add(data); }
  public MLData getLastMLData() { return mlData.isEmpty() ? null : mlData.get(mlData.size() - 1); }
  public MLData[] getMLDataList() { return mlData.toArray(new MLData[0]); }
  public int countMLDataEntries() { return mlData.size(); }

  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException {
    mlData.clear();
    for (int i = 0; i < obj.countComponents(); i++) mlData.add(new MLData(obj.getComponentAt(i)));
  }
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    for (MLData d : mlData) seq.addComponent(d.toASN1Object());
    return seq;
  }
  public String toString() { return mlData.toString(); }
}
