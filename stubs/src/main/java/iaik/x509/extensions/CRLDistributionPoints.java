// Stand-in for the crypto library's iaik.x509.extensions.CRLDistributionPoints: the CRLDistributionPoints extension.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import java.util.Enumeration;
import java.util.Vector;

public class CRLDistributionPoints extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.31", "CRLDistributionPoints");
  private final Vector<DistributionPoint> points = new Vector<>();

  public ObjectID getObjectID() { return oid; }
  public Enumeration<DistributionPoint> getDistributionPoints() { return points.elements(); }

  public void init(ASN1Object obj) throws X509ExtensionException {
    try {
      points.clear();
      for (int i = 0; i < obj.countComponents(); i++) points.add(new DistributionPoint(obj.getComponentAt(i)));
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE s = new SEQUENCE();
    try {
      for (DistributionPoint p : points) s.addComponent(p.toASN1Object());
    } catch (CodingException e) {
      throw new X509ExtensionException(e.getMessage());
    }
    return s;
  }

  public String toString() { return points.toString(); }
}
