// Stand-in for the crypto library's iaik.cms.InputStreamHashEngineImpl: a JCA MessageDigest over a DigestInputStream.
package iaik.cms;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class InputStreamHashEngineImpl implements InputStreamHashEngine {
  private final DigestInputStream in;

  public InputStreamHashEngineImpl(InputStream in, MessageDigest md) { this.in = in == null ? null : new DigestInputStream(in, md); md.reset(); }

  public InputStream getInputStream() { return in; }
  public byte[] getHash() { return in.getMessageDigest().digest(); }
}
