// Stand-in for the crypto library's iaik.asn1.OCTET_STRING: an OCTET STRING from bytes or a stream (streamed as BER chunks of blockSize).
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OCTET_STRING extends ASN1Object {
  private byte[] value;
  private InputStream stream;
  private int blockSize;

  public OCTET_STRING() { asnType = ASN.OCTET_STRING; value = new byte[0]; }
  public OCTET_STRING(byte[] value) { this(); this.value = value; }
  public OCTET_STRING(byte[] value, int blockSize) { this(new ByteArrayInputStream(value), blockSize); this.value = value; }
  public OCTET_STRING(InputStream in, int blockSize) {
    this();
    value = null;
    stream = in;
    this.blockSize = blockSize;
    indefinite_length = blockSize > 0;
  }

  public Object getValue() {
    if (value == null) {
      try {
        value = stream.readAllBytes();
      } catch (IOException e) {
        throw new RuntimeException("Cannot read OCTET STRING stream: " + e.getMessage(), e);
      }
      stream = null;
    }
    return value;
  }
  public void setValue(Object v) { value = (byte[]) v; stream = null; }
  public byte[] getWholeValue() throws IOException { return (byte[]) getValue(); }
  public InputStream getInputStream() { return value != null ? new ByteArrayInputStream(value) : stream; }
  public int getBlockSize() { return blockSize; }
  public void setBlockSize(int blockSize) { this.blockSize = blockSize; indefinite_length = blockSize > 0; }

  byte[] contents() { return (byte[]) getValue(); }

  void encode(OutputStream os) throws IOException {
    if (!indefinite_length || blockSize <= 0) { constructed = false; super.encode(os); return; }
    os.write(0x24);
    os.write(0x80);
    encodeContents(os);
    os.write(0);
    os.write(0);
  }

  void encodeContents(OutputStream os) throws IOException {
    if (!indefinite_length || blockSize <= 0) { super.encodeContents(os); return; }
    InputStream in = getInputStream();
    byte[] buf = new byte[blockSize];
    for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
      os.write(0x04);
      writeLength(os, n);
      os.write(buf, 0, n);
    }
  }

  public boolean isConstructed() { return indefinite_length && blockSize > 0; }
  /** With details, the first bytes in hex. */
  public String toString(boolean details) {
    if (!details || value == null) return toString();
    StringBuilder sb = new StringBuilder(toString()).append(" [");
    for (int i = 0; i < Math.min(16, value.length); i++) sb.append(String.format("%02X", value[i] & 0xff));
    return sb.append(value.length > 16 ? "...]" : "]").toString();
  }
  public String toString() { return value == null ? "OCTET STRING (stream)" : "OCTET STRING: " + value.length + " bytes"; }
}
