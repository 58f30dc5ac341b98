// Stand-in for the crypto library's iaik.cms.OtherCertificate: OtherCertificateFormat { otherCertFormat OID, otherCert ANY }, kept as its encoding.
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class OtherCertificate extends Certificate {
  private final ObjectID format;
  private final ASN1Object value;

  public OtherCertificate(ObjectID format, ASN1Object value) {
    super(format.getID());
    this.format = format;
    this.value = value;
  }
  public OtherCertificate(ObjectID format, InputStream in) throws CodingException { this(format, read(in)); }

  private static ASN1Object read(InputStream in) throws CodingException {
    try {
      return DerCoder.decode(in);
    } catch (IOException e) {
      throw new CodingException("Cannot read certificate: " + e.getMessage());
    }
  }

  public ObjectID getOtherCertFormat() { return format; }
  public ASN1Object toASN1Object() { return value; }
  public byte[] getEncoded() { return DerCoder.encode(value); }
  public PublicKey getPublicKey() { return null; }
  public void verify(PublicKey key) throws CertificateException { throw new CertificateException("Format " + format + " cannot be verified"); }
  public void verify(PublicKey key, String provider) throws CertificateException { verify(key); }
  public String toString() { return "OtherCertificate " + format.getName(); }
}
