// Stand-in for the crypto library's iaik.utils.Base64InputStream: decodes Base64 text read from the wrapped stream (JDK MIME decoder).
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class Base64InputStream extends FilterInputStream {
  /** ignoreInvalidCharacters: characters outside the Base64 alphabet (line breaks) are skipped. */
  public Base64InputStream(InputStream in, boolean ignoreInvalidCharacters) { super(Base64.getMimeDecoder().wrap(in)); }
}
