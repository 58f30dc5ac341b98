// Helper of the iaik.x509.ocsp stand-ins: between BouncyCastle 1.45 ASN.1 objects, DER bytes and the iaik.asn1 model.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import java.io.IOException;
import org.bouncycastle.asn1.DEREncodable;

final class Der {
  private Der() { }

  static org.bouncycastle.asn1.ASN1Object bc(byte[] der) throws CodingException {
    try {
      return org.bouncycastle.asn1.ASN1Object.fromByteArray(der);
    } catch (IOException | RuntimeException e) {
      throw new CodingException("Bad DER: " + e.getMessage(), e);
    }
  }

  static org.bouncycastle.asn1.ASN1Object bc(ASN1Object obj) throws CodingException { return bc(DerCoder.encode(obj)); }

  static byte[] encode(DEREncodable e) { return e.getDERObject().getDEREncoded(); }

  static ASN1Object iaik(DEREncodable e) {
    try {
      return DerCoder.decode(encode(e));
    } catch (CodingException x) {
      throw new IllegalStateException(x);
    }
  }
}
