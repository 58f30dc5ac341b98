// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.QCStatement: one QCStatement and the registry of statementInfo classes.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;
import java.util.HashMap;
import java.util.Map;

public class QCStatement {
  private static final Map<ObjectID, Class<? extends QCStatementInfo>> registered = new HashMap<>();
  static {
    register(QCSyntaxV1.statementID, QCSyntaxV1.class);
    register(QCSyntaxV2.statementID, QCSyntaxV2.class);
    register(QcEuCompliance.statementID, QcEuCompliance.class);
    register(QcEuLimitValue.statementID, QcEuLimitValue.class);
    register(QcEuRetentionPeriod.statementID, QcEuRetentionPeriod.class);
  }
  private ObjectID statementID;
  private QCStatementInfo info;

  public QCStatement(ASN1Object obj) throws CodingException {
    statementID = (ObjectID) obj.getComponentAt(0);
    Class<? extends QCStatementInfo> c;
    synchronized (registered) { c = registered.get(statementID); }
    try {
      info = c == null ? new UnknownQCStatementInfo(statementID) : c.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new CodingException("Cannot create statement info for " + statementID.getID() + ": " + e);
    }
    if (obj.countComponents() > 1) info.decode(obj.getComponentAt(1));
  }

  public static void register(ObjectID statementID, Class<? extends QCStatementInfo> cls) {
    synchronized (registered) { registered.put(statementID, cls); }
  }

  public ObjectID getStatementID() { return statementID; }
  public QCStatementInfo getStatementInfo() { return info; }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(statementID);
    ASN1Object v = info == null ? null : info.toASN1Object();
    if (v != null) s.addComponent(v);
    return s;
  }

  public String toString() { return statementID.getName() + (info == null ? "" : ": " + info); }
}
