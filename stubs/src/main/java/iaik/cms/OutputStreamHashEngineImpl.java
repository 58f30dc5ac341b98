// Stand-in for the crypto library's iaik.cms.OutputStreamHashEngineImpl: a JCA MessageDigest over a DigestOutputStream.
package iaik.cms;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public class OutputStreamHashEngineImpl implements OutputStreamHashEngine {
  private final DigestOutputStream out;

  public OutputStreamHashEngineImpl(OutputStream out, MessageDigest md) { md.reset(); this.out = new DigestOutputStream(out, md); }

  public OutputStream getOutputStream() { return out; }
  public byte[] getHash() { return out.getMessageDigest().digest(); }
}
