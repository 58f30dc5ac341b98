// Stand-in for the crypto library's iaik.smime.ess.utils.KeyDatabaseException: a key could not be taken from a key database.
package iaik.smime.ess.utils;

public class KeyDatabaseException extends Exception {
  public KeyDatabaseException(String msg) { super(msg); }
}
