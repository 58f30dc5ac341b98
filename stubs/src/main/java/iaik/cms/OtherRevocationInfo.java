// Stand-in for the crypto library's iaik.cms.OtherRevocationInfo: OtherRevocationInfoFormat { otherRevInfoFormat OID, otherRevInfo ANY } as a CRL.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

public class OtherRevocationInfo extends CRL {
  private final ObjectID format;
  private ASN1Object value;

  public OtherRevocationInfo(ObjectID format, ASN1Object value) throws CodingException {
    super(format.getID());
    this.format = format;
    decode(value);
  }
  public OtherRevocationInfo(ObjectID format, byte[] encoded) throws CodingException { this(format, DerCoder.decode(encoded)); }
  public OtherRevocationInfo(ObjectID format, InputStream in) throws CodingException { this(format, read(in)); }

  private static ASN1Object read(InputStream in) throws CodingException {
    try {
      return DerCoder.decode(in);
    } catch (IOException e) {
      throw new CodingException("Cannot read revocation info: " + e.getMessage());
    }
  }

  public void decode(ASN1Object obj) throws CodingException { value = obj; }
  public ObjectID getOtherRevInfoFormat() { return format; }
  public ASN1Object toASN1Object() throws CodingException { return value; }
  public byte[] getEncoded() { return DerCoder.encode(value); }
  public boolean isRevoked(Certificate cert) { throw new UnsupportedOperationException("Revocation format " + format + " is not evaluated"); }
  public String toString() { return "OtherRevocationInfo " + format.getName(); }
}
