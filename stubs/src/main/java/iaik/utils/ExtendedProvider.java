// Stand-in for the crypto library's iaik.utils.ExtendedProvider: a JCA Provider base.
package iaik.utils;

import java.security.Provider;

public abstract class ExtendedProvider extends Provider {
  protected ExtendedProvider(String name, double version, String info) { super(name, version, info); }

  /** Registers an entry ("Type.Algorithm" or "Alg.Alias.Type.Name" to class or algorithm name). */
  protected void puta(String key, String value) { put(key, value); }
  /** Registers the entry only if condition holds. */
  protected void putc(String key, String value, boolean condition) { if (condition) put(key, value); }
}
