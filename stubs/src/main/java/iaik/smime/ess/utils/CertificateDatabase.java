// Stand-in for the crypto library's iaik.smime.ess.utils.CertificateDatabase: where a signer's certificate is found.
package iaik.smime.ess.utils;

import iaik.cms.CertificateIdentifier;
import iaik.x509.X509Certificate;

public interface CertificateDatabase {
  X509Certificate getCertificate(CertificateIdentifier certId) throws CertificateDatabaseException;
}
