// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance: the ETSI QcCompliance statement (no info).
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

public class QcEuCompliance extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("0.4.0.1862.1.1", "QcEuCompliance");

  public ObjectID getStatementID() { return statementID; }
  public void decode(ASN1Object obj) { }
  public ASN1Object toASN1Object() { return null; }
  public String toString() { return "QcCompliance"; }
}
