// Stand-in for the crypto library's iaik.tsp.PKIStatus: the PKIStatus INTEGER of RFC 3161 2.4.2.
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import java.math.BigInteger;

public class PKIStatus {
  public static final int GRANTED = 0;
  public static final int GRANTED_WITH_MODS = 1;
  public static final int REJECTION = 2;
  public static final int WAITING = 3;
  public static final int REVOCATION_WARNING = 4;
  public static final int REVOCATION_NOTIFICATION = 5;
  private static final String[] NAMES = { "granted", "grantedWithMods", "rejection", "waiting", "revocationWarning", "revocationNotification" };

  private int status;

  public PKIStatus(int status) { this.status = status; }
  public PKIStatus(ASN1Object obj) throws CodingException {
    if (!(obj instanceof INTEGER)) throw new CodingException("PKIStatus is no INTEGER");
    status = ((BigInteger) obj.getValue()).intValue();
  }

  public int getStatus() { return status; }
  public ASN1Object toASN1Object() { return new INTEGER(status); }
  public String toString() { return status >= 0 && status < NAMES.length ? NAMES[status] : "unknown status " + status; }
}
