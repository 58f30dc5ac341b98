// Stand-in for the crypto library's iaik.utils.KeyAndCertificate: a private key with its certificate chain.
package iaik.utils;

import java.security.PrivateKey;

public class KeyAndCertificate {
  private final PrivateKey key;
  private final iaik.x509.X509Certificate[] chain;

  public KeyAndCertificate(PrivateKey key, iaik.x509.X509Certificate[] chain) { this.key = key; this.chain = chain; }

  public PrivateKey getPrivateKey() { return key; }
  public iaik.x509.X509Certificate[] getCertificateChain() { return chain; }
}
