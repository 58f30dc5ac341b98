// Stand-in for the crypto library's iaik.x509.ocsp.ReqCert: how an OCSP request names the certificate (here by CertID; other kinds are kept as given).
package iaik.x509.ocsp;

public class ReqCert {
  public static final int CERT_ID = 0, ISSUER_SERIAL = 1, PK_CERT = 2, NAME = 3, CERT_HASH = 4;
  private final int type;
  private final Object value;

  public ReqCert(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public int getType() { return type; }
  public Object getReqCert() { return value; }
  public String toString() { return String.valueOf(value); }
}
