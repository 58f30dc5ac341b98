// Stand-in for the crypto library's iaik.x509.ocsp.CertStatus: the status of one certificate in an OCSP response.
package iaik.x509.ocsp;

public class CertStatus {
  public static final int GOOD = 0, REVOKED = 1, UNKNOWN = 2;
  private final int status;
  private final RevokedInfo revokedInfo;

  CertStatus(org.bouncycastle.asn1.ocsp.CertStatus s) {
    status = s.getTagNo();
    revokedInfo = status == REVOKED ? new RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(s.getStatus())) : null;
  }

  public int getCertStatus() { return status; }
  public RevokedInfo getRevokedInfo() { return revokedInfo; }
  public String toString() { return (status == GOOD ? "good" : status == REVOKED ? "revoked" : "unknown") + (revokedInfo == null ? "" : " (" + revokedInfo + ")"); }
}
