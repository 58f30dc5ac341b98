// Stand-in for the crypto library's iaik.cms.CertificateIdentifier: a key identifier that names a certificate.
package iaik.cms;

import iaik.x509.X509Certificate;

public interface CertificateIdentifier extends KeyIdentifier {
  boolean identifiesCert(X509Certificate cert);
}
