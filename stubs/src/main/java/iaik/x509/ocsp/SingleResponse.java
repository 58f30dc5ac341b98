// Stand-in for the crypto library's iaik.x509.ocsp.SingleResponse: the answer of an OCSP response for one certificate.
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

public class SingleResponse {
  private final org.bouncycastle.asn1.ocsp.SingleResponse r;

  SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse r) { this.r = r; }

  public CertID getCertID() { return new CertID(r.getCertID()); }
  public ReqCert getReqCert() { return new ReqCert(ReqCert.CERT_ID, getCertID()); }
  public CertStatus getCertStatus() { return new CertStatus(r.getCertStatus()); }
  public Date getThisUpdate() { return date(r.getThisUpdate()); }
  public Date getNextUpdate() { return date(r.getNextUpdate()); }

  static Date date(org.bouncycastle.asn1.DERGeneralizedTime t) {
    try {
      return t == null ? null : t.getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String toString() { return getCertID() + ": " + getCertStatus() + ", thisUpdate " + getThisUpdate(); }
}
