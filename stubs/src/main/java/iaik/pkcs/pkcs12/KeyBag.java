// Stand-in for the crypto library's iaik.pkcs.pkcs12.KeyBag: a private key of a PKCS#12 file, with its friendly name and local key id.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {
  private final PrivateKey key;
  private final String friendlyName;

  public KeyBag(PrivateKey key) { this(key, null, null); }
  /**
   * localKeyID is dropped; the library's bag keeps it.
   */
  public KeyBag(PrivateKey key, String friendlyName, byte[] localKeyID) {
    this.key = key;
    this.friendlyName = friendlyName;
  }

  public PrivateKey getPrivateKey() { return key; }
  public String getFriendlyName() { return friendlyName; }
}
