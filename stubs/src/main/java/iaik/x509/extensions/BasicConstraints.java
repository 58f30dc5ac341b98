// Stand-in for the crypto library's iaik.x509.extensions.BasicConstraints: the BasicConstraints extension.
package iaik.x509.extensions;

import iaik.asn1.*;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.math.BigInteger;

public class BasicConstraints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");
  private boolean ca;
  private int pathLen = -1;

  public BasicConstraints() { }

  public ObjectID getObjectID() { return oid; }
  public boolean ca() { return ca; }
  /** The path length constraint, -1 if none. */
  public int getPathLenConstraint() { return pathLen; }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      for (int i = 0; i < obj.countComponents(); i++) {
        ASN1Object c = obj.getComponentAt(i);
        if (c instanceof BOOLEAN) ca = (Boolean) c.getValue();
        else pathLen = ((BigInteger) c.getValue()).intValue();
      }
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    if (ca) s.addComponent(new BOOLEAN(true));
    if (pathLen >= 0) s.addComponent(new INTEGER(pathLen));
    return s;
  }

  public String toString() { return "ca=" + ca + (pathLen >= 0 ? ", pathLen=" + pathLen : ""); }
}
