// Stand-in for the crypto library's iaik.x509.extensions.qualified.structures.UnknownQCStatementInfo: a statementInfo of a type with no registered class, kept as read.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.util.Arrays;

public class UnknownQCStatementInfo extends QCStatementInfo {
  private final ObjectID statementID;
  private ASN1Object info;

  public UnknownQCStatementInfo(ObjectID statementID) { this.statementID = statementID; }

  public ObjectID getStatementID() { return statementID; }
  public void decode(ASN1Object obj) { info = obj; }
  public ASN1Object toASN1Object() { return info; }
  public boolean equals(Object o) { return o instanceof UnknownQCStatementInfo && hashCode() == o.hashCode(); }
  public int hashCode() { return statementID.hashCode() * 31 + (info == null ? 0 : Arrays.hashCode(DerCoder.encode(info))); }
  public String toString() { return String.valueOf(info); }
}
