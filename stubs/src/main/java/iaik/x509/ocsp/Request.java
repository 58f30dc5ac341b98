// Stand-in for the crypto library's iaik.x509.ocsp.Request: one entry of an OCSP request's list.
package iaik.x509.ocsp;

public class Request {
  private final ReqCert reqCert;

  public Request(ReqCert reqCert) { this.reqCert = reqCert; }
  public ReqCert getReqCert() { return reqCert; }
}
