// Stand-in for the crypto library's iaik.smime.ess.utils.CertificateDatabaseException: a certificate could not be taken from a certificate database.
package iaik.smime.ess.utils;

public class CertificateDatabaseException extends Exception {
  public CertificateDatabaseException(String msg) { super(msg); }
}
