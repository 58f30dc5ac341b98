// Stand-in for the crypto library's iaik.asn1.DerCoder: DER encoding of the ASN1Object model; decoding through BouncyCastle's ASN1InputStream.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.bouncycastle.asn1.*;

public final class DerCoder {
  private DerCoder() { }

  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try {
      obj.encode(bo);
    } catch (IOException e) {
      throw new RuntimeException("DER encoding failed: " + e.getMessage(), e);
    }
    return bo.toByteArray();
  }

  public static void encodeTo(ASN1Object obj, OutputStream os) throws IOException { obj.encode(os); }

  public static ASN1Object decode(byte[] der) throws CodingException {
    try {
      DERObject o = new ASN1InputStream(der).readObject();
      if (o == null) throw new CodingException("No ASN.1 object in input");
      return convert(o);
    } catch (IOException e) {
      throw new DerCoder$1("DER decoding failed: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      throw new DerCoder$2("DER decoding failed: " + e, e);
    }
  }

  public static ASN1Object decode(InputStream in) throws IOException, CodingException {
    return decode((in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in)).readTLV());
  }

  /** Builds the ASN1Object tree for a BouncyCastle object. */
  static ASN1Object convert(DEREncodable e) throws IOException {
    DERObject o = e.getDERObject();
    if (o instanceof ASN1Sequence || o instanceof ASN1Set) {
      ConstructedType c = o instanceof ASN1Set ? new SET() : new SEQUENCE();
      java.util.Enumeration en = o instanceof ASN1Set ? ((ASN1Set) o).getObjects() : ((ASN1Sequence) o).getObjects();
      while (en.hasMoreElements()) c.addComponent(convert((DEREncodable) en.nextElement()));
      c.setIndefiniteLength(o instanceof BERSequence || o instanceof BERSet);
      return c;
    }
    if (o instanceof ASN1TaggedObject) {
      ASN1TaggedObject t = (ASN1TaggedObject) o;
      CON_SPEC c = new CON_SPEC(t.getTagNo(), t.isEmpty() ? null : convert(t.getObject()), !t.isExplicit());
      c.setIndefiniteLength(o instanceof BERTaggedObject);
      return c;
    }
    if (o instanceof DERObjectIdentifier) return new ObjectID(((DERObjectIdentifier) o).getId());
    if (o instanceof BERConstructedOctetString) return new OCTET_STRING(((ASN1OctetString) o).getOctets(), 1000);
    if (o instanceof ASN1OctetString) return new OCTET_STRING(((ASN1OctetString) o).getOctets());
    if (o instanceof DERBitString) return new BIT_STRING(((DERBitString) o).getBytes(), ((DERBitString) o).getPadBits());
    if (o instanceof ASN1Null) return new NULL();
    if (o instanceof DERBoolean) return new BOOLEAN(((DERBoolean) o).isTrue());
    if (o instanceof DERInteger) return new INTEGER(contentsOf(o));
    if (o instanceof DEREnumerated) return new ENUMERATED(((DEREnumerated) o).getValue().intValue());
    byte[] der = o.getDEREncoded();
    ASN1Object r = (der[0] & 0xe0) == 0 ? newInstance(new ASN(der[0] & 0x1f, "")) : null;
    if (r instanceof ASN1String) {
      ((ASN1String) r).decodeContents(contentsOf(o));
      return r;
    }
    return new Raw(der);
  }

  /** A new empty object of a universal type, null if the type has no class here. */
  static ASN1Object newInstance(ASN type) {
    if (type.getTagClass() != ASN.UNIVERSAL_CLASS) return null;
    switch (type.getTag()) {
      case 1: return new BOOLEAN();
      case 2: return new INTEGER();
      case 3: return new BIT_STRING();
      case 4: return new OCTET_STRING();
      case 5: return new NULL();
      case 6: return new ObjectID();
      case 10: return new ENUMERATED();
      case 12: return new UTF8String();
      case 16: return new SEQUENCE();
      case 17: return new SET();
      case 19: return new PrintableString();
      case 20: return new T61String();
      case 22: return new IA5String();
      case 23: return new UTCTime();
      case 24: return new GeneralizedTime();
      case 26: return new VisibleString();
      case 28: return new UNIString();
      case 30: return new BMPString();
      default: return null;
    }
  }

  /** The contents octets of a BouncyCastle object's DER encoding. */
  static byte[] contentsOf(DEREncodable e) throws IOException {
    byte[] der = e.getDERObject().getDEREncoded();
    int i = 1;
    if ((der[0] & 0x1f) == 0x1f) while ((der[i++] & 0x80) != 0) { }
    int len = der[i++] & 0xff;
    if (len > 0x80) i += len - 0x80;
    byte[] c = new byte[der.length - i];
    System.arraycopy(der, i, c, 0, c.length);
    return c;
  }

  static String formatTime(Date date, String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(date) + "Z";
  }

  static Date parseTime(String value, boolean utc) {
    try {
      return utc ? new DERUTCTime(value).getAdjustedDate() : new DERGeneralizedTime(value).getDate();
    } catch (ParseException e) {
      throw new IllegalArgumentException("Bad time " + value + ": " + e.getMessage(), e);
    }
  }

  /** An object of a type with no class here (application/private tags, other string types): kept as its encoding. */
  static final class Raw extends ASN1Object {
    private byte[] der;

    Raw(byte[] der) {
      this.der = der;
      asnType = new ASN(der[0] & 0x1f, "TAG " + (der[0] & 0x1f), der[0] & 0xc0);
      constructed = (der[0] & 0x20) != 0;
    }

    public Object getValue() { return der; }
    public void setValue(Object v) { der = (byte[]) v; }
    byte[] contents() throws IOException { return contentsOf(new ASN1InputStream(der).readObject()); }
    void encode(OutputStream os) throws IOException { os.write(der); }
  }
}
