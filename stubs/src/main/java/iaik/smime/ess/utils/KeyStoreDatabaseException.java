// Stand-in for the crypto library's iaik.smime.ess.utils.KeyStoreDatabaseException: error of the key-store backed key database.
package iaik.smime.ess.utils;

public class KeyStoreDatabaseException extends KeyDatabaseException {
  public KeyStoreDatabaseException(String msg) { super(msg); }
}
