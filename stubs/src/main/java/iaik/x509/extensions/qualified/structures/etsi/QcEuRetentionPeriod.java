// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod: the ETSI QcRetentionPeriod statement (years).
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;
import java.math.BigInteger;

public class QcEuRetentionPeriod extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.3", "QcEuRetentionPeriod");
  private int years;

  public ObjectID getStatementID() { return statementID; }
  public void decode(ASN1Object obj) { years = ((BigInteger) obj.getValue()).intValue(); }
  public ASN1Object toASN1Object() { return new INTEGER(years); }
  public String toString() { return years + " years"; }
}
