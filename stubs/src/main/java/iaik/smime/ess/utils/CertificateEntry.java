// Stand-in for the crypto library's iaik.smime.ess.utils.CertificateEntry: a certificate with its alias.
package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

public class CertificateEntry {
  private final X509Certificate certificate;
  private final String alias;

  public CertificateEntry(X509Certificate certificate, String alias) { this.certificate = certificate; this.alias = alias; }

  public X509Certificate getCertificate() { return certificate; }
  public String getAlias() { return alias; }
}
