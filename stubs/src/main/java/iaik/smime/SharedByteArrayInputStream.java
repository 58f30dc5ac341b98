// Stand-in for the crypto library's iaik.smime.SharedByteArrayInputStream: JavaMail's shared in-memory stream.
package iaik.smime;

public class SharedByteArrayInputStream extends javax.mail.util.SharedByteArrayInputStream {
  public SharedByteArrayInputStream(byte[] buf) { super(buf); }
  public SharedByteArrayInputStream(byte[] buf, int offset, int length) { super(buf, offset, length); }
}
