// Stand-in for the crypto library's iaik.pkcs.pkcs12.CertificateBag: a certificate of a PKCS#12 file, with its friendly name and local key id.
package iaik.pkcs.pkcs12;

import iaik.x509.X509Certificate;

public class CertificateBag {
  private final X509Certificate cert;
  private final String friendlyName;

  public CertificateBag(X509Certificate cert) { this(cert, null, null); }
  /**
   * localKeyID is dropped; the library's bag keeps it.
   */
  public CertificateBag(X509Certificate cert, String friendlyName, byte[] localKeyID) {
    this.cert = cert;
    this.friendlyName = friendlyName;
  }

  public X509Certificate getCertificate() { return cert; }
  public String getFriendlyName() { return friendlyName; }

  public static X509Certificate[] getCertificates(CertificateBag[] bags) {
    X509Certificate[] c = new X509Certificate[bags == null ? 0 : bags.length];
    for (int i = 0; i < c.length; i++) c[i] = bags[i].cert;
    return c;
  }
}
