// Stand-in for the crypto library's iaik.x509.ocsp.OCSPException: an OCSP structure could not be processed.
package iaik.x509.ocsp;

public class OCSPException extends Exception {
  public OCSPException(String msg) { super(msg); }
}
