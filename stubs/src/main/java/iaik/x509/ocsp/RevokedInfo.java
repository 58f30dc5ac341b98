// Stand-in for the crypto library's iaik.x509.ocsp.RevokedInfo: revocation time and reason of a revoked certificate in an OCSP response.
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

public class RevokedInfo {
  private final Date time;
  private final int reason;

  RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo r) {
    try {
      time = r.getRevocationTime().getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
    reason = r.getRevocationReason() == null ? -1 : r.getRevocationReason().getValue().intValue();
  }

  public Date getRevocationTime() { return time; }
  public String toString() { return "revoked at " + time + (reason < 0 ? "" : ", reason " + reason); }
}
