// Stand-in for the crypto library's iaik.smime.ess.utils.KeyEntry: a private key with its certificate chain and alias.
package iaik.smime.ess.utils;

import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;
import java.security.PrivateKey;

public class KeyEntry {
  private final PrivateKey key;
  private final X509Certificate[] chain;
  private final String alias;

  public KeyEntry(PrivateKey key, X509Certificate[] chain, String alias) { this.key = key; this.chain = chain; this.alias = alias; }

  public PrivateKey getPrivateKey() { return key; }
  public X509Certificate[] getCertificateChain() { return chain; }
  public String getAlias() { return alias; }
  public KeyAndCertificate getKeyAndCertificate() { return new KeyAndCertificate(key, chain); }
}
