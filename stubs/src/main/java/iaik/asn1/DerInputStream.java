// Stand-in for the crypto library's iaik.asn1.DerInputStream: a streaming DER/BER reader (tags, lengths, nested SEQUENCE/SET/[n] streams).
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerInputStream extends InputStream {
  private final InputStream in;
  private long remaining = -1;
  private boolean indefinite;
  private final int[] pushback = new int[4];
  private int pushed;
  private DerInputStream child;

  public DerInputStream(InputStream in) { this.in = in; }

  private DerInputStream(InputStream in, int length) {
    this.in = in;
    if (length < 0) indefinite = true; else remaining = length;
  }

  public int read() throws IOException {
    if (pushed > 0) return pushback[--pushed];
    if (remaining == 0) return -1;
    int b = in.read();
    if (b >= 0 && remaining > 0) remaining--;
    return b;
  }

  public int read(byte[] buf, int off, int len) throws IOException {
    if (len == 0) return 0;
    if (pushed > 0 || remaining == 0) {
      int b = read();
      if (b < 0) return -1;
      buf[off] = (byte) b;
      return 1;
    }
    if (remaining > 0 && len > remaining) len = (int) remaining;
    int r = in.read(buf, off, len);
    if (r > 0 && remaining > 0) remaining -= r;
    return r;
  }

  public int available() throws IOException {
    int a = pushed + in.available();
    return remaining >= 0 ? (int) Math.min(a, remaining + pushed) : a;
  }

  private void unread(int b) { pushback[pushed++] = b; }

  private int readByte() throws IOException {
    int b = read();
    if (b < 0) throw new DerInputException("Unexpected end of DER stream");
    return b;
  }

  /** Skips what the caller left unread of the last nested stream. */
  private void finishChild() throws IOException {
    DerInputStream c = child;
    child = null;
    if (c == null) return;
    if (c.indefinite) { while (c.nextTag() > -1) c.readTLV(); c.readEOC(); }
    else while (c.read() >= 0) { }
  }

  /** The tag number of the next object, -1 at the end of this stream (or at an end-of-contents mark). */
  public int nextTag() throws IOException {
    finishChild();
    int b = read();
    if (b < 0) return -1;
    if (b == 0 && indefinite) {
      int b2 = read();
      if (b2 >= 0) unread(b2);
      unread(b);
      if (b2 == 0) return -1;
      return 0;
    }
    unread(b);
    return b & 0x1f;
  }

  public boolean nextIsContextSpecific() throws IOException {
    if (nextTag() < 0) return false;
    return (pushback[pushed - 1] & 0xc0) == ASN.CONTEXT_SPECIFIC;
  }

  private int readLength() throws IOException {
    int b = readByte();
    if (b < 0x80) return b;
    if (b == 0x80) return -1;
    int len = 0;
    for (int i = 0; i < (b & 0x7f); i++) len = (len << 8) | readByte();
    return len;
  }

  private DerInputStream open(int expected, String what) throws IOException {
    finishChild();
    int id = readByte();
    if (expected >= 0 && id != expected) throw new DerInputException("Next ASN.1 object is no " + what + "!");
    child = new DerInputStream(this, readLength());
    return child;
  }

  public DerInputStream readSequence() throws IOException { return open(0x30, "SEQUENCE"); }
  public DerInputStream readSet() throws IOException { return open(0x31, "SET"); }

  /** Opens an explicitly tagged [n] and returns the stream of its contents. */
  public DerInputStream readContextSpecific() throws IOException {
    if (!nextIsContextSpecific()) throw new DerInputException("Context specific tag expected");
    return open(-1, "[n]");
  }

  /** Reads an implicit [n] tag and lets the next read see the universal tag given instead; returns n. */
  public int readContextSpecific(int universalTag) throws IOException {
    if (!nextIsContextSpecific()) throw new DerInputException("Context specific tag expected");
    int id = readByte();
    unread((id & 0x20) | universalTag);
    return id & 0x1f;
  }

  /** Reads the end-of-contents mark closing an indefinite length stream. */
  public void readEOC() throws IOException {
    finishChild();
    if (!indefinite) return;
    if (readByte() != 0 || readByte() != 0) throw new DerInputException("End of contents expected");
    indefinite = false;
    remaining = 0;
  }

  /** Reads the next object's whole encoding. */
  byte[] readTLV() throws IOException {
    finishChild();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int id = readByte();
    bo.write(id);
    if ((id & 0x1f) == 0x1f) { int b; do { b = readByte(); bo.write(b); } while ((b & 0x80) != 0); }
    int lb = readByte();
    bo.write(lb);
    if (lb == 0x80) {
      DerInputStream c = new DerInputStream(this, -1);
      while (c.nextTag() > -1) bo.write(c.readTLV());
      c.readEOC();
      bo.write(0);
      bo.write(0);
      return bo.toByteArray();
    }
    int len = lb;
    if (lb > 0x80) {
      len = 0;
      for (int i = 0; i < (lb & 0x7f); i++) { int b = readByte(); bo.write(b); len = (len << 8) | b; }
    }
    for (int i = 0; i < len; i++) bo.write(readByte());
    return bo.toByteArray();
  }

  public ASN1Object readObject() throws IOException {
    try {
      return DerCoder.decode(readTLV());
    } catch (CodingException e) {
      throw new DerInputException(e.getMessage());
    }
  }

  private ASN1Object read(ASN type) throws IOException {
    ASN1Object o = readObject();
    if (!o.isA(type)) throw new DerInputException(type + " expected, found " + o.getAsnType());
    return o;
  }

  public BigInteger readInteger() throws IOException { return (BigInteger) read(ASN.INTEGER).getValue(); }
  public ObjectID readObjectID() throws IOException { return (ObjectID) read(ASN.ObjectID); }
  public byte[] readOctetStringByteArray() throws IOException { return (byte[]) read(ASN.OCTET_STRING).getValue(); }
  /** The contents of the next OCTET STRING (primitive or constructed) as a stream. */
  public InputStream readOctetString() throws IOException { return new java.io.ByteArrayInputStream(readOctetStringByteArray()); }
}
