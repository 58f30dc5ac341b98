// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.QCSyntaxV2: the QCSyntaxV2 statement (SemanticsInformation, kept as read).
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class QCSyntaxV2 extends QCStatementInfo {
  public static final ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.2", "QCSyntaxV2");
  private ASN1Object semanticsInformation;

  public ObjectID getStatementID() { return statementID; }
  public void decode(ASN1Object obj) { semanticsInformation = obj; }
  public ASN1Object toASN1Object() { return semanticsInformation; }
  public String toString() { return String.valueOf(semanticsInformation); }
}
