// Stand-in for the crypto library's iaik.x509.extensions.qualified.QCStatements: the QCStatements extension.
package iaik.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.qualified.structures.QCStatement;

public class QCStatements extends V3Extension {
  public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.1.3", "QCStatements");
  private QCStatement[] statements = new QCStatement[0];

  public QCStatements() { }

  public ObjectID getObjectID() { return oid; }
  public QCStatement[] getQCStatements() { return statements; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      statements = new QCStatement[obj.countComponents()];
      for (int i = 0; i < statements.length; i++) statements[i] = new QCStatement(obj.getComponentAt(i));
    } catch (CodingException | ClassCastException e) {
      throw new X509ExtensionException(e.toString());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE s = new SEQUENCE();
    try {
      for (QCStatement q : statements) s.addComponent(q.toASN1Object());
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return s;
  }

  public String toString() { return java.util.Arrays.toString(statements); }
}
