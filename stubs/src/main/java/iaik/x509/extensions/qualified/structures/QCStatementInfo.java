// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.QCStatementInfo: base of the statementInfo of a QCStatement.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class QCStatementInfo {
  public abstract ObjectID getStatementID();
  public abstract void decode(ASN1Object obj) throws CodingException;
  public abstract ASN1Object toASN1Object() throws CodingException;
}
