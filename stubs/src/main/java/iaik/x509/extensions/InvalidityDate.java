// Stand-in for the crypto library's iaik.x509.extensions.InvalidityDate: the InvalidityDate CRL entry extension (GeneralizedTime).
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import java.util.Date;

public class InvalidityDate extends V3Extension {
  public static final ObjectID oid = new ObjectID("2.5.29.24", "InvalidityDate");
  private Date date;

  public InvalidityDate() { }

  public ObjectID getObjectID() { return oid; }
  public void init(ASN1Object obj) { date = ((GeneralizedTime) obj).getDate(); }
  public ASN1Object toASN1Object() { return new GeneralizedTime(date); }
  public String toString() { return String.valueOf(date); }
}
