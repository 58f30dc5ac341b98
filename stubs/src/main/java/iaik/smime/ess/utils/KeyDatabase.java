// Stand-in for the crypto library's iaik.smime.ess.utils.KeyDatabase: where the decryption key for a recipient identifier is found.
package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;
import java.security.Key;

public interface KeyDatabase {
  Key getKey(KeyIdentifier keyId) throws KeyDatabaseException;
}
