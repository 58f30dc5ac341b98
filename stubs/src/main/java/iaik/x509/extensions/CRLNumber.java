// Stand-in for the crypto library's iaik.x509.extensions.CRLNumber: the CRLNumber CRL extension (an INTEGER).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import java.math.BigInteger;

public class CRLNumber extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.20", "CRLNumber");
  private BigInteger number;

  public CRLNumber() { }

  public ObjectID getObjectID() { return oid; }
  public BigInteger getCRLNumber() { return number; }
  public void init(ASN1Object obj) { number = (BigInteger) obj.getValue(); }
  public ASN1Object toASN1Object() { return new INTEGER(number); }
  public String toString() { return String.valueOf(number); }
}
